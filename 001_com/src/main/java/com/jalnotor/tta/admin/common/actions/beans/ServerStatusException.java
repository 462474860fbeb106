package com.jalnotor.tta.admin.common.actions.beans;

/**
 * Cannot determine if the server is running or not, so can't list properties or modify beans
 *
 */
public class ServerStatusException extends BeanModificationException {

	static final String i18n_SERVERSTAT = "beanedit_err_serverstatus";
	
	
	/**
	 * Raised when the server's running state can't be determined, so nothing is listed or
	 * modified.
	 */
	public ServerStatusException() {
		super( "Cannot determine if the server is active. Cannot list/modify beans properties." );
		i18nTag = i18n_SERVERSTAT;
	}
}
