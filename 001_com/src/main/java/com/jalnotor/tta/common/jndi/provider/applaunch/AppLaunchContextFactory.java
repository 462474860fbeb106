/*
 * Builds JNDI contexts for launch lookups. Given only an environment, it returns a fresh root
 * AppLaunchContext. When an application or service session object is bound under a FlatName inside
 * an AppLaunchContext, it wraps that session in the matching response context. Any other
 * combination of arguments gets null.
 */
package com.jalnotor.tta.common.jndi.provider.applaunch;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.server.sessions.ApplicationSessionObject;
import com.jalnotor.tta.server.sessions.ServiceSessionObject;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 *
 * Object Factory for launch-type objects
 *
 */
public class AppLaunchContextFactory extends BaseContextFactory
{

    public AppLaunchContextFactory() {
    }

    public Object getObjectInstance(Object bind, Name name, Context nameCtx,
            Hashtable environment) throws Exception {
        Context responseContext = null;

        // The root case needs bind, name and nameCtx all null and an environment present; a
        // non-null bind here falls through to the session checks below.
        if (bind == null && name == null && nameCtx == null && environment != null) {
            responseContext = new AppLaunchContext(environment, null, null);
        } else if (bind != null && bind instanceof ApplicationSessionObject && nameCtx != null && nameCtx instanceof AppLaunchContext && name != null && name instanceof FlatName) {
            responseContext = new AppLaunchResponseContext(environment, (ApplicationSessionObject) bind);
        } else if (bind != null && bind instanceof ServiceSessionObject && nameCtx != null && nameCtx instanceof AppLaunchContext && name != null && name instanceof FlatName) {
            responseContext = new ServiceLaunchResponseContext(environment, (ServiceSessionObject) bind);
        }
        // unsupported requests yield null
        return responseContext;
    }

}
