/*
 * Server control that clears selected directory caches, chosen by the name given to getProcedure.
 * getProcedure stores that name on the instance and returns the instance itself, so execute must
 * follow getProcedure on the same object. A name of null makes execute throw a
 * NullPointerException.
 */
package com.jalnotor.tta.server.controls;

import com.jalnotor.cid.common.Procedure;
import com.jalnotor.tta.common.jndi.provider.exec.ServerControl;
import com.jalnotor.tta.server.directoryservices.ServiceProvider;

import java.util.Hashtable;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

public class Flush implements ServerControl {

    public static final String ALL = "all";
    public static final String LDAPCONN_LOOKUPS = "ldapconn-lookups";
    public static final String LDAPGROUPS = "ldapgroups";
    public static final String LDAPCONN = "ldapconn";
    public static final String KRB5_CONF = "krb5config";

    private String cachename;

    public Flush() {
    }

    public Procedure getProcedure(String name, Attributes environment, Hashtable resultParameters) throws Exception {
	// This is shared instance state, so two callers that use one Flush object overwrite each
	// other's name.
	cachename = name;
	return this;
    }

    public Object execute() throws Exception {

	BasicAttribute attr = new BasicAttribute("flush");

	// The lock on the class makes flushes run one at a time across all Flush instances.
	synchronized (Flush.class) {

	    boolean flushConnections = false;
	    boolean flushLookups = false;
	    boolean flushGroups = false;
	    boolean flushKrb = false;

	    // An unrecognised name sets no flag, so nothing is flushed, and the empty "flush"
	    // attribute is still returned.
	    if (cachename.equals(ALL)) {
		flushConnections = true;
		flushLookups = true;
		flushGroups = true;
		flushKrb = true;
	    }
	    else if (cachename.equals(LDAPCONN)) {
		flushConnections = true;
	    }
	    else if (cachename.equals(LDAPCONN_LOOKUPS)) {
		flushLookups = true;
	    }
	    else if (cachename.equals(LDAPGROUPS)) {
		flushGroups = true;
	    }
	    else if (cachename.equals(KRB5_CONF)) {
		flushKrb = true;
	    }

	    ServiceProvider svcProvider = ServiceProvider.getServiceProvider();
	    if (flushLookups) {
		svcProvider.flushLookupCache();
	    }
	    if (flushConnections) {
		svcProvider.flushConnectionCache();
	    }
	    if (flushGroups) {
		svcProvider.flushGroupsCache();
	    }
	    if (flushKrb) {
		svcProvider.flushKrbConfig();
	    }
	}

	// The attribute has no values; its presence only marks that the call finished.
	Attributes result = new BasicAttributes();
	result.put(attr);
	return result;
    }
}
