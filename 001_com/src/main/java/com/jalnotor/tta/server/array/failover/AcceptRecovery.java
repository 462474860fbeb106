package com.jalnotor.tta.server.array.failover;

import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.server.array.monitor.IPeerConnectionMonitor;
import com.jalnotor.tta.server.array.monitor.OperatingMode;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.replication.IReplicationManager;

import java.security.Key;
import java.util.ArrayList;

import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * Class to perform the actions on acceptance of array recovery.
 * @see AcceptSecondaryRecovery
 */
public class AcceptRecovery
{
	/**
	 * Method to accept recovery.
	 * @param replicationManager Replication manager.
	 * @param skidKey <code>Key</code> instance for the sub array keystore entry.
	 * @param hostNameAttrs <code>Attributes</code> instance which has attributes
	 * "array-master" (hostname of original primary) and "array-slaves"
	 * (list of slaves to be recovered along with primary).
	 * @throws NamingException If any error occurs during retreival of attributes.
	 */
	public void accept(IReplicationManager replicationManager, Key skidKey,
			Attributes hostNameAttrs) throws NamingException
	{
		// The log call comes before the mode check, so a call that is ignored is still recorded.
		FailoverLogPolicy.POLICY.acceptRecovery();
		// Mode 3 is the mode this method sets below, so a second acceptance arriving while one is
		// running is dropped.
		if (OperatingMode.getOperatingMode() == 3)
			return;
		// Declared outside the try so the finally block can remove whatever mappings were added,
		// even after a failure.
		ArrayList<String> slaveIds = new ArrayList<String>();
		try
		{
			// From here on the finally block always resets the mode to 0, whether the steps
			// succeed or throw.
			OperatingMode.changeOperatingMode(3);
			String primary = hostNameAttrs.get("array-master").get().toString();
			String slaves = hostNameAttrs.get("array-slaves").get().toString();
			
			// Splitting on single spaces yields empty strings for repeated spaces; these are
			// skipped here and in the loop below.
			String [] slaveNames = slaves.trim().split(" ");
			for (String slaveName : slaveNames)
			{
				if (slaveName.length() != 0)
					slaveIds.add(slaveName);
			}
			// Mappings are added for the slaves only, before the primary joins the list, so the
			// primary gets no sub array key alias.
			HostSubArrayMapper.addSkidIdMappings(slaveIds, skidKey);
			// The primary is appended so each updated node also gets the primary's host object
			// replaced.
			slaveIds.add(primary);
			
			String peerDNSName = BasicServerPolicy.getBasicServerPolicy().getPeerDNSName();
			ArrayList<String> failedServers = new ArrayList<String>();
			IPeerConnectionMonitor connMonitor;
			for (String slaveName : slaveNames)
			{
				if (slaveName.length() != 0)
				{
					FailoverLogPolicy.POLICY.recoveringNode(slaveName);
					connMonitor =
						replicationManager.getExistingPeerConnectionMonitor(slaveName);
					if (connMonitor != null)
						connMonitor.setRecoveryState();
					// A failed slave is collected and its connection monitor told, but the
					// remaining slaves are still processed.
					if (!updateSubArrayNode(peerDNSName, slaveName, slaveIds))
					{
						failedServers.add(slaveName);
						if (connMonitor != null)
							connMonitor.recoveryFailed();
					}
				}
			}
			// The primary learns of failed slaves before its own node is updated; nothing is sent
			// when the list is empty.
			informBackupPrimaryFailures(primary, failedServers);
			FailoverLogPolicy.POLICY.recoveringNode(primary);
			if (!updateSubArrayNode(peerDNSName, primary, slaveIds))
				FailoverLogPolicy.POLICY.acceptBackupPrimaryFailed(primary);
			// Removing the primary again leaves only the slave names, which are the ones the
			// finally block unmaps.
			slaveIds.remove(primary);
		}
		catch (Exception e)
		{
			// Any failure is logged rather than thrown, so callers never see it even though the
			// method declares NamingException.
			FailoverLogPolicy.POLICY.recoveryAcceptFailed(e);
		}
		finally
		{
			HostSubArrayMapper.removeSkidIdMappings(slaveIds);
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
	 * Method to update attributes of a sub array node.
	 * <p>The host object of the local server is created or replaced on the sub array node,
	 * as are the host objects of the local slaves and of the slaves in the list.</p>
	 * @param localDNSName Local hostname.
	 * @param subArrayNode Sub array node to be updated.
	 * @param slaveList List of slaves to be updated.
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	protected boolean updateSubArrayNode(String localDNSName, String subArrayNode,
			ArrayList<String> slaveList)
	{
		// For a node "hostA" this builds ".../_dns/hostA/_arrayadmin".
		StringBuilder arrayDN = new StringBuilder(".../_dns/");
		arrayDN.append(subArrayNode).append("/").append("_arrayadmin");
		try
		{
			DirContext arrayContext =
				ArrayAdminUtil.getRemoteContext(subArrayNode, arrayDN.toString());
			try
			{
				// A failure to signal the start of recovery is logged and the update continues.
				arrayContext.modifyAttributes("startrecover",
					DirContext.REPLACE_ATTRIBUTE, new BasicAttributes());
			}
			catch (NamingException ne)
			{
				FailoverLogPolicy.POLICY.failedInformingSecondaryRecovery(subArrayNode, ne);
			}
			Attributes primaryDnsAttrs =
				ArrayAdminUtil.lookupHostObjectLocally(localDNSName);
			try
			{
				// Create first, and replace the attributes when the entry already exists, so
				// repeated recovery does not fail.
				arrayContext.createSubcontext(localDNSName, primaryDnsAttrs);
			}
			catch (NameAlreadyBoundException nabe)
			{
				arrayContext.modifyAttributes(localDNSName, DirContext.REPLACE_ATTRIBUTE,
					primaryDnsAttrs);
			}
			String localArraySlaves = (String)(
				ArrayAdminUtil.getLocalArrayAdminData(localDNSName).
					get("array-slaves").get());
			String [] localSlaveNames = localArraySlaves.trim().split(" ");
			for (String slaveName : localSlaveNames)
			{
				// Slaves in slaveList are skipped here because the loop below replaces their host
				// objects anyway.
				if (slaveName.length() != 0 && !slaveList.contains(slaveName))
				{
					Attributes slaveDnsAttrs =
						ArrayAdminUtil.lookupHostObjectLocally(slaveName);
					try
					{
						arrayContext.createSubcontext(slaveName, slaveDnsAttrs);
					}
					catch (NameAlreadyBoundException nabe)
					{
						arrayContext.modifyAttributes(slaveName, DirContext.REPLACE_ATTRIBUTE,
							slaveDnsAttrs);
					}
				}
			}
			// localDNSName and primaryDnsAttrs are reused as loop variables; they no longer hold
			// the local host after this point.
			for (int i = 0; i < slaveList.size(); i++)
			{
				localDNSName = slaveList.get(i);
				primaryDnsAttrs = ArrayAdminUtil.lookupHostObjectLocally(localDNSName);
				// Unlike the steps above this only replaces, so a slave with no entry on the node
				// throws and the whole update counts as failed.
				arrayContext.modifyAttributes(localDNSName, DirContext.REPLACE_ATTRIBUTE,
					primaryDnsAttrs);
			}
			DirContext originalStateContext =
				ArrayAdminUtil.getRemoteContext(subArrayNode,
					".../_arrayadmin/originalstate/");
			// This flag is set on the environment before the unbind of the original state.
			originalStateContext.addToEnvironment("promote.subarray.key", Boolean.FALSE);
			originalStateContext.unbind("state");
			// The finally block still runs after this return, so "endrecover" is sent on success
			// as well as on failure.
			return true;
		}
		catch (Exception e)
		{
			FailoverLogPolicy.POLICY.acceptSecondaryFailed(subArrayNode, e);
		}
		finally
		{
			try
			{
				// A fresh context is fetched because the one from the try block is out of scope
				// and may never have been created.
				DirContext arrayContext =
					ArrayAdminUtil.getRemoteContext(subArrayNode, arrayDN.toString());
				arrayContext.modifyAttributes("endrecover",
					DirContext.REPLACE_ATTRIBUTE, new BasicAttributes());
			}
			catch (NamingException ne)
			{
				FailoverLogPolicy.POLICY.failedInformingSecondaryRecoveryComplete(subArrayNode,
					ne);
			}

		}
		return false;
	}

	/**
	 * Method to inform the primary of the slaves that could not be recovered.
	 * @param primary Hostname of the primary to be informed.
	 * @param failedSlaves Slaves whose recovery failed.
	 */
	protected void informBackupPrimaryFailures(String primary, ArrayList<String> failedSlaves)
	{
		try
		{
			// The return inside the try still skips all remote work when no slave failed.
			if (failedSlaves.size() == 0)
				return;
			StringBuilder backupDN = new StringBuilder(".../_dns/");
			backupDN.append(primary).append("/").append("_arrayadmin");
			DirContext backupContext = ArrayAdminUtil.
				getRemoteContext(primary, backupDN.toString());
			Attributes events = new BasicAttributes();
			BasicAttribute serverFailures = new BasicAttribute("failed-servers");
			for (int serverNum = 0; serverNum < failedSlaves.size(); serverNum++)
				serverFailures.add(failedSlaves.get(serverNum));
			events.put(serverFailures);
			backupContext.modifyAttributes("primaryfailed", DirContext.REPLACE_ATTRIBUTE,
					events);
		}
		catch (NamingException ne)
		{
			// The exception itself is not passed on, only the primary's name is logged.
			FailoverLogPolicy.POLICY.informBackupPrimaryErrorFailed(primary);
		}

	}
}
