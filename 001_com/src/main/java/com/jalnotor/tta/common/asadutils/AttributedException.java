package com.jalnotor.tta.common.asadutils;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Extends the JavaSDK's NamingException to include a set of attributes
 * that can be used to gleen more information about an excption.
 *
 */
public class AttributedException extends NamingException{
	/**
	 * A defensive copy made by setAttributes. It stays null when the no-arg constructor is used.
	 */
	protected Attributes attributes;
	
	public AttributedException(){
		super();		
	}
	public AttributedException(String explanation, Attributes attributes){
		super(explanation);
		setAttributes(attributes);
	}
	
	public void setAttributes(Attributes attributes){
		// A null argument throws NullPointerException. The object keeps a clone so that later
		// changes by the caller do not reach it.
		this.attributes = (Attributes)attributes.clone();
	}
	
	public Attributes getAttributes(){
		// Throws NullPointerException if attributes were never set.
		return (Attributes)attributes.clone();
	}	
}
