package com.sun.sgd.directoryservices.core.connect;

import com.sun.sgd.directoryservices.core.util.LdapControl;

import javax.naming.directory.Attributes;

/**
 * A Request to add data to a Directory.   Once created this request should be handed
 * to the Connector's processRequest() method for evaluation.
 * 
 * The AddRequest object is immutable.
 *
 */
public class AddRequest extends Request {

	/**
	 * The name of the entry to be added
	 */
	private final String name;

	/**
	 * The attributes for the entry to be added
	 */	
	private final Attributes attrs;

	/**
	 * Constructor for an AddRequest
	 * 
	 * @param name
	 *            the name of the entry that is to be added
	 * @param attrs
	 *            the attributes with which the entry is to be populated
	 */
	public AddRequest(String name, Attributes attrs, LdapControl[] controls) {
		// No copies are made, so the request is only immutable if the caller does not change the
		// Attributes passed in.
		super(Request.Type.ADD, controls);
		this.name = name;
		this.attrs = attrs;
	}

	/**
	 * @return the name of the entry to be added
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the attributes with which the entry is to be populated
	 */
	public Attributes getAttrs() {
		return attrs;
	}
	
	/**
	 * Override to return the DN of the entry to be added and the attributes 
	 * that are to be supplied with that entry
	 * @return the DN and set attributes of the entry to be added to the directory
	 */
	public String toString() {
		// The whole attribute set appears in the text, so logging this request also logs every
		// value being added.
		return name + " attrs(" + attrs + ")";
	}
}
