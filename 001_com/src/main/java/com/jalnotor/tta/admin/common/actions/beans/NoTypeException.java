package com.jalnotor.tta.admin.common.actions.beans;

/** 
 * Exception thrown when the type of a property can't be determined.
 *
 */
public class NoTypeException extends BeanModificationException {
	private static String i18n_NOTYPE = "beanedit_err_notype";
	
	
	/**
	 * Raised when the type of the named property can't be determined.
	 */
	public NoTypeException( String prop ) {
		super( "Could not get the preoperty type for " + prop );
		this.propertyName = prop;
		i18nTag	= i18n_NOTYPE;
	}
}
