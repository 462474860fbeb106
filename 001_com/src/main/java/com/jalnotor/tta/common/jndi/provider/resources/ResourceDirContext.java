/*
 * Directory context for resource files. It checks access with the shared resources-administrator
 * policy. It meets the ReplicaContext interface with methods that do nothing: lock returns null,
 * flush is empty, and serial numbers are always 0.
 */
package com.jalnotor.tta.common.jndi.provider.resources;

import com.jalnotor.cid.common.Lockable;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.provider.file.FileArchiveDirContext;
import com.jalnotor.jndi.provider.file.FileContext;
import com.jalnotor.tta.common.jndi.replication.ReplicaContext;

import java.io.File;
import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * model for a context which stores resources (mostly object files and textblocks).
 */
public class ResourceDirContext extends FileArchiveDirContext implements ReplicaContext
{
	public ResourceDirContext(ResourceDirContext source) throws NamingException
	{
		super(source);
	}

	protected ResourceDirContext(Hashtable environment, FileContext partialParent, String name, File file) throws NamingException
	{
		super(environment, partialParent, name, file);
	}

	protected IAuthPolicy getAuthPolicy() throws NamingException
	{
		// Every instance returns the same static policy object and does not build one per call.
		return ResourceAdminPolicy.RESOURCEADMIN_POLICY;
	}

	public Lockable lock() throws NamingException
	{
		return null;
	}

	public void flush() throws NamingException
	{
	    // do nothing
	}

	public long serial(String name) throws NamingException
	{
	    // No serial is kept per name, so every name reports 0.
	    return 0;
	}

	/**
	 * Ignores both arguments; it neither stores nor increments anything.
	 */
	public long incrementSerial(String name, long objVersion) throws NamingException
	{
	    // do nothing
	    return 0;
	}

}
