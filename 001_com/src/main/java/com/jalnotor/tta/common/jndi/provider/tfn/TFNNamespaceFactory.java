package com.jalnotor.tta.common.jndi.provider.tfn;

import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
*  <CODE>TFNNamespaceFactory</CODE> is an <CODE>ObjectFactory</CODE> that
*  resolves a <CODE>Reference</CODE> naming a registered
*  <code>TFNNamespace</code> into a context of that namespace.
*
*  @see javax.naming.spi.ObjectFactory
*  @see javax.naming.spi.NamingManager#getObjectInstance
*  @see javax.naming.Reference
*/

public class TFNNamespaceFactory implements ObjectFactory {

    /**
     * Registered namespaces, keyed by the content of a reference's "TFNNamespace" address.
     */
    private static HashMap<Object, TFNNamespace> namespaces = new HashMap<Object, TFNNamespace>();

    protected static HashMap<Object, TFNNamespace> getNamespaceTable() {
        return namespaces;
    }

    /**
     * Given a reference naming a TFN namespace and an environment,
     * retrieves an initial context of that namespace.
     *
     * @param refInfo       the reference; its "TFNNamespace" address
     *                      holds the key of the namespace
     * @param name          not used
     * @param unMapped      not used
     * @param env           the context's environment 
     *
     * @return the context of the namespace, or null if the reference
     *         or the namespace cannot be resolved
     */

    public Object getObjectInstance(Object refInfo, Name name, 
				    Context unMapped, Hashtable env)
	throws Exception {
	// extract the TFN "TFNNamespace" reference
	if (refInfo == null || !(refInfo instanceof Reference)) {
	    return null;
	}

	if (env == null) {
	    return null;
	}

	Reference ref = (Reference)refInfo;

	RefAddr addr = ref.get("TFNNamespace");
				       
	if (addr == null) {
	    return null;
	}

	TFNNamespace ns = namespaces.get(addr.getContent());

	if (ns == null) {
	    return null;
	}
	return ns.getInitialContext(env);
    }
}
