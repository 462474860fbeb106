/*
 * Base for replication failures tied to one slave host; subclasses supply the log event and
 * message. fixConfig decides whether to repair the slave by pointing its config entries' master
 * attribute at the slave itself.
 */
package com.jalnotor.tta.server.replication;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.jndi.provider.properties.PropertyFile;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.server.array.util.ArrayAdminUtil;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;

abstract public class ArrayConfigurationException extends ReplicationException {

	String slave;

	String master;

	/**
	 * One-element array used as a counter that the caller owns and shares across exceptions.
	 */
	int[] failureCount;

	Hashtable env;

	LogEvent logEvent;

	LogMessage logMessage;

	public ArrayConfigurationException(String slave,
			String master,
			int[] failureCount,
			Hashtable env,
			LogEvent logEvent,
			LogMessage logMessage) {
		super("Array configuration failed for: " + slave);
		this.slave = slave;
		this.env = env;
		this.master = master;
		this.failureCount = failureCount;
		this.logEvent = logEvent;
		this.logMessage = logMessage;
	}

	public String getSlave() {
		return slave;
	}

	/**
	 * Returns early when the slave's local admin data shows array-state 1, or an array-master
	 * equal to master. Any exception while reading that data falls through to the repair. A
	 * NamingException from the member lookup skips the membership check entirely.
	 */
	public void fixConfig(Context initial) throws NamingException {
		try {
			String config[] = ReplicationManager.getInstance(env)
					.getArrayMembers();

			boolean slaveFound = false;
			boolean masterFound = false;

			for (int i = 0; i < config.length; i++) {
				if (config[i].equalsIgnoreCase(getSlave())) {
					slaveFound = true;
				}
				if (config[i].equalsIgnoreCase(master)) {
					masterFound = true;
				}
			}
		try
		{
			Attributes attrs = ArrayAdminUtil.getLocalArrayAdminData(slave);
			//If we are already part of an array, no action to be taken
			int state = Integer.parseInt(attrs.get("array-state").get().toString());
			if (state == 1)
			{
				return;
			}
			//If not part of an array, but our config is correct, no action to be taken
			Attribute am = attrs.get("array-master");
			//For whatever reason, attributes not always present, so check for presence
			if (am != null && am.get().toString().equals(master))
			{
				//Our host has correct array-master census
				return;
			}
		}
		catch(Exception e)
		{
			//Something failed, so reconfigure
		}

			// When the slave or master is not an array member, the first failure only logs: a
			// count of 0 becomes 1, which is below 2, so it returns. The next failure makes the
			// count 2 and goes on to the repair.
			if (!slaveFound || !masterFound) {
				failureCount[0]++;
				if (failureCount[0] < 2) {
					ReplicationLogPolicy.POLICY.replicationToNonArrayMember(master, slave);
					return;
				}
			}
		} catch (NamingException ex) {
		}

		// The subclass-supplied message is logged only when both are present and the event test
		// passes.
		if (null != logEvent && null != logMessage && logEvent.test()) {
			logEvent.log(logMessage);
		}

		DirContext origin = (DirContext) initial
				.lookup(BasicServerPolicy.getBasicServerPolicy()
						.getTFNGlobalServiceRoot("config"));
		try {

		// set the master property of the slave's config entries to the slave itself
		String xslave = PropertyFile
				.keyToAttributeID(ArrayAuthority.DNSPEER_PROP);
		String xmaster = PropertyFile
				.keyToAttributeID(ArrayAuthority.MASTER_PROP);
		NamingEnumeration results = origin.search("", "({0}={1})", new Object[] { xslave,
				slave }, null);
		try {

		// The master attribute of every entry whose dns peer is the slave is replaced with the
		// slave's own name.
		BasicAttribute master = new BasicAttribute(xmaster, slave);
		ModificationItem[] mod = { new ModificationItem(
				DirContext.REPLACE_ATTRIBUTE, master) };

		// forceLocal is set on origin's environment before the modifications are made.
		origin.addToEnvironment("java.naming.forceLocal", "true");

		while (results.hasMore()) {
			SearchResult item = (SearchResult) results.next();
			origin.modifyAttributes(item.getName(), mod);
		}
		} finally {
			results.close();
		}
		} finally {
			origin.close();
		}
	}
}
