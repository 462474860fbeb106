package com.jalnotor.tta.server.login;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.connection.IFilterValues;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.glue.ILoginCtx;
import com.jalnotor.tta.server.security.cfgtools.SecurityConfigException;
import com.jalnotor.tta.server.security.cfgtools.SecurityMethod;
import com.jalnotor.tta.server.security.cfgtools.SecuritySet;

import java.io.Serializable;
import java.util.Enumeration;

import javax.naming.directory.DirContext;

/**
 * LoginFilter:
 *
 * sets filter codes for login candidates according to the connection type
 * they require and the connection type actually used.
 *
 */

public class IpLoginFilter
		extends JServerComponentBean
		implements ILoginFilter, IFilterValues, Serializable {

	private static final long serialVersionUID = -7661743356128255404L;

	public IpLoginFilter() {
	}

	private static final String[] ACTION_STRING_VERBOSE = {
		"Standard connection",
		"SSL connection",
		"Access denied"
	};

	private static final String[] CONNECTION_STRING_VERBOSE= {
		"non-encrypted connection",
		"SSL connection",
		"Spoofing connection as SSL",
		"Unknown connection type"
	};

	@Override
	public void filter(
			DirContext ctx,
			ILoginCtx loginctx,
			LoginResult result,
			IServerPolicy serverPolicy) {
		String enscxtPrefix = "";
		// a veto is final
		if(result.beenVetoed()) {
			result.vetoLogin();
			return;
		}
		// a peer to peer connection has already been established,
		// so only mark the connection type as checked
		if(loginctx.isPeerConnection()) {
			result.connectionTypeChecked();
			return;
		}
		// check the active security status of this server
		String securityStatus = serverPolicy.getActiveSecurityStatus();
		if (securityStatus == null) {
			LogEvent event = LoginLogPolicy.POLICY.loginFilterErrorEvent();
			if (event.test()) event.log(
					LoginLogPolicy.POLICY.loginFilterErrorMessage(
							this,
							new NullPointerException("User connection before security initilisation")));
			result.vetoLogin();
		}

		Enumeration esCandidates = result.getCandidates();
		String filteredENSCtx = enscxtPrefix;
		try {
			result.setVetoOnAny(false);
			while (esCandidates.hasMoreElements() && !result.beenVetoed()) {
			Candidate _candidate = (Candidate)esCandidates.nextElement();
				enscxtPrefix = _candidate.getEnsEquivName();
				applyFilter(
						ctx,
						loginctx.getConnectionInformation(),
						_candidate,
						securityStatus,
						result);
			}
		} catch(ClassCastException ce) {
			LogEvent event = LoginLogPolicy.POLICY.loginFilterErrorEvent();
	    	if (event.test()) event.log(
	           	LoginLogPolicy.POLICY.loginFilterErrorMessage(this, ce));
            result.vetoLogin();
    	}
	}


	private void applyFilter(
			DirContext ctx,
			IConnectionInformation conninfo,
			Candidate candidate,
			String securityStatus,
			LoginResult result) {
		// ascertain the connection type required by this identity
		// (0 = standard, 1 = SSL, 2 = denied, 3 = unknown)
		int connType= conninfo.determineRequiredConnectionType(ctx, candidate.getEnsEquivName());
		// ascertain the connection type applied to the connection by the requestor
		int actualConnType = conninfo.determineActualConnectionType();
		if (connType == 3) {
			// service does not care, we can connect without a filter
			return;
		}
		// the required connection type is known, so the check has been made
		result.connectionTypeChecked();

		if (actualConnType == connType) {
			// the connection type is justified
			return;
		}

		SecuritySet securityset = null;
		try {
			securityset = new SecuritySet(securityStatus);
		}
		catch (SecurityConfigException sce) {
			LogEvent event = LoginLogPolicy.POLICY.loginFilterErrorEvent();
			if (event.test()) event.log(
					LoginLogPolicy.POLICY.loginFilterErrorMessage(this, sce));
			result.vetoLogin();
			return;
		}
		// categorise by the connection type actually used
		switch (actualConnType) {
		case 0:
			switch (connType) {
			case 1 :
				if (securityset.contains(SecurityMethod.SSLMETHOD)) {
					// the identity requires an SSL connection
					candidate.setErrorcode(8);
					if ( result.beenVetoed()) {
						LogEvent event = LoginLogPolicy.POLICY.candidateConnectionInsufficientEvent();
						if (event.test()) event.log(
				           	LoginLogPolicy.POLICY.candidateConnectionInsufficientMessage(
				           			candidate.getFqName(),
				           			this,
				           			conninfo.getRemoteAddress(),
				           			ACTION_STRING_VERBOSE[1],
									CONNECTION_STRING_VERBOSE[actualConnType]));

					}
				}
				break;
			case 2 :
				logReject(candidate, conninfo, "deny");
				result.failedFilter(this, candidate);
				break;
			default :
				logReject(candidate, conninfo, "unknown");
				result.failedFilter(this, candidate);
			}
			break;
		case 1:
			switch (connType) {
			case 0:
				if (securityset.contains(SecurityMethod.STDMETHOD)) {
					// the identity requires a standard connection
					LogEvent event = LoginLogPolicy.POLICY.candidateIPFilteredEvent();
					if (event.test()) event.log(
							LoginLogPolicy.POLICY.candidateIPFilteredMessage(
									candidate.getFqName(),
									this,
									conninfo.getRemoteAddress(),
									"renegotiate STD"));
					// user has connected using SSL rather than a standard connection
					candidate.setErrorcode(4);
				}
				break;
			case 2 :
				logReject(candidate, conninfo, "deny");
				result.failedFilter(this, candidate);
				break;
			default :
				logReject(candidate, conninfo, "unknown");
				result.failedFilter(this, candidate);
				break;
			}
			break;
		case 2 :
			logReject(candidate, conninfo, "unknown");
			result.vetoLogin();
			break;
		default :
			logReject(candidate, conninfo, "unknown");
			result.vetoLogin();
			break;
		}
	}

	private void logReject(
			Candidate candidate,
			IConnectionInformation conninfo,
			String message) {
		LogEvent event = LoginLogPolicy.POLICY.candidateIPFilteredEvent();
		if (event.test()) event.log(
           	LoginLogPolicy.POLICY.candidateIPFilteredMessage(
           			candidate.getFqName(),
           			this,
           			conninfo.getRemoteAddress(),
           			 message));
	}

	@Override
	public String toString() {
		return getClass().getName();
	}

}
