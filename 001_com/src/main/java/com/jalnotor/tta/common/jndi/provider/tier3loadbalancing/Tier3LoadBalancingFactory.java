/*
 * Creates naming objects for the tier-3 load-balancing provider. A call with only an environment
 * yields a Tier3LoadBalancingContext over one model created lazily and shared by every such
 * context. A call with a binding under such a root yields an AttributeStoreContext.
 */
package com.jalnotor.tta.common.jndi.provider.tier3loadbalancing;

import com.jalnotor.jndi.provider.store.AttributeStoreContext;
import com.jalnotor.jndi.provider.store.StoreContextFactory;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;

public class Tier3LoadBalancingFactory extends StoreContextFactory {

    /**
     * Created on first use and never replaced afterwards.
     */
    private static Tier3LoadBalancingModel store = null;

    public Tier3LoadBalancingFactory() {
        super();
    }

    @Override
    public Object getObjectInstance(Object ref, Name name, Context rootContext, Hashtable env) throws Exception {

        // Only the environment set and every other argument null marks a request for the root
        // context, which gets no root and no prefix.
        if(env != null && ref == null && rootContext == null && name == null) {

            // The lock is on the factory class, matching the static field, so all factory
            // instances share one model.
            synchronized (Tier3LoadBalancingFactory.class) {

                if(store == null) {
                    store = new Tier3LoadBalancingModel();
                }

            }

            return new Tier3LoadBalancingContext(env, null, null, store);

        }

        else if(rootContext instanceof Tier3LoadBalancingContext && ref != null ) {
            AttributeBinding Binding = null;

            // A Reference carries the binding as the content of its first address; otherwise ref
            // must already be an AttributeBinding.
            if(ref instanceof Reference) {
                Binding = (AttributeBinding) ((Reference)ref).get(0).getContent();

            }

            else {
                Binding = (AttributeBinding) ref;
            }

            return new AttributeStoreContext(Binding, env, (SimplePartialCompositeContext)rootContext, name.toString());

        }

        else {
            // Null for every other argument combination.
            return null;
        }

    }

}
