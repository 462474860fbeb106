/*
 * Signals that no property name was given for the named bean. It records the bean name, so
 * getI18nTag appends it after the beanedit_err_noprop key.
 */
package com.jalnotor.tta.admin.common.actions.beans;

/**
 * No propertyname supplied to modify
 */
public class NoPropSuppliedException extends BeanModificationException {
	static final String i18n_NOPROP = "beanedit_err_noprop";
	
	
	public NoPropSuppliedException( String beanName) {
		super( "You must supply the name of a property on bean " + beanName + " to modify." );
		this.beanName = beanName;
		i18nTag = i18n_NOPROP;
	}

}
