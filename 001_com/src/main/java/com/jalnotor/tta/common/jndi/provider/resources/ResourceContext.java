/*
 * Naming context over a resource file archive. Its archive constructor passes the
 * resources-administrator role name to the private file-archive base.
 */
package com.jalnotor.tta.common.jndi.provider.resources;

import com.jalnotor.jndi.provider.file.FileArchiveModel;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.tta.common.jndi.auth.PrivateFileArchiveContext;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * model for a context containing resources
 */
public class ResourceContext extends PrivateFileArchiveContext
{
	/**
	 * Copy constructor; copying is left to the base class.
	 */
	public ResourceContext(ResourceContext source) throws NamingException
	{
		super(source);
	}

	/**
	 * The role name sent to super ties admin rights in this context to ResourceAdminPolicy's role.
	 */
	protected ResourceContext(Hashtable environment, SimplePartialCompositeContext partialParent, String host, FileArchiveModel model) throws NamingException
	{
		super(environment, partialParent, host, model, ResourceAdminPolicy.RESOURCEADMIN_ROLE);
	}
}
