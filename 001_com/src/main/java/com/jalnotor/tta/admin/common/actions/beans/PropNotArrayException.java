package com.jalnotor.tta.admin.common.actions.beans;

/**
 * We said we wanted to modify property x by inserting a new element into it at index Y or appending to it,
 * When property x is not an array.
 */
public class PropNotArrayException extends BeanModificationException {
	private static final String i18n_NOTARR = "beanedit_err_notarray";
	
	/**
	 * Raised when an insert, replace or append targets a property that is not an array.
	 */
	public PropNotArrayException( String prop ) {
		super( "Property " + prop + " is not an array. Cannot insert/modify/append values to it." );
		this.propertyName = prop;
		i18nTag = i18n_NOTARR;
	}
	
	
}
