/*
 * Service that owns a PasscacheAuditor and keeps it running only while ArrayAdminUtil.isPrimary
 * reports this server's peer DNS name as primary. start creates the auditor and registers this
 * object for config changes. Each config change compares the running flag with primary status,
 * then either shuts the auditor down or calls enable.
 */
package com.oracle.sgd.server.passcache;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigChangeEvent;
import com.jalnotor.tta.common.config.ConfigChangeListener;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheLogPolicy;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.services.BaseService;
import com.jalnotor.tta.server.services.ServiceException;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class PasscacheAuditService extends BaseService implements
		ConfigChangeListener {

	private PasscacheAuditor mAuditor;
	
	/**
	 * Kept from start so configChanged can pass them to enable later.
	 */
	private IServerPolicy sp;
	private DirContext initialTFNContext;
	private boolean isConfigListenerRegistered;
	private boolean isAuditServiceRunning;
	
	@Override
	public void start(IServerPolicy sp, DirContext initialTFNContext) {
		this.sp = sp;
		this.initialTFNContext = initialTFNContext;
		try {
			try {
				mAuditor = new PasscacheAuditor(sp, initialTFNContext);
				// Set only once the auditor exists, so a later shutdown has an auditor to stop.
				isAuditServiceRunning = true;
				PasscacheLogPolicy.POLICY.logAuditServiceStart();
			} finally {
				// The finally block registers the listener even when building the auditor throws,
				// so a later config change can still bring the service up; the flag stops a second
				// registration when start runs again.
				if (!isConfigListenerRegistered) {
					sp.getServerConfig().addConfigChangeListener(this);
					isConfigListenerRegistered = true;
				}
			}
		} catch (NamingException | ConfigException e) {
			PasscacheLogPolicy.POLICY.logPasscacheException(e);
		}
    }

	@Override
    public void shutdownNicely() {
		try {
			if (mAuditor != null) {
				mAuditor.deregister();
			}
		} catch (NamingException e) {
			PasscacheLogPolicy.POLICY.logPasscacheException(e);
		}
		// Cleared even if deregistering failed, so the next config change that finds this server
		// primary calls enable again.
		isAuditServiceRunning = false;
    	PasscacheLogPolicy.POLICY.logAuditServiceStopped();
    }
	
	@Override
	public void configChanged(ConfigChangeEvent event) {
		try {
			boolean isPrimary = ArrayAdminUtil
					.isPrimary(BasicServerPolicy.
							getBasicServerPolicy().getPeerDNSName());
			// Only a change of state acts: running while primary, or stopped while not primary,
			// does nothing.
			if (isAuditServiceRunning && !isPrimary) {
				PasscacheLogPolicy.POLICY.logAuditNoLongerPrimary();
				shutdownNicely();
			} else if (!isAuditServiceRunning && isPrimary) {
	        		enable(sp, initialTFNContext);
			} 
		} catch (ServiceException | NamingException e) {
			PasscacheLogPolicy.POLICY.logPasscacheException(e);
		}
	}

}
