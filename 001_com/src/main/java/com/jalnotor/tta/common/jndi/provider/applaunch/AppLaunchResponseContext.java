/*
 * Response context for an application session. It adds the session's width and height, as strings,
 * to the shared launch attributes and reports the protocol name applaunch.
 */
package com.jalnotor.tta.common.jndi.provider.applaunch;

import com.jalnotor.tta.server.sessions.ApplicationSessionObject;

import java.util.Hashtable;

import javax.naming.NamingException;

class AppLaunchResponseContext extends LaunchResponseContext
{
    public AppLaunchResponseContext(Hashtable environment, 
                                    ApplicationSessionObject appSession) {
        super(environment, appSession);
        // add the Application-specific option(s)
        attributes.put("scottasessionwidth", appSession.getWidth().toString());
        attributes.put("scottasessionheight", appSession.getHeight().toString());
    }

    public AppLaunchResponseContext(AppLaunchResponseContext source)
        throws NamingException
    {
        super(source);
    }
    
    protected String getPropertyProtocolName() {
        return("applaunch");    // all lower-case
    }

}
