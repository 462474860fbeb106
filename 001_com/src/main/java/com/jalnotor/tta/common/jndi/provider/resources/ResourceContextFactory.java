/*
 * Overrides three creation methods of FileArchiveContextFactory so that, whenever they are used,
 * the model, the archive context and each file context are the resource-specific classes from this
 * package. All other factory behaviour comes from the base class.
 */
package com.jalnotor.tta.common.jndi.provider.resources;

import com.jalnotor.jndi.provider.file.FileArchiveContext;
import com.jalnotor.jndi.provider.file.FileArchiveContextFactory;
import com.jalnotor.jndi.provider.file.FileArchiveModel;
import com.jalnotor.jndi.provider.file.FileContext;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;

import java.io.File;
import java.util.Hashtable;

public class ResourceContextFactory extends FileArchiveContextFactory
{

	/**
	 * Creates the model of the "resource" filesystem using a ResourceFileArchiveModel.
	 */
	protected FileArchiveModel makeFileArchiveModel(Hashtable env, File canonicalFile) throws Exception
	{
		// The environment is not used; only the canonical file goes into the model.
		return new ResourceFileArchiveModel(canonicalFile);
	}

	protected FileArchiveContext makeFileArchiveContext(Hashtable env, SimplePartialCompositeContext partialParent, String name, FileArchiveModel model) throws Exception
	{
		return new ResourceContext(env, partialParent, name, model);
	}

	protected FileContext makeFileContext(Hashtable environment, FileContext partialParent, String name, File canonicalFile) throws Exception
	{
		// Each file node becomes a ResourceDirContext, so it gets the resources admin policy.
		return new ResourceDirContext(environment, partialParent, name, canonicalFile);
	}


}
