/*
 * Refuses bean listing or editing while the server runs. It carries the serverrunning key with no
 * property or bean name.
 */
package com.jalnotor.tta.admin.common.actions.beans;

public class ServerRunningException extends BeanModificationException {
	static final String i18n_SERVERRUNNING = "beanedit_err_serverrunning";
	
	
	public ServerRunningException() {
		super( "Cannot list/modify bean properties when the server is running." );
		i18nTag = i18n_SERVERRUNNING;
	}
}
