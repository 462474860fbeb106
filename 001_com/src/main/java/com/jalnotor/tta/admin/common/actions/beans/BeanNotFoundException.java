package com.jalnotor.tta.admin.common.actions.beans;

/**
 * Exception thrown when the bean name can't be found in the list
 */
public class BeanNotFoundException extends BeanModificationException {
	private static final String i18n_NOTFOUND = "beanedit_err_notfound";
	
	
	/**
	 * Sets beanName so the i18n tag carries ":beanname-" plus the name.
	 */
	public BeanNotFoundException( String name ) {
		super( "Could not find bean: " + name );
		this.beanName = name;
		i18nTag = i18n_NOTFOUND;
	}
}
