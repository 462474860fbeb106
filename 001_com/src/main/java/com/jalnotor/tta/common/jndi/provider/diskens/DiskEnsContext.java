/*
 * A directory context for the diskens namespace that keeps the disk-backed behaviour of
 * DiskDSContext and adds an authorization policy and a writeable flag. Both values are taken from
 * the parent when it is a diskens context or initial context, so a tree of contexts shares one
 * policy and one flag array. checkPermission refuses any permission that shares a bit with 0x1e0
 * while the flag is false and passes every other request on to the superclass check.
 */
package com.jalnotor.tta.common.jndi.provider.diskens;

import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.auth.RestrictivePolicy;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.tta.common.jndi.provider.diskds.DiskDSContext;

import java.io.File;
import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attributes;

public class DiskEnsContext extends DiskDSContext {

    IAuthPolicy authPolicy;
    /**
     * Single-element array held by reference, so every context sharing it sees a change to element
     * 0, the only element read.
     */
    boolean[] writeable;

    ////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////

    protected DiskEnsContext(Hashtable env,
			     CompositeName name,
			     File dir,
			     DiskDSContext parent) throws NamingException {
	super(env, name, dir, parent);

	if (parent instanceof DiskEnsContext) {
	    authPolicy = ((DiskEnsContext) parent).authPolicy;
	    writeable = ((DiskEnsContext) parent).writeable;
	} else if (parent instanceof DiskEnsInitialContext) {
	    authPolicy = ((DiskEnsInitialContext) parent).authPolicy;
	    writeable = ((DiskEnsInitialContext) parent).writeable;
	} else {
	    // With no diskens parent the context uses the restrictive policy and the shared false
	    // flag, so masked permissions are refused.
	    authPolicy = RestrictivePolicy.RESTRICTIVE_POLICY;
	    writeable = DiskEnsInitialContext.writeable_FALSE;
	}
    }

    public DiskEnsContext (DiskEnsContext ctxt) throws NamingException {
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
	return authPolicy;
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
			// Example: 0x20 & 0x1e0 = 0x20 throws here on a read-only context, while 0x1 & 0x1e0 =
			// 0 skips to the superclass check.
			throw namingException(NoPermissionException.class, 
					"Database replica is read-only.", 
					cxt);
	}				

	super.checkPermission(permission, name, target, attrs, newName, newTarget, altAttrs, cxt);
    }
}
