/*
 * Builds objects for status contexts: either a fresh root StatusContext from an environment alone,
 * or the value held in an AttributeBinding found in a StatusContext.
 */
package com.jalnotor.tta.common.jndi.provider.status;

import com.jalnotor.jndi.provider.store.StoreContextFactory;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

public class StatusContextFactory extends StoreContextFactory {

    /**
     * @see javax.naming.spi.ObjectFactory#getObjectInstance(java.lang.Object,
     *      javax.naming.Name,
     *      javax.naming.Context, java.util.Hashtable)
     */
    public Object getObjectInstance(Object ref, Name name, Context ctx, Hashtable env) throws Exception {

        // A new context is created only when env is the sole argument, using the model getModel
        // derives from env. References from other context types, or references that are not
        // AttributeBindings, give null.
        if (env != null && ref == null && ctx == null && name == null) {
            return new StatusContext(env, null, null, getModel(env));
        } else if (!(ctx instanceof StatusContext))
            return null;
        else if (!(ref instanceof AttributeBinding))
            return null;
        AttributeBinding bindx = (AttributeBinding) ref;

        Object obj = bindx.getObject();
        // A binding with no object falls back to the store factory.
        if (obj != null)
            return obj;
        else
            return super.getObjectInstance(ref, name, ctx, env);
    }
}
