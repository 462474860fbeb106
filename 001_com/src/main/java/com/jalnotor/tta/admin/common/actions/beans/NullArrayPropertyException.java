/*
 * Signals that an array property is null, so elements cannot be added or replaced. Its tag carries
 * no property name.
 */
package com.jalnotor.tta.admin.common.actions.beans;

public class NullArrayPropertyException extends BeanModificationException {
	private static final String i18n_NULLARR = "beanedit_err_nullarr";
	
	
	public NullArrayPropertyException( String prop ) {
		super("The property " + prop + " is currently NULL - cannot insert/replace/append elements to it." );
		i18nTag = i18n_NULLARR;
	}
}
