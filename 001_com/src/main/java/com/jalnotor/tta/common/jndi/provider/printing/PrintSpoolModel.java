/*
 * Hash-backed store behind print job contexts that also deletes a job's spooled file when its
 * binding is removed. The constructor reads the spool and queue directories once, from the
 * protocol engine configuration entry found through the server policy's naming context. Unbind
 * removes the binding, reads the job's file name, and looks for the file in the queue directory
 * and then the spool directory, checking that it stays inside that directory before deleting it.
 * Failures are logged through the print log policy, and only a store failure is rethrown.
 */
package com.jalnotor.tta.common.jndi.provider.printing;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.jndi.provider.store.models.HashModel;
import com.jalnotor.jndi.provider.store.models.StoreException;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.printing.PrintLogPolicy;

import java.io.File;
import java.io.IOException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.NoSuchAttributeException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class PrintSpoolModel extends HashModel {
    
    /**
     * Both directories stay null when the lookup fails or the entry lacks the attribute. A null
     * parent makes File resolve names against the working directory.
     */
    private String spoolDir;
    private String queueDir;
    
    private static final String PROP_CONFIG_NAME = 
		"lorranix-config-name";
    private static final String VALUE_CONFIG_NAME = 
		"ppeconfig";
    private static final String PROP_CONFIG_TYPE =
		"lorranix-config-type";
    private static final String VALUE_CONFIG_TYPE =
		"protocolengine";
    /**
     * Search fills the placeholders with the four constants, giving
     * (&(lorranix-config-name=ppeconfig)(lorranix-config-type=protocolengine)).
     */
    private static final String ppeFilterExp =
	"(&({0}={1})({2}={3}))";
    private LogEvent evt;
    
    
    private static final String SPOOLDIR_ENVN_NAME =
	"lorranix-config-ppeconfig-spooldir";
    
    private static final String QUEUEDIR_ENVN_NAME =
	"lorranix-config-ppeconfig-queuedir";
    
    public PrintSpoolModel() {
	// do a search to read in needed attribute values 
	
	try {
	    // Lookup errors are logged and not thrown, so construction still finishes, with the
	    // directories left null.
	    getConfigValues();
		    
	} catch (ConfigException e) {
	    evt = PrintLogPolicy.POLICY.noConfigErrorEvent();
	    if (evt.test()) {
		evt.log(PrintLogPolicy.POLICY.noConfigErrorMessage(e));
	    }
	} catch (NamingException e) {
	    evt = PrintLogPolicy.POLICY.searchPPEErrorEvent();
	    if (evt.test()) {
		evt.log(PrintLogPolicy.POLICY.searchPPEErrorMessage(e));
	    }
	} // catch
    } // constructor
    
    private void getConfigValues()     throws ConfigException, NamingException
    {
		// This method caches the spool and queue directories held
		// in the PPE configuration object
		
		IServerPolicy sp = ServerPolicy.getServerPolicy();
		DirContext initialTFNNamingContext = sp.getInitialTFNContext();
		// One-level scope, count and time limits of 0 (no limit), null to return every attribute,
		// no bound objects, and links dereferenced.
		SearchControls ctls = new SearchControls(SearchControls.ONELEVEL_SCOPE,
												 0,0, null, false, true);
		
		NamingEnumeration ne = initialTFNNamingContext.search(
			sp.getTFNLocalServiceRoot("config"),
			ppeFilterExp,
			new Object[] { PROP_CONFIG_NAME, 
						   VALUE_CONFIG_NAME,
						   PROP_CONFIG_TYPE,
						   VALUE_CONFIG_TYPE },
			ctls);
	
		// ne.next should contain the PPEConfig object
		
		if (ne.hasMoreElements()) {
			
			// Only the first matching entry is read, and any further matches are ignored.
			SearchResult sr = (SearchResult)ne.nextElement();
			// cache the attribute set
			Attributes attrs = sr.getAttributes();
			
			Attribute a = null;
			
			if (attrs != null) {
			
				a = attrs.get(SPOOLDIR_ENVN_NAME);
				// A missing attribute explicitly resets the field to null.
				if (a!=null) {spoolDir = (String)a.get();} else {spoolDir = null;}
		
				a = attrs.get(QUEUEDIR_ENVN_NAME);
				if (a!=null) {queueDir = (String)a.get();} else {queueDir = null;}
				
			}
		} else {
		    evt = PrintLogPolicy.POLICY.noPPEConfigEvent();
		    if (evt.test()) {
			// Record that no PPE configuration object was found.
			evt.log(PrintLogPolicy.POLICY.noPPEConfigMessage());
		    }
		}

    }

    /**
     * Synchronized, so one job's binding removal and file deletion can't interleave with another
     * unbind on this model.
     */
    public synchronized Object unbind(Object bindString) throws StoreException {
	Object bindingPointer = null;
	AttributeBinding ab = null;
	try {
	    bindingPointer = super.unbind(bindString);
	}
	catch (StoreException e) {
	    evt = PrintLogPolicy.POLICY.unbindErrorEvent();
	    if (evt.test()) {
		evt.log(PrintLogPolicy.POLICY.unbindErrorMessage(bindString.toString(),e));
	    }
	    // A failed store removal is rethrown after logging, so no file is touched.
	    throw e;
	}
	// A null result means nothing was bound, so no file work is done, but the job-deleted log
	// below is still written.
	if (bindingPointer != null) {
	    ab = (AttributeBinding)bindingPointer;
	    evt = PrintLogPolicy.POLICY.unbindOKEvent();
	    if (evt.test()) {
		evt.log(PrintLogPolicy.POLICY.unbindOKMessage(bindString.toString()));
	    }
	    try {
		// A missing file-name attribute is raised as NoSuchAttributeException and handled by the
		// catch below like any other lookup failure.
		Attribute fileAttr = ab.getAttributes().get("scottaprintfilename");
		if (fileAttr == null) {
		    throw new NoSuchAttributeException("scottaprintfilename");
		}
		String sourceName = (String)fileAttr.get();
		File t = new File(queueDir, sourceName);
		// The spool directory is tried only when the file is missing from the queue directory or
		// its canonical path escapes it, for example with a name of ../x.
		if (!t.exists() || !isWithin(queueDir, t)) {
		    t = new File(spoolDir, sourceName);
		    if (!t.exists() || !isWithin(spoolDir, t)) {
			evt = PrintLogPolicy.POLICY.noFileErrorEvent();
			if (evt.test()) {
			    evt.log(PrintLogPolicy.POLICY.noFileErrorMessage(sourceName));
			}
			// Returning here skips the job-deleted log at the end, although the binding is already
			// removed.
			return bindingPointer;
		    }
		}
		// A failed delete is only logged, and the removed binding is still returned.
		if (!t.delete()) {
		    evt = PrintLogPolicy.POLICY.fileDeleteErrorEvent();
		    if (evt.test()) {
			evt.log(PrintLogPolicy.POLICY.fileDeleteErrorMessage(sourceName));
		    }
		}
	    }
	    catch (NamingException e) {
		evt = PrintLogPolicy.POLICY.attributeErrorEvent();
		if (evt.test()) {
		    evt.log(PrintLogPolicy.POLICY.attributeErrorMessage(bindString.toString(),"scottaprintfilename",e));
		}
		// Attribute errors are logged and printed but not rethrown, so the caller still gets the
		// removed binding.
		e.printStackTrace();
	    }
	    
	}
	evt = PrintLogPolicy.POLICY.delPrintJobEvent();
	if (evt.test()) {
	    evt.log(PrintLogPolicy.POLICY.delPrintJobMessage(bindString.toString()));
	}
	return bindingPointer;
    }

    /**
     * Canonicalizes dir through File(dir, ".") and adds a trailing separator, so a base of
     * /a/spool does not accept /a/spool2/job. Canonical paths resolve .. and symbolic links before
     * the prefix check, and any IOException counts as outside.
     */
    private static boolean isWithin(String dir, File f) {
	try {
	    String base = new File(dir, ".").getCanonicalPath();
	    if (!base.endsWith(File.separator)) {
		base = base + File.separator;
	    }
	    return f.getCanonicalPath().startsWith(base);
	} catch (IOException e) {
	    return false;
	}
    }
    
}
