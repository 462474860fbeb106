package com.jalnotor.jndi.provider.resourcebundle;

import com.jalnotor.cid.common.LocaleHelper;
import com.jalnotor.jndi.provider.file.FileContext;
import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.Name;

/**
 * Context Factory to access ResourceBundles
 *
 */
public class ResourceBundleContextFactory extends BaseContextFactory {
	/**
	 * Shared across all factories and guarded by its own monitor; maps each properties File to its
	 * loaded bundle.
	 */
	private static Hashtable files = new Hashtable();

	/**
	 * Returns a ResourceBundleContext or ResourceBundle for this request.
	 *
	 * @param object Java File or java.util.ResourceBundle
	 * @param name JNDI Relative Path Name Object
	 * @param parent Parent ResourceBundle Context
	 * @param environment Hashtable Navigation Options
	 *
	 * @return Result Object or null
	 * 
	 * @exception Exception if an exception is thrown
	 */
	public Object getObjectInstance(Object object, Name name, Context parent, Hashtable environment) throws Exception {
		/*
		 * If the target object is null, and the parent is null, and the name is null, but the environment
		 * isn't, this must be an InitialDirContextFactory() request.
		 */
		if (object == null && name == null && parent == null && environment != null) {
			// Root context with no parent, name or file.
			return new ResourceBundleContext(environment, null, null, null);
		}

		/*
		 * Second request is for a Context that already exists.  This would be a smart constructor after a bind,
		 * competeResolve, or listBindings.
		 */
		if (object != null && object instanceof File
				&& parent != null && parent instanceof ResourceBundleContext
				&& name != null && name instanceof FlatName) {
			if (name.isEmpty()) {
				return new ResourceBundleContext((ResourceBundleContext)parent);
			}
			
			File f = (File)object;
		
			if (f.isDirectory()) {
				// Directories become nested contexts named by the first name component.
				return new ResourceBundleContext(environment, (ResourceBundleContext)parent, name.get(0), (File)object);
			}

			String language = (String)environment.get("java.naming.language");
			Locale l;
			if (language == null) {
				l = Locale.getDefault();
			} else {
				l = LocaleHelper.parseRFC1766(language);
			}

			// The bundle is looked up in the parent context's directory, not at the path of the
			// File passed in.
			return loadBundle(((FileContext)parent).getAssociatedFile(), name.get(0), l);
		}

		/*
		 * Third request is for an object that already exists.  This would be a getObjectInstance() request, like from
		 * an environment naming enumerations.  So, we will want to create either a new context or a new object.
		 */
		if (object != null && object instanceof AttributisableResourceBundle
				&& parent != null && parent instanceof ResourceBundleContext
				&& name != null && name instanceof FlatName) {
			if (name.isEmpty()) {
				return new ResourceBundleContext((ResourceBundleContext)parent);
			}
			
			AttributisableResourceBundle arb = (AttributisableResourceBundle)object;

			// Returns the same instance while the file and its parents are unchanged, otherwise a
			// freshly loaded copy.
			if (arb.modified())
				return new AttributisableResourceBundle(arb);
			else
				return arb;
		}
		
		return null;
	}

	private ResourceBundle loadBundle(File path, String resource, Locale l) throws IOException {
		ResourceBundle out = null;
		// Locking the cache keeps the lookup, load and put steps together when several threads ask
		// for the same file.
		synchronized (files) {
			
			StringBuilder base = new StringBuilder(l.toString());
			if (base.length() > 0) base.insert(0, '_');
			
			/*
			 * Search from the most specific locale suffix to the least specific.
			 */
			while(out == null) {
				// For "test" with locale fr_FR this tries test_fr_FR, then test_fr, then test; the
				// first existing or cached file wins.
				File file = new File(path, resource + base + ".properties");

				out = (AttributisableResourceBundle)files.get(file);
				
				/* If file was not found in cache, and resource is a file, return new bundle */
				if (out == null && file.exists() && !file.isDirectory() && file.canRead()) {
					out = new AttributisableResourceBundle(file, resource + base);
					files.put(file, out);
				}
				
				/* If file was found in cache, but it is modified, return new bundle */
				else if (out != null && ((AttributisableResourceBundle)out).modified()) {
					out = new AttributisableResourceBundle((AttributisableResourceBundle)out);
					files.put(file, out);
				}

				int pos = base.toString().lastIndexOf('_');
		
				/* If an invalid file was requested, and we run out of '_', return null */
				if (pos == -1)
					break;
				
				base.setLength(pos);
			}

			return out;
		}
	}
}
