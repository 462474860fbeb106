/*
 * Checks a new connection against the connection type its identity requires, under the server's
 * active security status. execute rejects the connection when no status is set. Otherwise
 * applyFilter lets it pass when no type is required or the two types match, and on a mismatch
 * builds a SecuritySet to ask the client to upgrade, downgrade or be rejected. Results reach the
 * caller only as error codes set on the Info object, plus log entries.
 */
package com.jalnotor.tta.server.login;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.connection.IFilterValues;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.security.cfgtools.SecurityConfigException;
import com.jalnotor.tta.server.security.cfgtools.SecurityMethod;
import com.jalnotor.tta.server.security.cfgtools.SecuritySet;

import java.io.Serializable;

public class IpConnectionFilter
		extends JServerComponentBean
		implements IConnectionFilter, IFilterValues, Serializable {

	private static final long serialVersionUID = -7661743356128255404L;

	public IpConnectionFilter() {
	}


	@Override
	public void execute(IConnectionFilter.Info info) {
		// A null status means security has not been initialised, so the connection is rejected
		// without being filtered.
		String securityStatus = ServerPolicy.getServerPolicy().getActiveSecurityStatus();
		if (securityStatus == null) {
			logError(info, "User connection before security initilisation");
		}
		else {
			IConnectionInformation connectionInformation
					= info.getConnectionInformation();
			applyFilter(info, connectionInformation, securityStatus);
		}
	}

	private void applyFilter(
			IConnectionFilter.Info info,
			IConnectionInformation conninfo,
			String securityStatus) {
		String ensEquivName = info.getEnsEquivName();
		// ascertain the connection type required by this identity
		// (0 = standard, 1 = SSL, 2 = denied, 3 = unknown)
		int connType = conninfo.determineRequiredConnectionType(info.getServerCtx(), ensEquivName);
		if (connType == 3) {
			// service does not care, we can connect without a filter
			return;
		}
		// ascertain the connection type applied to the connection by the requestor
		int actualConnType = conninfo.determineActualConnectionType();
		if (actualConnType == connType) {
			// the connection type is justified
			return;
		}

		SecuritySet securityset = null;
		try {
			// The set is parsed only on a mismatch; a status that cannot be parsed rejects the
			// connection.
			securityset = new SecuritySet(securityStatus);
		}
		catch (SecurityConfigException sce) {
			logError(info, "no active security set");
			return;
		}
		// here we take action to correct invalid combinations
		switch (actualConnType) {
		case 0:
			switch (connType) {
			case 1 :
				// If SSL is not an enabled method, no code is set and the standard connection goes
				// through. Example: actual 0, required 1, SSL enabled gives
				// Client.UpgradeSecurity.
				if (securityset.contains(SecurityMethod.SSLMETHOD)) {
					// the identity requires an SSL connection
					logMessage(info, "want SSL");
					info.setErrorCode("Client.UpgradeSecurity");
				}
				break;
			case 2 :
				logError(info, "deny");
				break;
			default :
				logError(info, "unknown");
			}
			break;
		case 1:
			switch (connType) {
			case 0:
				// With the standard method enabled, the client is asked to drop to a standard
				// connection; otherwise it stays on SSL untouched.
				if (securityset.contains(SecurityMethod.STDMETHOD)) {
					// user has connected using SSL where a standard connection is required
					logMessage(info, "renegotiate STD");
					info.setErrorCode("Client.ReduceCpu");
				}
				break;
			case 2 :
				logError(info, "deny");
				break;
			default :
				logError(info, "unknown");
			}
			break;
		// Any actual type other than 0 or 1 is rejected, whatever the identity requires.
		default :
			logError(info, "unknown");
			break;
		}
	}

	private void logMessage(IConnectionFilter.Info info, String message) {
		LogEvent event = ConnectionLogPolicy.POLICY.ipConnectionFilterEvent();
		if (event.test()) event.log(
           	ConnectionLogPolicy.POLICY.ipConnectionFilterMessage(
           			info.getEnsEquivName(),
           			this,
           			info.getConnectionInformation().getRemoteAddress(),
           			 message));
	}

	private void logError(IConnectionFilter.Info info, String message) {
		// Every error path sets Client.ConnectionRejected, whereas logMessage only logs, and only
		// when its event is enabled.
		ConnectionLogPolicy.POLICY.connectionFilterError(this, new Exception(message));
		info.setErrorCode("Client.ConnectionRejected");
	}



	@Override
	public String toString() {
		return getClass().getName();
	}

}
