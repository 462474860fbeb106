package com.jalnotor.jndi.provider.schema;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;

/**
 * Case Insensitive implementation of javax.naming.directory.Attribute().
 * Values are stored as strings.
 * <p>
 * The important methods are add, remove, and contains, which are overridden
 * to do CIS lookups.
 *
 */
public class CISAttribute extends BasicAttribute {

	private static final long serialVersionUID = -6006625107651299331L;
	
	

	/**
	 * Creates an empty case insensitive attribute.
	 * 
	 * @param id
	 */
	public CISAttribute(String id) {
		super(id);
		hackTrimVector();
	}

	/**
	 * Creates a case insensitive attribute with one value.
	 * 
	 * @param id
	 * @param value
	 */
	public CISAttribute(String id, Object value) {
		super(id, value == null ? null : value.toString());
		hackTrimVector();
	}

	public static CISAttribute newInstance(Attribute a) {
		// Existing CISAttributes are reused rather than copied.
		return (a instanceof CISAttribute) ? (CISAttribute)a : new CISAttribute(a);
	}

	private CISAttribute(Attribute a) {
		super(a.getID());
		hackTrimVector();

		NamingEnumeration values;
		try {
			for(values = a.getAll();values.hasMore();)
				add(values.next());
		} catch (NamingException e) {
		}
	}
	
	/**
	 * Replaces small internal vectors with one sized to the current values.
	 */
	private void hackTrimVector() {
		// BasicAttribute's default Vector is replaced with one sized to its contents to save
		// memory. Only vectors under 10 elements are swapped.
		int maxLength = values.size();

		if (maxLength < 10) {
			Vector newvalues = new Vector(maxLength > 0 ? maxLength : 1);

			Enumeration e = values.elements();
			while( e.hasMoreElements() ) {
				newvalues.add( e.nextElement() );
			}

			values = newvalues;
		}
	}

	/**
	 * Override of BasicAttribute.clone()
	 * @return a copy of this attribute
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		return (CISAttribute)super.clone();
	}

	/**
	 * Overrides add() from BasicAttribute.  Insures that duplicates are
	 * never added.
	 * 
	 * @param newvalue	Item to add
	 * @return	true if it was added, false if it already existed.
	 */
	public boolean add(Object newvalue) {
		// Every value is stored as its toString(), so a null value throws here; non-string types
		// become strings.
		String newv = newvalue.toString();
		
		if (find(newv) < 0) {
			values.addElement(newv);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Overrides remove().
	 */
	public boolean remove(Object value) {
		int i;
		String svalue = value.toString();
		
		if ((i = find(svalue)) >= 0) {
			values.removeElementAt(i);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Overrides contains().
	 */
	public boolean contains(Object value) {
		return find(value.toString()) >= 0;
	}

	/**
	 * Looks for an element ignoring case.  Returns the location
	 * of the element, or -1 if none is found.
	 * 
	 * @param value	The element to look for.
	 * @return	0..<var>size<var> of position found, or -1 if not found.
	 */
	private int find(Object value) {
		if (value == null) {
			for (int i = 0, e = values.size(); i < e; i++) {
				if (values.elementAt(i) == null) {
					return i;
				}
			}
		} else {
			// The cast is valid because add stores only strings.
			String svalue = (String)value;
			
			for (int i = 0, e = values.size(); i < e; i++) {
				if(svalue.equalsIgnoreCase((String)values.elementAt(i))) {
					return i;
				}
			}
		}

		return -1;
	}
}
