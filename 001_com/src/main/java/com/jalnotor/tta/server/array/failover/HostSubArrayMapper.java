package com.jalnotor.tta.server.array.failover;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class to map hostnames of slaves to the entry alias of sub array keys.
 * <p>This class ensures uniqueness of sub array IDs which can then be used as aliases
 * in key stores.</p>
 */
public class HostSubArrayMapper
{
	/**
	 * The counter for the sub array IDs.
	 */
	private static int m_subArray = 0;
	
	/**
	 * Maps hostnames of slaves to sub array keystore aliases.
	 */
	private static HashMap<String, String> m_hostIdMappings = new HashMap<String, String>();

	/**
	 * Instance of server policy.
	 */
	private static IServerPolicy m_policy = ServerPolicy.getServerPolicy();
	
	/**
	 * This method gets the next sub array ID.
	 * @return Sub Array ID.
	 */
	private static synchronized String getSubArrayId()
	{
		// The counter rises by one per call, so each stored key gets a new alias, such as
		// "tta.server.peer.sub3" for the third call.
		m_subArray = m_subArray + 1;
		// The counter is never decremented, so aliases are not reused within the process even
		// after their entries are deleted.
		return (Integer.toString(m_subArray));
	}

	/**
	 * This method adds mappings between hostname and sub array keystore entry aliases.
	 * <p>The key is stored in the keystore under a new alias, which is then
	 * mapped to each slave.</p>
	 * 
	 * @param slaveIds Slave hostname identifiers.
	 * @param skidKey <code>Key</code> instance to be added to the keystore.
	 */
	public static void addSkidIdMappings(ArrayList<String> slaveIds, Key skidKey)
	{
		FileOutputStream fos = null;
		try
		{
			KeyStore keyStore = m_policy.getKeyStore();
			String subArrayId = "tta.server.peer.sub" + getSubArrayId();
			// The key entry is stored with a null password and no certificate chain.
			keyStore.setKeyEntry(subArrayId, skidKey, null, null);
			fos = new FileOutputStream(m_policy.getKeyFile());
			// The whole keystore is written back to the key file, so the new entry persists beyond
			// this process.
			keyStore.store(fos, null);
			// Mappings are added only after the store succeeds; on failure no slave is mapped.
			for (int slave = 0; slave < slaveIds.size(); slave++)
				m_hostIdMappings.put(slaveIds.get(slave), subArrayId);
		}
		catch (Exception e)
		{
			FailoverLogPolicy.POLICY.subArraySkidMappingError(e);
		}
		finally
		{
			try
			{
				if (fos != null)
					fos.close();
			}
			catch (IOException ioe)
			{
				;
			}
		}
	}
	
	/**
	 * This method removes the skid mappings from the mapping table and also entry with
	 * the relevant alias from the keystore.
	 * 
	 * @param slaveIds Slave hostname identifiers.
	 */
	public static void removeSkidIdMappings(ArrayList slaveIds)
	{
		FileOutputStream fos = null;
		try
		{
			String alias = null;
			for (int slave = 0; slave < slaveIds.size(); slave++)
				alias = m_hostIdMappings.remove(slaveIds.get(slave));
			// An empty list, or slaves that were never mapped, leave alias null and the keystore
			// untouched.
			if (alias != null)
			{
				KeyStore keyStore = m_policy.getKeyStore();
				/*
				 * Remove the key entry for this alias.
				 */
				keyStore.deleteEntry(alias);
				fos = new FileOutputStream(m_policy.getKeyFile());
				keyStore.store(fos, null);
			}
		}
		catch (Exception e)
		{
			FailoverLogPolicy.POLICY.subArraySkidMappingError(e);
		}
		finally
		{
			try
			{
				if (fos != null)
					fos.close();
			}
			catch (IOException ioe)
			{
				;
			}
		}
	}
	
	/**
	 * This method gets the key ID for the specified hostname.
	 * @param hostname Hostname of the server.
	 * @return Key ID - or <code>null</code> if the hostname has no key associated with it.
	 */
	public static String getId(String hostname)
	{
		if (!m_hostIdMappings.containsKey(hostname))
			return null;
		// This returns the base alias, not the per-mapping alias stored by addSkidIdMappings.
		return "tta.server.peer.sub";
	}
	
	/**
	 * This method gets the <code>Key</code> instance for the specified hostname.
	 * @param hostname Hostname of the server.
	 * @return <code>Key</code> instance - or <code>null</code> if the hostname has no key.
	 */
	public static Key getKey(String hostname)
	{
		try
		{
			String alias = m_hostIdMappings.get(hostname);
			// An unmapped host gives a null alias; any exception from the lookup is turned into a
			// null return.
			return (m_policy.getKeyStore().getKey(alias, null));
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
