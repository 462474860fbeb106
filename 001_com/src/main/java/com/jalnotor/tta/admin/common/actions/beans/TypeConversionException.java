/*
 * Reports a failed conversion of a supplied value to a property's type, always tagged
 * beanedit_err_typeconv. The constructors differ in whether they record a property name or a
 * cause.
 */
package com.jalnotor.tta.admin.common.actions.beans;

public class TypeConversionException extends BeanModificationException {
	
	private static final long serialVersionUID = -3370957544223133013L;
	
	private static final String i18n_TYPECONV = "beanedit_err_typeconv";
	
	/**
	 * Hides the inherited field. getTargetException therefore returns a cause only when built with
	 * the (msg, Throwable) constructor, and null otherwise.
	 */
	private Throwable targetException;

	public TypeConversionException(String msg) {
		super(msg);
		i18nTag = i18n_TYPECONV;
	}
	
	public TypeConversionException( String msg, Throwable targetException ) {
		super( msg );
		this.targetException = targetException;
		i18nTag = i18n_TYPECONV;
	}
	
	/**
	 * type must be non-null, because its toString is called while building the message.
	 */
	public TypeConversionException( String property, Class type ) {
		super( "Could not convert the value given for " + property + " to the correct type (" + type.toString() + ")" );
		this.propertyName = property;
		i18nTag = i18n_TYPECONV;
	}
	
	public TypeConversionException( String property, Class type, String obj ) {
		super( "Could not convert the value given for " + property + " (" + obj + ") to a Java object of the correct type (" +type.toString() + ")" );
		this.propertyName = property;
		i18nTag = i18n_TYPECONV;
	}

	/**
	 * @return Returns the targetException.
	 */
	public Throwable getTargetException() {
		return targetException;
	} 
	
}
