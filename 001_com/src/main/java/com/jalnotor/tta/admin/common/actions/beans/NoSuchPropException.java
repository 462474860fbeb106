/*
 * Signals an unknown property name. It shares the beanedit_err_noprop key with
 * NoPropSuppliedException but records the property rather than a bean name.
 */
package com.jalnotor.tta.admin.common.actions.beans;

/**
 * No such property problem
 */
public class NoSuchPropException extends BeanModificationException {
	private static final String i18n_NOPROP = "beanedit_err_noprop";
	
	public NoSuchPropException( String property ) {
		super( "Property does not exist: " + property );
		this.propertyName = property;
		i18nTag = i18n_NOPROP;
	}
}
