package com.jalnotor.tta.admin.common.actions.beans;

/**
 * No index supplied to replace/insert operation on array
 * 
 */
public class IllegalModificationException extends BeanModificationException {

	static final String i18n_BADOPER = "beanedit_err_badoper";
	
	/**
	 * Thrown when a replace or insert is requested without an index.
	 */
	public IllegalModificationException() {
		super( "No index supplied when specifying a replace/insert operation." );
		i18nTag = i18n_BADOPER;
	}

}
