package com.jalnotor.tta.common.jndi.provider.tokencache;

import com.jalnotor.cid.common.Lockable;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.provider.file.FileArchiveDirContext;
import com.jalnotor.jndi.provider.file.FileContext;
import com.jalnotor.tta.common.jndi.replication.ReplicaContext;

import java.io.File;
import java.util.Hashtable;

import javax.naming.NamingException;

/**
	The Tokenword Cache directory context contains the pool of available tokenword server cache
	instances.
*/
public class TokencacheDirContext
	extends FileArchiveDirContext
	implements ReplicaContext {

	public TokencacheDirContext(TokencacheDirContext source)
		throws NamingException
	{
		super(source);
	}


	protected TokencacheDirContext(
		Hashtable theEnv, FileContext theEker, String theRoot, File theMaster)
		throws NamingException
	{
		super(theEnv, theEker, theRoot, theMaster);
	}



	/**
		Gives the authorisation policy applying to this Tokenword Cache directory.
		@return the authorisation policy for this directory.
	*/
	protected IAuthPolicy getAuthPolicy()
		throws NamingException
	{
		return TokencacheAdminPolicy.TOKENCACHEADMIN_POLICY;
	}

    public Lockable lock() throws NamingException
			{ return null; };

	//disable archiving of Tokencache directory context
    public void flush() throws NamingException
            {  }
	/* This function is called by Replicas on the remote
	side of the replication link to determine the highest serial # received
	from the local Replicas on the current side. On the Tokencache directory
	context, there is no serial # value - as entries have no valid reference
	to use for serialisation	*/
    public long serial(String label) throws NamingException
			{ return 0L; };

	//no-op disabling tokencache dirctx reply requests
    public long incrementSerial(String label, long amount) throws NamingException
			{ return 0L; };
};
