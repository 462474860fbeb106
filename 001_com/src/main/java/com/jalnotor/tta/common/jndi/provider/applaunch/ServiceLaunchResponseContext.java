/*
 * Response context for a service session. It adds nothing to the shared launch attributes and
 * differs only in reporting the protocol name servicelaunch.
 */
package com.jalnotor.tta.common.jndi.provider.applaunch;

import com.jalnotor.tta.server.sessions.ServiceSessionObject;

import java.util.Hashtable;

import javax.naming.NamingException;

class ServiceLaunchResponseContext extends LaunchResponseContext
{
    public ServiceLaunchResponseContext(Hashtable environment,
                                        ServiceSessionObject serviceSession)
    {
        super(environment, serviceSession);
    }

    /**
     * The parent constructor clones the source's attribute set for the new context.
     */
    public ServiceLaunchResponseContext(ServiceLaunchResponseContext source)
            throws NamingException {
        super(source);
    }

    protected String getPropertyProtocolName()
    {
        return("servicelaunch"); // all lower-case
    }
}
