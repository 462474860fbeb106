package com.jalnotor.jndi.provider.schema;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttributes;

/**
 * Case Insensitive implementation of javax.naming.directory.Attributes()
 * <p>
 * The important methods are put() implementations, which make sure that a
 * CISAttribute() is inserted.
 *
 */
public class CISAttributes extends BasicAttributes {

	private static final long serialVersionUID = -654759187484081115L;

	/**
	 * Constructs an ordered attribute set.
	 */
	public CISAttributes() {
		// Ordered mode keeps attribute values in insertion order.
		super(true);
	}

	/**
	 * Constructs a set containing the specified attribute and value
	 * 
	 * @param attrID ID of attribute to add
	 * @param val Value of the attribute (uses "put" to add)
	 * @exception NamingException declared only
	 */
	public CISAttributes(String attrID, Object val) throws NamingException {
		super(true);
		put(attrID, val);
	}

	/**
	 * Overrides put() from BasicAttributes.  Stores the attribute as a
	 * CISAttribute.
	 * 
	 * @param attr	Attribute to add
	 * @return	the attribute previously stored under the same ID, or null.
	 */
	public Attribute put(Attribute attr) {
		// Wrapping every value in a CISAttribute makes all values case-insensitive and free of
		// duplicates.
		return super.put(CISAttribute.newInstance(attr));
	}

	/**
	 * Overrides put() from BasicAttributes.  Stores the value as a
	 * CISAttribute.
	 * 
	 * @param id	ID of attribute
	 * @param value	Value to give the attribute
	 * 
	 * @return	the attribute previously stored under the same ID, or null.
	 */
	public Attribute put(String id, Object value) {
		return super.put(new CISAttribute(id, value));
	}

	/**
	 * Override of BasicAttributes.clone()
	 * @return a copy of this attribute set
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		return (CISAttributes)super.clone();
	}
}
