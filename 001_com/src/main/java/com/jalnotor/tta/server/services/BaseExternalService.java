/*
 * Supplies no-op log-reopen, config-reread and helper-connected hooks, so external services
 * override only what they need.
 */
package com.jalnotor.tta.server.services;

import java.net.Socket;

public class BaseExternalService extends BaseService implements
		IExternalService {
	private static final long serialVersionUID = -8627482739052023402L;

	public void reOpenLogs() {
		// do nothing
	}

	public void reReadConfig() {
		// do nothing
	}

	public void helperConnected(Socket socket, String cookie) {
		// do nothing
	}
}
