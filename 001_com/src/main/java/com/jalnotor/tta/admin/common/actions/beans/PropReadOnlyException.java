/*
 * Signals an attempt to write a read-only property. Both constructors share the readonly key and
 * record the property name.
 */
package com.jalnotor.tta.admin.common.actions.beans;

public class PropReadOnlyException extends BeanModificationException {

	static final String i18n_READON = "beanedit_err_readonly";
	
	public PropReadOnlyException( String prop ) {
		super( "Property " + prop + " is read only." );
		this.propertyName = prop;
		i18nTag = i18n_READON;
	}
	
	/**
	 * The index appears only in the message. getI18nTag carries the property name but not idx.
	 */
	public PropReadOnlyException( String prop, int idx ) {
		super( "Property " + prop + " (index " + idx + ") is read only.");
		this.propertyName = prop;
		i18nTag = i18n_READON;
	}

}
