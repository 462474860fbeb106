/*
 * Root context for the diskens namespace, built on the disk directory initial context. It defaults
 * its authorization policy to the ENS admin policy and derives the writeable flag from the
 * environment each time environment changes are committed; DiskEnsContext children copy both
 * values from it. checkPermission refuses permissions in the mask 0x1e0 while element 0 of the
 * flag is false.
 */
package com.jalnotor.tta.common.jndi.provider.diskens;

import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.tta.common.jndi.auth.ENSAdminPolicy;
import com.jalnotor.tta.common.jndi.provider.diskds.DiskDSInitialContext;

import java.io.File;
import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attributes;

public class DiskEnsInitialContext extends DiskDSInitialContext {

    IAuthPolicy authPolicy;
    boolean[] writeable;

    /**
     * Shared single-element flags used when the property is not itself a boolean array;
     * DiskEnsContext also falls back to writeable_FALSE.
     */
    static final boolean[] writeable_TRUE = {true};
    static final boolean[] writeable_FALSE = {false};

    ////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////

    protected DiskEnsInitialContext(Hashtable env) throws NamingException {
	this(env, null);
    }

    protected DiskEnsInitialContext(Hashtable env,
			     File dir) throws NamingException {
	super(env, dir);

	this.authPolicy = ENSAdminPolicy.ENSADMIN_POLICY;
    }

    public DiskEnsInitialContext (DiskEnsInitialContext ctxt) throws NamingException {
	super (ctxt);
	authPolicy = ctxt.authPolicy;
	writeable = ctxt.writeable;
    }

    ////////////////////////////////////////////////////////////////////////
    // Initialization method
    ////////////////////////////////////////////////////////////////////////

    protected void init() throws NamingException {
	super.init();
    }

    ////////////////////////////////////////////////////////////////////////
    // Methods to change default behavior of superclass
    ////////////////////////////////////////////////////////////////////////	

    protected String getPropertyProtocolName() {
	return "diskens";
    }

    public String getNameSpaceID() throws NamingException {
	return "diskens";
    }

    protected IAuthPolicy getAuthPolicy() throws NamingException {
	// A null policy is never returned: the ENS admin policy stands in for it.
	if (authPolicy == null) {
	    // Defer to ENS admin policy.
	    return ENSAdminPolicy.ENSADMIN_POLICY;
	} else {
	    return authPolicy;
	}
    }

    protected void commitEnvironmentChanges() {
	super.commitEnvironmentChanges();

	// The flag is recomputed after the superclass commits, so it reflects the environment just
	// committed.
	refreshWriteableFlag();
    }

    void refreshWriteableFlag() {
	Object wo = getProperty("writeable");
	// A boolean[] property is used as is, so whoever holds that array can switch writability for
	// every context sharing it; any other value is read as a boolean defaulting to false, so an
	// absent property gives writeable_FALSE.
	if (wo instanceof boolean[]) {
	    writeable = (boolean[])wo;
	} else {
	    writeable = getPropertyBoolean("writeable", false) ? writeable_TRUE : writeable_FALSE;
	}
    }


    ////////////////////////////////////////////////////////////////////////
    // Methods to override default behavior of superclass
    ////////////////////////////////////////////////////////////////////////


    public void checkPermission(
				int permission,
				Name name, 
				Object target,
				Attributes attrs,
				Name newName,
				Object newTarget,
				Attributes altAttrs,
				Continuation cxt) throws NamingException {

	// A replica that is not writeable rejects all write actions

	if (!writeable[0] && (0 != (permission & 0x1e0))) {
			// writeable must already be set by refreshWriteableFlag or the copy constructor, since
			// element 0 is read before reaching this.
			throw namingException(NoPermissionException.class, 
					"Database replica is read-only.", 
					cxt);
	}				

	super.checkPermission(permission, name, target, attrs, newName, newTarget, altAttrs, cxt);
    }
}
