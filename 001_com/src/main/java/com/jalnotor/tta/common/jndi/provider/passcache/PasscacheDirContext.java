/*
 * Directory context for the password cache file store. It is guarded by the password cache
 * administrator policy and takes part in replication only as a no-op: there is no lock, flushing
 * does nothing and serial numbers are always zero.
 */
package com.jalnotor.tta.common.jndi.provider.passcache;

import com.jalnotor.cid.common.Lockable;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.provider.file.FileArchiveDirContext;
import com.jalnotor.jndi.provider.file.FileContext;
import com.jalnotor.tta.common.jndi.replication.ReplicaContext;

import java.io.File;
import java.util.Hashtable;

import javax.naming.NamingException;

public class PasscacheDirContext extends FileArchiveDirContext implements ReplicaContext
{
	protected PasscacheDirContext(Hashtable environment, FileContext parent, String path, File rootDir) throws NamingException
	{
		super(environment, parent, path, rootDir);
	}

	public PasscacheDirContext( PasscacheDirContext parent ) throws NamingException
	{
		super( parent );
	}

	/**
	 * Every instance shares the single policy object for the password cache administrator role.
	 */
	protected IAuthPolicy getAuthPolicy() throws NamingException
	{
		return( PasscacheAdminPolicy.PASSCACHEADMIN_POLICY );
	}

	/**
	 * Returns null, so no lock object is provided.
	 */
	public Lockable lock() throws NamingException
	{
		return null;
	}

	public void	flush() throws NamingException
	{
	}

	/**
	 * Every replica id gets zero, whatever has changed.
	 */
	public long	serial( String ruid ) throws NamingException
	{
		return 0;
	}

	public long	incrementSerial( String ruid, long delta ) throws NamingException
	{
		// The delta is ignored and zero is returned.
		return 0;
	}
}
