package com.sun.sgd.directoryservices.core.connect;

import com.sun.sgd.directoryservices.core.util.LdapControl;

/**
 * A Request to compare an attribute in the directory with a supplied value.  Once created this request 
 * should be handed to the Connector's processRequest() method for evaluation.
 * 
 * The CompareRequest object is immutable.
 * 
 */
public class CompareRequest extends Request {
	
	/**
	 * The DN of the entry whose attribute is to be compared 
	 */
	private String dn;
	/** 
	 * The attribute being compared
	 */
	private String attributeName;
	/** 
	 * The value of the attribute to be comare
	 */
	private Object attributeValue;
	
	/**
	 * Constructor for a CompareRequest
	 * 
	 * @param dn the DN of the entry where the attribute is to be compared
	 * @param attributeName the name of the attribute being compared
	 * @param attributeValue the value of the attribute to be compared
	 * @param reqControls the LDAP controls sent with the request
	 *     
	 */
	public CompareRequest(String dn, String attributeName, Object attributeValue,
						  LdapControl[] reqControls) {
		// The fields are only set here and no setters exist, which is what makes this request
		// immutable.
		super(Request.Type.COMPARE, reqControls);
		this.dn = dn;
		this.attributeName = attributeName;
		this.attributeValue = attributeValue;
	}
	
	/**
	 * @return the DN of the entry where the attribute is to be compared
	 */
	public String getDN() {
		return dn;
	}
	
	/**
	 * @return the name of the attribute being compared  
	 */
	public String getAttributeName() {
		return attributeName;
	}
	
	/**
	 * @return the attribute value to compare
	 */
	public Object getAttributeValue() {
		return attributeValue;
	}
	
	/**
	 * Override to return the DN of the entry and the attribute being compared
	 */
	public String toString() {
		// The compared value is left out of the text, so logging this request does not record the
		// value.
		return dn + " attr(" + attributeName + ")";
	} 
}
