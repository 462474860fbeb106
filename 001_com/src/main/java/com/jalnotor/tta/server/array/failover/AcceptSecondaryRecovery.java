package com.jalnotor.tta.server.array.failover;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.array.monitor.OperatingMode;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * Class to perform the actions on acceptance of primary recovery.
 * @see AcceptRecovery
 */
public class AcceptSecondaryRecovery implements Runnable
{
	/**
	 * Server policy used for processing.
	 */
	private IServerPolicy policy;
	
	/**
	 * Constructs an <code>AcceptSecondaryRecovery</code> instance.
	 * @param serverPolicy <code>IServerPolicy</code> instance used for processing.
	 */
	public AcceptSecondaryRecovery(IServerPolicy serverPolicy)
	{
		policy = serverPolicy;
	}
	
	/**
	 * Method to accept the original primary as recovered node and update the backup list.
	 * @see java.lang.Runnable#run()
	 */
	public void run()
	{
		// Read before the try so the failure paths can still use the local name.
		String localDNSName = policy.getPeerDNSName();
		try
		{
			// Mode 3 is held for the whole sequence and reset to 0 in the finally block, even on
			// failure.
			OperatingMode.changeOperatingMode(3);
			String primary = ArrayAdminUtil.getOriginalPrimary();
			Attributes primaryAttrs =
				ArrayAdminUtil.lookupHostObject(primary, primary);
			// The recovered primary's host object is changed to name this server as its config
			// master before it is copied anywhere.
			primaryAttrs.put("lorranix-config-host-master", localDNSName);
			ArrayAdminUtil.getContext(ArrayAdminUtil.getArrayAdminNS(localDNSName)).
				createSubcontext(primary, primaryAttrs);
			// Runs only after the primary's host object has been created locally.
			ArrayAdminUtil.modifyAllHostObjects(ArrayAdminUtil.getArrayAdminNS(primary)
				+ "/");
			// The sub array key must be bound on the primary before the local original state is
			// unbound below.
			setSubArraySkidKey(policy, primary);
			String slaves = addPrimaryToSecondaries(primary, primaryAttrs);
			// After this point the original array state is gone, so a failure later in the
			// sequence cannot restore it.
			removeOriginalArrayState(localDNSName, slaves);
			DirContext backupContext = ArrayAdminUtil.getContext(
				".../_arrayadmin/backuplist/");
			Attributes backupAttrs = backupContext.getAttributes("");
			backupAttrs.put("old-backup-primary", localDNSName);
			backupAttrs.put("new-backup-primary", primary);
			// The old and new backup primaries are recorded together in one "_all" entry.
			backupContext.createSubcontext("_all", backupAttrs);
			/*
			 * If peer-to-peer SSL is enabled, then the truststores have to be modified.
			 */
			if (policy.isPeerSSLEnabled())
				modifyPeerSSLState(localDNSName, slaves.trim().split(" "));
		}
		catch (Exception e)
		{
			FailoverLogPolicy.POLICY.recoveryAcceptSecondaryFailed(e);
		}
		finally
		{
			try
			{
				OperatingMode.changeOperatingMode(0);
			}
			catch (NamingException ne)
			{
				FailoverLogPolicy.POLICY.resetOperatingModeFailed(
					Integer.toString(0), ne);
			}
		}
	}

	/**
	 * Method to modify the peer-to-peer SSL state of the slaves in the sub array.
	 * <p>Each slave is told to trust the new primary, then the truststores of the
	 * local server and of the slaves are synchronized. Unavailable slaves are skipped.</p>
	 * @param localDNSName Local server hostname.
	 * @param slaves Array of slaves whose state need to be modified.
	 * @throws NamingException If the local state modification fails.
	 */
	protected void modifyPeerSSLState(String localDNSName, String [] slaves)
		throws NamingException
	{
		// All slaves are told to trust the new primary before any truststore is synchronized.
		for (String slave : slaves)
		{
			try
			{
				ArrayAdminUtil.trustNewPrimary(slave, localDNSName, null);
			}
			catch (NamingException ne)
			{
				/*
				 * Slave not available. Do nothing.
				 */
				;
			}
		}
		/*
		 * The local Truststore is always modified directly.
		 */
		ArrayAdminUtil.syncTruststore(localDNSName, localDNSName);
		for (String slave : slaves)
		{
			try
			{
				ArrayAdminUtil.syncTruststore(slave, localDNSName);
			}
			catch (NamingException ne)
			{
				/*
				 * Slave not available. Do nothing.
				 */
				;
			}
		}
	}
	
