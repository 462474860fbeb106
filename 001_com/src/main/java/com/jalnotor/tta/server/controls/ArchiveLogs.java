package com.jalnotor.tta.server.controls;

import com.jalnotor.cid.common.Procedure;
import com.jalnotor.cid.log.LogListener;
import com.jalnotor.tta.common.jndi.provider.exec.ServerControl;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.log.ArchivableFileSink;
import com.jalnotor.tta.server.services.IExternalService;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * Controlcode implementation to archive logs. It calls archive on all ArchivableFileSinks
 * and also re-opens all log files for external services.
 */
public class ArchiveLogs implements ServerControl {

    public ArchiveLogs() {
    }

    public Object execute() throws Exception {

	// Only listeners that are ArchivableFileSink are archived; a failure on one is ignored so the
	// others still run.
	Enumeration logListeners = ServerPolicy.getServerPolicy().getLogManager().getLogListeners();
	while (logListeners.hasMoreElements()) {
	    LogListener logListener = (LogListener)logListeners.nextElement();
	    if (logListener instanceof ArchivableFileSink) {
		try {
		    ((ArchivableFileSink)logListener).archive();
		} catch (Exception ex) {}
	    }
	}

	// re-open all log files for external services
	Exception reOpenFailure = null;
	try {
	    // A failure while reopening one external service's logs does not stop the others; the
	    // first failure is thrown once all services have been tried.
	    Enumeration services = ServerPolicy.getServerPolicy().getServiceRegister().getServices(IExternalService.class);
	    while (services.hasMoreElements()) {
		try {
		    ((IExternalService)services.nextElement()).reOpenLogs();
		} catch (Exception ex) {
		    if (reOpenFailure == null) reOpenFailure = ex;
		}
	    }
	} catch (Exception ex) {
	    if (reOpenFailure == null) reOpenFailure = ex;
	}
	if (reOpenFailure != null) {
	    throw reOpenFailure;
	}

	// Returns an empty result whose attribute names are matched ignoring case.
	return new BasicAttributes(true);

    }

    public Procedure getProcedure(String name, Attributes environment, Hashtable resultParameters) throws Exception {
	return this;
    }

}
