/*
 * A service that receives helper sockets by cookie, plus log and config reload hooks.
 */
package com.jalnotor.tta.server.services;

import java.net.Socket;

public interface IExternalService extends IService {
	public void reOpenLogs();
	public void reReadConfig();
	public void helperConnected(Socket helper, String cookie);
}
