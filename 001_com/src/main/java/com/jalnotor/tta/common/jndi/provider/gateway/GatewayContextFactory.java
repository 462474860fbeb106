/*
 * Creates the root GatewayContext when called with only an environment.
 */
package com.jalnotor.tta.common.jndi.provider.gateway;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

public class GatewayContextFactory extends BaseContextFactory
{
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
            throws Exception {

        if (obj == null && name == null && nameCtx == null &&
                environment != null) {

            return new GatewayContext(environment);
        }

        // Any other call returns obj unchanged rather than null, so the object passes through as
        // it is.
        return obj;
    }
}
