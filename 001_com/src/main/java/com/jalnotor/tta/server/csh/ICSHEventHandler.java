/*
 * Declares adding a naming listener through an adaptor, removing one by type and removing all,
 * each able to throw CSHException.
 */
package com.jalnotor.tta.server.csh;

public abstract interface ICSHEventHandler
{

	public abstract void addNamingListener(CSHEventAdaptor adaptor, CSHEventListener listener)
			throws CSHException;

	public abstract void removeNamingListener(CSHEventListener listener, int type) throws CSHException;

	public abstract void removeAllListeners() throws CSHException;

}
