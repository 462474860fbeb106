/*
 * Wraps a launched Process so callers can kill it, or block until it exits and get its exit code.
 */
package com.jalnotor.tta.server.services;

public class BaseExternalHelper implements IExternalHelper {

	protected Process theHelper;
	
	public BaseExternalHelper(Process theHelper) {
		this.theHelper = theHelper;
	}

	public void destroy() {
		theHelper.destroy();
	}

	public int waitFor() throws InterruptedException {
		return theHelper.waitFor();
	}

}
