package com.sun.sgd.directoryservices.core.cache;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.DirectoryCacheMap;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.connect.LookupRequest;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Arrays;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapName;

/**
 * Attribute lookups are answered from this cache, which turns a directory miss into a null result
 * rather than an exception.
 */
public class LookupCache extends DirectoryCacheMap {
	
	/* serialVersionUID field */
	private static final long serialVersionUID = 7994668621365917338L;
	
	/**
	 * The field is transient, so a deserialized cache has a null parent and cannot query the
	 * directory.
	 */
	protected transient GenericDirectoryService parent = null;
	
	public LookupCache(GenericDirectoryService parent, DirectoryControls controls)
		throws DirectoryServiceException {
		super(controls);		
		this.parent = parent;	
	}
	
	public Attributes getFromDirectory(LdapName name, String[] attributes) throws NamingException {
		
		/* create a lookup request to grab data from the directory */
		LookupRequest request = new LookupRequest(name.toString(), attributes, new LdapControl[0]);
		DirectoryResponse response = null;
		/* try to get the data the directory */
		try {
			Logger.FINER.log(this, "Querying directory for \"{0}\" [{1}]", name, (attributes != null) ? Arrays.asList(attributes) : "");
			// Each lookup uses a new, empty DirectoryControls, so settings passed to this cache do
			// not apply to the directory request.
			response = parent.getConnector().processRequest(request, new DirectoryControls());
		}
		catch (NameNotFoundException nnfe) {
			/* directory said its not there, so its a directory LOOKUP miss */
			Logger.FINE.log(this, "\"{0}\" not found in directory", name);
			// A name the directory does not hold is reported as null, not as an error.
			return null;
		}
		catch (NamingException ne) {
			/* rethrow any other naming error if it occurs */
			Logger.FINE.log(this, "Lookup of \"{0}\" failed : {1}", name, ne.toString());
			throw ne;			
		}
		catch (Exception e) {
			Logger.FINE.log(this, "Lookup of \"{0}\" failed : {1}", name, e);
			/* wrap any non dsi error if it occurs and throw that */
			NamingException ne = new NamingException();
			ne.setRootCause(e);
			throw ne;
		}
		/* bail if we don't have a response from the directory */
		if (response == null) {
			Logger.FINE.log(this, "No response for lookup of \"{0}\"", name);
			return null;
		}
		Logger.FINE.log(this, "Directory hit for \"{0}\"", name);
		/* else get the returned data */		
		Attributes attrs = (Attributes)response.getResultData("result.LOOKUP");
		Logger.FINEST.log(this, "Lookup of {0} returned {1}", name, attrs);
		return attrs;
	}
	
	/**
	 * The empty string makes this cache's namespace name the empty root.
	 */
	protected String getNameInNamespace() {
		return "";
	}
}
