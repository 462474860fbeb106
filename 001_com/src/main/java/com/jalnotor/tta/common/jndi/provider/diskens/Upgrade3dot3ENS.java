/*
 * Command-line upgrade that rewrites ENS entries: it resolves the root context, searches the whole
 * subtree for entries whose objectclass includes scottawebapplication, drops that value and
 * rebinds each entry with the edited attributes. Entries whose scottaicon is webapp.gif are
 * rebound a second time with document.gif instead. A failure is printed to standard error and
 * rethrown as ApplicationError.
 */
package com.jalnotor.tta.common.jndi.provider.diskens;

import com.jalnotor.cid.common.ApplicationError;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.util.LorranixApplication;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.Enumeration;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class Upgrade3dot3ENS extends LorranixApplication {

    public static final String	ENS_ROOT = ".../_diskens";

    public static void main(String[] args) {
        new Upgrade3dot3ENS(args).start();
    }

    public Upgrade3dot3ENS(String[] args) {
        super(args);
    }

    public void run() {

	super.run();
	
	try {
	    BootstrapValues params = BootstrapValues.instance(getArgs());
	    // The bootstrap values are stored under this system property before the root context is
	    // resolved.
	    System.getProperties().put("java.naming.config.substitutor", params);

	    DirContext ens = null;

	    ens = CCContextProvider.resolveToContextInTFN( ENS_ROOT );
	    // An unresolvable root ends the process with status 1.
	    if (ens == null) System.exit(1);
	    
	    Enumeration searchResultsEnum = null;
        
	    // Subtree scope with count and time limits of 0 (no limit), null to return all attributes,
	    // objects returned and links not dereferenced.
	    searchResultsEnum = ens.search("",
					   "(objectclass=scottawebapplication)",
					   new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0,
							      null, true, false));
	    while (searchResultsEnum.hasMoreElements()) {
		SearchResult sr = (SearchResult) searchResultsEnum.nextElement();
		Attributes orig = sr.getAttributes();
		// Edits go to a copy of the returned attributes, and each Attribute is cloned before it is
		// changed.
		Attributes attrs = (Attributes) orig.clone();

		// Convert application
		Attribute oc = (Attribute) attrs.get(AttributeNames.LCOBJECTCLASS).clone();
		oc.remove("scottawebapplication");
		attrs.put(oc);
		System.err.println("Removing scottawebapplication from " + sr.getName()); 
		ens.rebind(sr.getName(),null,attrs);

		// Also replace the web application icon
		Attribute ic = attrs.get("scottaicon");
		if (ic != null) ic = (Attribute) ic.clone();
		String icon = (ic == null || ic.size() == 0) ? null : (String) ic.get();
		if ("webapp.gif".equals(icon)) {
		    ic.clear();
		    ic.add("document.gif");
		    attrs.put(ic);
		    // This second rebind carries both the objectclass and the icon change.
		    ens.rebind(sr.getName(),null,attrs);
		}


	    }
	} catch (Exception e) {
	    System.err.println(e.toString());
	    throw new ApplicationError(e);
	}
        
    }
    
}
