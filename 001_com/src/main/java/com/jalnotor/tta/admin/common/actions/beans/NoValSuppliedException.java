/*
 * Signals that no value was supplied for a property on a bean. It records both names, so
 * getI18nTag yields the noval key followed by beanprop and beanname suffixes.
 */
package com.jalnotor.tta.admin.common.actions.beans;

/**
 * No RHS supplied to modify operation
 */
public class NoValSuppliedException extends BeanModificationException {
	
	private static final String i18n_NOVAL = "beanedit_err_noval";
	
	public NoValSuppliedException( String property, String beanName ) {
		super( "You must supply some properties that you wish " + property + " on " + beanName + "to be set to.");
		this.propertyName = property;
		this.beanName = beanName;
		i18nTag = i18n_NOVAL;
	}

}
