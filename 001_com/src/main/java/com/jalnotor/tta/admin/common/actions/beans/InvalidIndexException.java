/*
 * Signals that no element index was given for a replace on the property. It is tagged
 * beanedit_err_badidx with that property name.
 */
package com.jalnotor.tta.admin.common.actions.beans;

public class InvalidIndexException extends BeanModificationException {
	private static final String i18n_BADIDX = "beanedit_err_badidx";
	
	public InvalidIndexException( String property ) {
		super( "You must supply an index for the element you wish to replace on " + property );
		this.propertyName = property;
		i18nTag = i18n_BADIDX;
	}
}
