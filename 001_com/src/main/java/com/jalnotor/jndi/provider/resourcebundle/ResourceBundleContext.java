package com.jalnotor.jndi.provider.resourcebundle;

import com.jalnotor.cid.common.LocaleHelper;
import com.jalnotor.cid.common.Match;
import com.jalnotor.jndi.provider.properties.PropertyFileContext;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.io.File;
import java.util.Hashtable;
import java.util.Locale;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Resource Bundle Context
 *
 */
public class ResourceBundleContext extends PropertyFileContext {
	/** Cache Locale object for each context */
	private Locale locale;

    /**
	 * Create a <var>ResourceBundleContext</var> object.
	 * 
	 * @param env	Environment used by this context.
	 * @param parent	The parent of this context.
	 * @param myname	The name of this context relative to its parent.
	 * @param fid	The file associated with this context.
	 * 
     * @exception	NamingException if a naming exception occurred.
	 * @see java.util.Hashtable
	 */
    protected ResourceBundleContext(Hashtable env,
			ResourceBundleContext parent, String myname, File fid)
					throws NamingException {
		super(env, parent, myname, fid);
    }

    /**
     * Invalidates the cached locale when the environment changes.
     */
    protected void environmentChangedEvent() throws NamingException {
    	// Forces childFileName to re-read java.naming.language on its next call.
    	locale = null;
    }

    /**
     * Create a <var>ResourceBundleContext</var> object.
     * 
     * @param parent Parent Context.
     * @exception NamingException if a naming exception occurred.
     */
    public ResourceBundleContext(ResourceBundleContext parent)
		throws NamingException { 
		super(parent);
    } 

    /**
	 * Used by list to filter out unwanted filesystem entries.  Names matching
	 * the file filter are accepted only if they contain no '_', so that
	 * 'test.properties' is part of the context but 'test_fr_FR.properties'
	 * is not.  Directories are always accepted.
	 * 
	 * @param dir	The pathname of the directory
	 * @param name	The name being searched for.
	 * 
	 * @return	True if <var>name</var> is acceptable.
	 */
	public boolean accept(File dir, String name) {
		/* Locale specific files are not listed */
		if (Match.matchGlob(filefilter, name) && name.indexOf('_') == -1)
			return true;

		// Names rejected by the glob are kept only if they are directories, so subfolders stay
		// navigable.
		try {
			File f = new File(dir, name);

			return f.isDirectory()
					? true
					: false;
		} catch (SecurityException e) {
			return false;
		}
	}

    /**
	 * Returns the JNDI name which should be used for 'name'.  The last
	 * component is cut at its first '_', or, if it has none, at its
	 * '.properties' extension.  If neither cut leaves a non-empty name, the
	 * parent's <var>childJNDIName</var> is used.
	 * 
	 * @param name	The name to manipulate
	 * 
	 * @return	The final JNDI name to use
	 */
	protected String childJNDIName(Name name) throws NamingException {
		// An empty name has no last component to trim.
		if (name.isEmpty())
			return super.childJNDIName(name);

		String remainder = name.get(name.size() - 1);
		Name base = name.getPrefix(name.size() - 1);
		// The first '_' is used, so "test_fr_FR.properties" becomes "test".
		int issue = remainder.indexOf('_');
		
		/* If '_' not found, strip the extension instead */
		if (issue < 0)
			issue = remainder.lastIndexOf(".properties");
		
		// Below 1 covers both no match and a cut at position 0, such as "_fr.properties", which
		// would leave an empty name.
		if (issue < 1)
			return super.childJNDIName(name);

		base.add(remainder.substring(0, issue));
		return base.toString();
	}
	
	
	/**
	 * Returns the file name which should be used for 'name'.  Directories are
	 * returned as they are.  Otherwise the closest existing properties file
	 * for the context's locale is chosen, falling back to the file without a
	 * locale suffix.
	 * 
	 * Examples:
	 * <ul><li>'test' => 'test' -- if 'test' is a directory
	 * <li>'test' => 'test_fr_FR.properties' -- if such a file existed
	 * <li>'test' => 'test_fr.properties' -- if there is no 'test_fr_FR.properties' file,
	 * 	 but a 'test_fr.properties' file can be found.
	 * <li>'test' => 'test.properties' -- otherwise
	 *</ul> 
	 * @param name	The name to manipulate
	 * 
	 * @return	The final name to use 
	 */
	protected String childFileName(Name name) throws NamingException {
		// Only the first component is resolved here; remaining components belong to the child
		// context.
		if (isEmpty(name))
			return "";

		String filename = name.get(0);

		if (new File(getAssociatedFile(), filename).isDirectory())
			return filename;
		
		// Locale is resolved lazily and cached until environmentChangedEvent clears it.
		if (locale == null) {
			String language = (String)getEnvironment().get("java.naming.language");
			if (language == null) {
				locale = Locale.getDefault();
			} else {
				locale = LocaleHelper.parseRFC1766(language);
			}
		}
		
		// Locale "fr_FR" gives suffix "_fr_FR"; an empty locale string gives no suffix, so only
		// "name.properties" is tried.
		StringBuilder out = new StringBuilder(locale.toString());
		if (out.length() > 0) out.insert(0, '_');

		/*
		 * Try to match the full specified locale.  If no such file is found,
		 * then search backwards dropping the last part.
		 * 	  _l_c_v.properties
		 * 	  _l_c.properties
		 * 	  _l.properties
		 * 	  .properties
		 */
		while(out.length() > 0 && !new File(getAssociatedFile(), filename + out + ".properties").exists()) {
			int pos = out.toString().lastIndexOf('_');
			// Cuts at the last '_', e.g. "_fr_FR" to "_fr" to "" to end the search.
			out.setLength(pos < 0 ? 0 : pos);
		}

		// When nothing matches, the unsuffixed name is returned whether or not that file exists.
		return filename + out + ".properties";
    }

    /**
     * Raise <var>OperationNotSupported</var> exception.  You cannot modify the
     * contents of the file.
     */
    protected void f_bind(FlatName name, Object obj, Attributes attrs,
			Continuation cont) throws NamingException {
		throw operationNotSupported(name);
    }

    /**
     * Raise <var>OperationNotSupported</var> exception.  You cannot modify the
     * contents of the file.
     */
    protected void f_rebind(FlatName name, Object obj, Attributes attrs,
			Continuation cont) throws NamingException {
		throw operationNotSupported(name);
    }

    /**
     * Raise <var>OperationNotSupported</var> exception.  You cannot modify the
     * contents of the file.
     */
    protected void f_unbind(FlatName name, Continuation cont)
			throws NamingException {
		throw operationNotSupported(name);
    }
}
