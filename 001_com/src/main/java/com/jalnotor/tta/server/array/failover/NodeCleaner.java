package com.jalnotor.tta.server.array.failover;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.array.monitor.IPeerConnectionMonitor;
import com.jalnotor.tta.server.array.monitor.LocalArrayData;
import com.jalnotor.tta.server.array.monitor.OperatingMode;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributesException;

/**
 * Class to clean up a node in a multiple primary array.
 * <p>This class removes residual array state from the local node.</p>
 */
public class NodeCleaner
{
	/**
	 * Method to clean an array's state from this node.
	 * <p>This method looks at the array's configuration attributes, closes the
	 * peer connection monitors of hosts that are no longer part of the array,
	 * updates the local array data and host objects, trims the backup list and
	 * removes or keeps the original state depending on the array state.</p>
	 * @param arrayAttrs The array's configuration attributes.
	 * @throws NamingException If the attributes are invalid or the operating mode
	 * cannot be set.
	 */
	public void clean(Attributes arrayAttrs) throws NamingException
	{
		FailoverLogPolicy.POLICY.cleanCallReceived();
		// A null argument or missing primary is logged and thrown before the operating mode is
		// changed.
		if (arrayAttrs == null)
		{
			InvalidAttributesException iae = new InvalidAttributesException(
				"Cannot give a null value for attributes");
			FailoverLogPolicy.POLICY.invalidCleanCallParams(iae);
			throw iae;
		}
		Attribute primaryAttr = arrayAttrs.get("array-master");
		if (primaryAttr == null || primaryAttr.get() == null)
		{
			InvalidAttributesException iae = new InvalidAttributesException(
				"Missing primary hostname.");
			FailoverLogPolicy.POLICY.invalidCleanCallParams(iae);
			throw iae;
		}
		String primary = primaryAttr.get().toString();
		String [] slaves = new String[0];
		Attribute slaveAttr = arrayAttrs.get("array-slaves");
		if (slaveAttr != null && slaveAttr.get() != null)
		{
			String slavelist = slaveAttr.get(0).toString();
			// Splitting on "\\s" can leave empty strings when the list has repeated whitespace;
			// they stay in the array.
			slaves = slavelist.split("\\s");
		}
		int slaveLen = slaves.length;
		for (int i = 0; i < slaveLen; i++)
		{
			// Names are lowercased and sorted because binarySearch is used against lowercased
			// names below.
			slaves[i] = slaves[i].toLowerCase();
		}
		Arrays.sort(slaves);
		Attribute removedAttr = arrayAttrs.get("array-slaves-removed");
		String [] removedSlaves = new String[0];
		if (removedAttr != null && removedAttr.get() != null)
		{
			removedSlaves = removedAttr.get(0).toString().split("\\s");
		}
		try
		{
			// Failure to enter mode 4 aborts the clean with a wrapping exception; nothing has been
			// changed yet.
			OperatingMode.changeOperatingMode(4);
		}
		catch (NamingException ne)
		{
			FailoverLogPolicy.POLICY.cannotSetCleanOperatingMode(ne);
			NamingException ne2 = new NamingException("Couldn't set 'clean' Operating Mode");
			ne2.setRootCause(ne);
			throw ne2;
		}
		FailoverLogPolicy.POLICY.cleanedArrayReceived(primary, new ArrayList<String>(
				Arrays.asList(slaves)), new ArrayList<String>(Arrays.asList(removedSlaves)));
		for (String connect : slaves)
		{
		}
		for (String removes : removedSlaves)
		{
		}
		
		// Close the PCMs of hosts that are neither the primary nor a slave.
		IServerPolicy policy = ServerPolicy.getServerPolicy();
		IReplicationManager repMgr = null;
		try
		{
			repMgr = ReplicationManager.getInstance();
			if (repMgr == null)
				repMgr = ReplicationManager.getInstance(policy.getServerConfig().getTFNProperties());
			Enumeration<?> pcmNames = repMgr.getExistingPeerConnectionMonitorNames();
			ArrayList<String> extraPCMs = new ArrayList<String>();
			while (pcmNames.hasMoreElements())
			{
				// Lowercased so the binary search matches the lowercased slave array.
				String pcmName = pcmNames.nextElement().toString().toLowerCase();
				if (!pcmName.equalsIgnoreCase(primary))
				{
					if (Arrays.binarySearch(slaves, pcmName) < 0)
					{
						extraPCMs.add(pcmName);
					}
				}
			}
			for (String pcm : extraPCMs)
			{
				IPeerConnectionMonitor connMon = repMgr.getExistingPeerConnectionMonitor(pcm);
				if (connMon != null)
				{
					// Each monitor that is neither the primary nor a listed slave is removed.
					repMgr.removePeerConnectionMonitor(connMon, 0);
				}
			}
		}
		catch (ConfigException ce)
		{
			FailoverLogPolicy.POLICY.closePCMsFailure(ce);
		}
		catch (NamingException ne)
		{
			FailoverLogPolicy.POLICY.closePCMsFailure(ne);
		}

		/*
		 * BEGIN Cleaning the local multiprimary state
		 */
		/*
		 * Checking whether local information contains old primary information such as
		 * the host objects and whether we need to update the same or not.
		 */
		try
		{
			DirContext arrayPtr = ArrayAdminUtil.getLocalContext(policy.getPeerDNSName(),
				"_arrayadmin");
			Attributes arrayAttributes = arrayPtr.getAttributes("");
			Attributes requiredAttrs = new BasicAttributes();
			requiredAttrs.put(primaryAttr);
			// The local slave list is cleared and the array id set to 0 when the primary changed.
			requiredAttrs.put("array-slaves", "");
			/*
			 * The array id is set to zero.
			 */
			requiredAttrs.put("array-id", Integer.valueOf(0));
			Attribute primDelta = arrayAttributes.get("array-master");
			// This compares whole Attribute objects, so any difference in values counts as a
			// change.
			boolean arrayChanged = !primaryAttr.equals(primDelta);
			Attribute slaveCheck = arrayAttributes.get("array-slaves");
			if (slaveAttr != null)
			{
				if (slaveCheck != null)
				{
					arrayChanged = (arrayChanged ? true : !(slaveAttr.equals(slaveCheck)));
				}
				else
				{
					Object slaveVal = slaveAttr.get();
					// A missing local slave attribute counts as no change only when the new list
					// is blank.
					if (slaveVal != null && !("".equals(slaveVal.toString().trim())))
					{
						arrayChanged = true;
					}
				}
			}
			else
			{
				if (slaveCheck != null)
				{
					Object slaveVal = slaveCheck.get();
					if (slaveVal != null && !("".equals(slaveVal.toString().trim())))
					{
						arrayChanged = true;
					}
				}
			}
			/*
			 * If anything has changed from the information present locally,
			 * then we need to update local directory reflecting the same.
			 */
			if (arrayChanged)
			{
				boolean replaceHostObjects = false;
				// A local entry with no "array-master" is treated as a changed primary.
				String master = (primDelta == null) ? null : (primDelta.get()).toString();
				if (!primary.equalsIgnoreCase(master))
				{
					arrayPtr.modifyAttributes("/", DirContext.REPLACE_ATTRIBUTE,
						requiredAttrs);
					replaceHostObjects = true;
				}
				/*
				 * Remove the host objects of the removed slaves.
				 */
				ArrayList<String> unWantedObjects = new ArrayList<String>();
				// Removed slaves from the request are dropped as host objects unless excluded just
				// below.
				for (String unwanted : removedSlaves)
				{
					/*
					 * The local host is never marked as unwanted, and neither is the
					 * old primary when the primary has been replaced.
					 */
					if (!(unwanted.equalsIgnoreCase(policy.getPeerDNSName()) || (replaceHostObjects
						&& unwanted.equalsIgnoreCase(master))))
					{
						unWantedObjects.add(unwanted);
					}
				}
				// Failures here, and across this block, are ignored so the rest of the clean still
				// runs.
				try
				{
					ArrayAdminUtil.removeSlaveHostObjects(".../_dns/" +
						policy.getPeerDNSName() + "/_arrayadmin/", unWantedObjects);
				}
				catch (NamingException ne)
				{
					;
				}
				catch (ConfigException ce)
				{
					;
				}
			}
		}
		catch (NamingException ne)
		{
			;
		}
		/*
		 * END Cleaning the local multiple primary state
		 */
		try
		{
			DirContext backupContext = ArrayAdminUtil.getContext(
				".../_arrayadmin/backuplist/");
			/*
			 * Get rid of backups that are no longer our slaves from the backup list.
			 */
			NamingEnumeration primaries = backupContext.getAttributes("",
				new String[]
				{ "primaries-only" }).getAll();
			while (primaries.hasMore())
			{
				Attribute toAnalyze = (Attribute)primaries.next();
				if (toAnalyze == null)
					continue;
				Object attValue = toAnalyze.get();
				if (attValue == null)
					continue;
				String toCheck = attValue.toString().toLowerCase();
				// A backup entry stays only while its name is among the lowercased, sorted slaves.
				if (Arrays.binarySearch(slaves, toCheck) < 0)
				{
					try
					{
						backupContext.unbind(toCheck);
					}
					catch (NamingException ne)
					{
						;
					}
				}
			}
		}
		catch (NamingException ne)
		{
			;
		}
		/*
		 * Remove the original state if the array state is clean, otherwise
		 * reset the operating mode.
		 */
		if (LocalArrayData.getArrayState() == 1)
		{
			try
			{
				String origStatePath = ".../_arrayadmin/originalstate/";
				DirContext originalState = ArrayAdminUtil.getContext(policy.getPeerDNSName(),
					origStatePath);
				originalState.unbind("state");
			}
			catch (NamingException ne)
			{
				;
			}
		}
		else
		{
			try
			{
				OperatingMode.changeOperatingMode(0);
			}
			catch (NamingException ne)
			{
				FailoverLogPolicy.POLICY.cannotUnsetCleanOperatingMode(ne);
			}
		}
		/*
		 * Reset the array identifier.
		 */
		LocalArrayData.setArrayId(0);
		/*
		 * Refresh array information again.
		 */
		try
		{
			// repMgr is still null here if getInstance threw, and the null pointer exception is
			// caught and logged as a refresh failure.
			repMgr.refreshArray();
		}
		catch (Exception e)
		{
			FailoverLogPolicy.POLICY.refreshArrayFailed(e);
		}
		FailoverLogPolicy.POLICY.cleanSucceeded();
	}
}