	/**
	 * Method to bind the sub array key to the recovered node.
	 * <p>The key is bound together with the local original state attributes as
	 * <em>originalstate/state</em> on the recovered node.</p>
	 * @param policy <code>IServerPolicy</code> instance.
	 * @param primary Hostname of the recovered node.
	 * @throws NamingException If the key cannot be read, the remote <code>Context</code>
	 * instance cannot be contacted or if the recovered node is not available.
	 */
	protected void setSubArraySkidKey(IServerPolicy policy, String primary)
		throws NamingException
	{
		Key skidKey = null;
		try
		{
			// A null password is passed, so the key must be readable without one.
			skidKey = policy.getKeyStore().getKey("tta.server.peer.sub", null);
		}
		catch (GeneralSecurityException gse)
		{
			// Wrapping keeps the declared exception type to NamingException while keeping the
			// keystore error as its root cause.
			NamingException ne = new NamingException();
			ne.setRootCause(gse);
			throw ne;
		}
		StringBuilder backupDn = new StringBuilder(".../");
		backupDn.append("_arrayadmin").append("/").append("originalstate");
		String localOriginalPath = backupDn.toString();
		Attributes stateAttrs =
			ArrayAdminUtil.getContext(localOriginalPath).getAttributes("");
		/*
		 * All the state is in the <code>Attributes</code> instance.
		 */
		stateAttrs.put(AttributeNames.LCOBJECTCLASS, "generic");
		try
		{
			StringBuilder subArrayDirPath = new StringBuilder(".../");
			subArrayDirPath.append("_arrayadmin").append("/");
			DirContext remoteContext = ArrayAdminUtil.getRemoteContext(primary,
				subArrayDirPath.toString());
			/*
			 * Bind the key directly.
			 */
			remoteContext.bind("originalstate/state", skidKey, stateAttrs);
		}
		catch (NamingException ne)
		{
			throw ne;
		}
	}

	/**
	 * Method to add primary host object to secondary tree.
	 * <p>This method adds a host object for the recovering primary to all the local
	 * slaves other than the primary itself.</p>
	 * @param primary Name of recovering primary.
	 * @param primaryAttrs The <code>Attributes</code> of the primary.
	 * @return String containing the local slave list.
	 * @throws NamingException If any <code>Context</code> instance cannot be accessed.
	 * @throws ConfigException If the local slave list cannot be retreived.
	 */
	protected String addPrimaryToSecondaries(String primary, Attributes primaryAttrs)
		throws NamingException, ConfigException
	{
		String slaves = ArrayAdminUtil.getLocalArrayAdminData().
			get("array-slaves").get().toString();
		String [] slaveNames = slaves.trim().split(" ");
		for (String slave : slaveNames)
		{
			// The primary can be in the local slave list; it gets no copy of its own host object.
			if (!slave.equals(primary))
			{
				DirContext ctx =
					ArrayAdminUtil.getContext(slave, ArrayAdminUtil.getArrayAdminNS(slave));
				try
				{
					ctx.createSubcontext(primary, primaryAttrs);
				}
				catch (NameAlreadyBoundException nabe)
				{
					ctx.modifyAttributes(primary, DirContext.REPLACE_ATTRIBUTE, primaryAttrs);
				}
			}
		}
		return slaves;
	}

	/**
	 * Method to remove the original array state from all the slave nodes, and locally.
	 * @param localDNSName Local server's hostname.
	 * @param slaves List of slaves.
	 * @throws NamingException If any LDAP error occurs locally.
	 * @throws ConfigException If the operation cannot be performed into the local directory.
	 */
	protected void removeOriginalArrayState(String localDNSName, String slaves)
		throws NamingException, ConfigException
	{
		StringBuilder originalDnPath = new StringBuilder(".../");
		originalDnPath.append("_arrayadmin").append("/").append("originalstate");
		String originalDN = originalDnPath.toString();
		// The local unbind is not caught, so failure here stops the method before any slave is
		// touched.
		ArrayAdminUtil.getContext(localDNSName, originalDN).unbind("state");
		String slaveList = slaves;
		String [] slaveNames = slaveList.trim().split(" ");
		for (String slave : slaveNames)
		{
			try
			{
				// Failure on one slave is logged and the rest are still processed.
				ArrayAdminUtil.getContext(slave, originalDN).unbind("state");
			}
			catch (NamingException ne)
			{
				/*
				 * Slave not available, log this error.
				 */
				FailoverLogPolicy.POLICY.deleteOriginalArrayStateFailed(slave, ne);
			}
		}
	}
}
