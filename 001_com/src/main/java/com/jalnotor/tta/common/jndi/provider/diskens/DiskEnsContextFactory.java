/*
 * Factory for diskens contexts: a request that carries only an environment yields a new
 * DiskEnsInitialContext, and child contexts are built as DiskEnsContext, each initialized before
 * it is returned.
 */
package com.jalnotor.tta.common.jndi.provider.diskens;

import com.jalnotor.tta.common.jndi.provider.diskds.DiskDSContext;
import com.jalnotor.tta.common.jndi.provider.diskds.DiskDSContextFactory;

import java.io.File;
import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

public class DiskEnsContextFactory extends DiskDSContextFactory {

    public Object getObjectInstance(
				    Object obj,
				    Name name,
				    Context nameCtx,
				    Hashtable env) throws Exception {
	// Only the case where everything but the environment is null is handled here; any other
	// combination, including a null environment, goes to the superclass.
	if (obj == null &&
	    name == null &&
	    nameCtx == null &&
	    env != null) {
	    // This is new Context(Hashtable) creation
	    // Create a DiskEnsInitialContext
	    DiskEnsInitialContext ctx = new DiskEnsInitialContext(env);
	    ctx.init();
	    return ctx;
	}

	// Otherwise let the superclass create the context
	return super.getObjectInstance(obj, name, nameCtx, env);
    }


    protected 
	DiskDSContext getDiskDSContextInstance(Hashtable env,
					       CompositeName dn,
					       File dir,
					       DiskDSContext parent) throws NamingException {
	DiskEnsContext ctx = new DiskEnsContext(env, dn, dir, parent);
	ctx.init();
	return ctx;
    }

}
