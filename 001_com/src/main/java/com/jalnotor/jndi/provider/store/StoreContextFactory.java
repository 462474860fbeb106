/*
 * Object factory for the store provider: given only an environment it builds a root StoreContext
 * over a new JndiStore, and for AttributeBindings found under a StoreContext it yields either a
 * child AttributeStoreContext or the bound object. Stores come from ModelFactory instances chosen
 * by an environment property and cached by class name.
 */
package com.jalnotor.jndi.provider.store;

import com.jalnotor.cid.common.Persistence;
import com.jalnotor.jndi.provider.store.models.HashModelFactory;
import com.jalnotor.jndi.provider.store.models.JndiStore;
import com.jalnotor.jndi.provider.store.models.ModelFactory;
import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

public class StoreContextFactory extends BaseContextFactory {
    public static final String MODEL_FACTORY_NAME_PROP = "java.naming.provider.factory.model";
    /**
     * Maps factory class name to its ModelFactory instance; shared by all callers and guarded by
     * its own monitor in getModel.
     */
    static Hashtable factoryCache = new Hashtable();

    static {
        Persistence.add(factoryCache);
    }

    /**
     * Returning null tells JNDI this factory does not handle the object. In the child case the
     * first component of name becomes the child context's name, so name must be non-null there.
     */
    public Object getObjectInstance(Object refObj, Name name, Context nameCtx, Hashtable env) throws Exception {
        if (env != null && refObj == null && nameCtx == null && name == null)
            return new StoreContext(env,null,null,getModel(env));

        /*
         * Only objects bound within a StoreContext are handled.
         */

        if (!(nameCtx instanceof StoreContext))
            return null;

        /*
         * Only AttributeBinding objects are handled.
         */

        if (!(refObj instanceof AttributeBinding))
            return null;

        /*
         * A binding without an object becomes an AttributeStoreContext;
         * otherwise the bound object itself is returned.
         */

        AttributeBinding ab = (AttributeBinding)refObj;

        return ab.getObject() == null ?
            (Object)new AttributeStoreContext(ab, env,
                                              (SimplePartialCompositeContext)nameCtx,
                                              name.get(0)) :
            ab.getObject();
    }

    public JndiStore getModel(Hashtable env) throws Exception {
        // env must be non-null here. When the property is unset HashModelFactory is used; a class
        // that cannot be loaded or instantiated throws out of this method.
        String factoryName = (String) env.get(MODEL_FACTORY_NAME_PROP);
        ModelFactory factory;

        if (factoryName == null)
            factoryName = HashModelFactory.class.getName();

        /*
         * Cache the model factories, we get a new JndiStore from the
         * cached model factory for each requested store.
         */
        synchronized (factoryCache) {
            factory = (ModelFactory) factoryCache.get(factoryName);

            if (factory == null) {
                factory = (ModelFactory)Class.forName(factoryName).newInstance();
                factoryCache.put(factoryName, factory);
            }
        }

        return factory.getModel(env);
    }
}
