/*
 * Runs, for one fully qualified name, a refresh and then a removal, with the remover's
 * session-only-credentials flag set to false.
 */
package com.oracle.sgd.server.passcache;

public class PasscacheAuditAction implements Runnable  {

	String fqName;
	PasscacheRemove remover;
	PasscacheRefresh refresher;
	
	public PasscacheAuditAction(String fqName) {
		this.fqName = fqName;
	    this.refresher = new PasscacheRefresh(fqName);
	    this.remover = new PasscacheRemove(fqName);
	    remover.setRemoveSessionOnlyCredentials(false);
	}

	@Override
	public void run() {
		refresher.run();
		remover.run();
	}

}
