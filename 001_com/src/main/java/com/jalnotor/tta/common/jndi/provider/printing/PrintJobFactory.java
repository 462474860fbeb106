/*
 * Builds print job naming contexts in two ways. A call with an environment and nothing else
 * returns a root PrintJobContext, and every such root wraps one spool model held in a static
 * field. A call made from inside a PrintJobContext with a base object wraps that object's
 * attribute binding in an AttributeStoreContext.
 */
package com.jalnotor.tta.common.jndi.provider.printing;

import com.jalnotor.jndi.provider.store.AttributeStoreContext;
import com.jalnotor.jndi.provider.store.StoreContextFactory;
import com.jalnotor.jndi.provider.store.models.JndiStore;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;

public class PrintJobFactory extends StoreContextFactory {
    private static JndiStore store = null;
    private AttributeBinding supplied;
    
    
    
    @Override
	public Object getObjectInstance(Object base, Name name, Context ctx, Hashtable env) throws Exception {
		
		Object rv = null;
	    
	    // Any non-null base, name or context, or a null environment, takes this branch, which
	    // returns null unless the context is a PrintJobContext and a base is given.
	    if (env == null || base != null || ctx != null || name != null) { 
	    	if (ctx instanceof PrintJobContext && base != null) {
	    		if (base instanceof Reference) {
	    			// The binding is the content of the reference's first address; otherwise base
	    			// itself must be an AttributeBinding. The supplied field is overwritten on
	    			// every such call.
	    			supplied = (AttributeBinding)((Reference)base).get(0).getContent();
	    		}
	    		else {
	    			supplied = (AttributeBinding)base;
	    		}
	    		rv = new AttributeStoreContext(supplied, env, (SimplePartialCompositeContext)ctx,
	    				name.toString());
	    	}
	    	return rv;
	    }
	    
		// The store is created lazily under the class lock, so concurrent first calls share one.
		synchronized (PrintJobFactory.class) {
			if (store == null) {
				store = new PrintSpoolModel();
			}
		}
	    // Each root context has a null parent and a null name but wraps the shared store.
	    return new PrintJobContext (env, null,null,store);
	}
    
}
