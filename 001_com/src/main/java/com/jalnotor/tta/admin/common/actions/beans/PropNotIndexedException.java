/*
 * Signals that the named property is not indexed, tagging it beanedit_err_notindexed with the
 * property name.
 */
package com.jalnotor.tta.admin.common.actions.beans;

public class PropNotIndexedException extends BeanModificationException {
	private static String i18n_NOTIDXD = "beanedit_err_notindexed";
	
	public PropNotIndexedException( String prop ) {
		super( "Property " + prop + " is not indexed." );
		this.propertyName = prop;
		i18nTag = i18n_NOTIDXD;
	}
}
