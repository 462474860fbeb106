package com.jalnotor.tta.admin.common.actions.beans;

/**
 * Error when the name passed is not a valid bean name
 *
 */
public class NotBeanNameException extends BeanModificationException {
	private static String i18n_NOTNAME = "beanedit_err_notname";
	
	/**
	 * Thrown when the given name is not a valid bean name.
	 */
	public NotBeanNameException( String beanName ) {
		super( beanName + " is not a valid bean name." );
		this.beanName = beanName;
		i18nTag = i18n_NOTNAME;
	}
}
