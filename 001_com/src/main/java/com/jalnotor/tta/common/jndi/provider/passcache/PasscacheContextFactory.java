/*
 * Builds password cache contexts on top of the file-archive provider. It swaps in cache-specific
 * models, archive contexts and directory contexts, each given its own PasscacheCrypto built from
 * the environment. Once a model exists, initialiseFileArchiveModel stores a copy of the
 * environment and fresh crypto on it. It also fills the model's internal cache from its attribute
 * bindings, but only the first time.
 */
package com.jalnotor.tta.common.jndi.provider.passcache;

import com.jalnotor.jndi.provider.file.FileArchiveContext;
import com.jalnotor.jndi.provider.file.FileArchiveContextFactory;
import com.jalnotor.jndi.provider.file.FileArchiveModel;
import com.jalnotor.jndi.provider.file.FileContext;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.NamingException;

public class PasscacheContextFactory extends FileArchiveContextFactory
{
	public void initialiseFileArchiveModel(Hashtable environment,
			FileArchiveModel fileModel) throws Exception
	{
		// The cast holds only for models made by makeFileArchiveModel below.
		PasscacheFileModel pcFileModel = (PasscacheFileModel) fileModel;

		// A shallow copy, so later additions to the caller's table do not reach the model.
		pcFileModel.environment = (Hashtable)(environment.clone());
		// A null parent makes the crypto derive its own keys from this environment.
		pcFileModel.crypto = new PasscacheCrypto(environment, null);

		// populate the internal cache from the attribute binding cache;
		// entries that cannot be converted are skipped

		if ((pcFileModel.internalCache == null)
				&& (pcFileModel.attributeBindingCache != null))
		{
			// Built only when no internal cache exists yet, so repeated initialisation does not
			// rebuild it.
			pcFileModel.internalCache = new Hashtable();
			Enumeration enumBinding = pcFileModel.attributeBindingCache
					.elements();
			while (enumBinding.hasMoreElements())
			{
				try
				{
					AttributeBinding binding = (AttributeBinding) enumBinding
							.nextElement();
					// Keyed by binding name; a binding whose conversion throws NamingException is
					// left out and the loop goes on.
					pcFileModel.internalCache.put(binding.getName(), pcFileModel
							.fromAttributeBinding(binding));
				}
				catch (NamingException x)
				{
				}
			}
		}
	}

	protected FileArchiveModel makeFileArchiveModel(Hashtable environment,
			File root) throws Exception
	{
		PasscacheCrypto crypto = new PasscacheCrypto(environment, null);
		// The model gets its own crypto, derived from the same environment.
		return( new PasscacheFileModel(root, environment, crypto, null) );
	}

	protected FileArchiveContext makeFileArchiveContext(Hashtable environment,
			SimplePartialCompositeContext parent, String path, FileArchiveModel model)
			throws Exception
	{
		return( new PasscacheFileContext(environment, parent, path, model) );
	}

	protected FileContext makeFileContext(Hashtable environment,
			FileContext parent, String path, File rootDir) throws Exception
	{
		return( new PasscacheDirContext(environment, parent, path, rootDir) );
	}
}
