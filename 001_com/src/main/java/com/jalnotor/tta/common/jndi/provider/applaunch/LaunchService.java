/*
 * A launchable service holds only its name, as text and as the scottasessionappname attribute.
 * With no attribute set, getHosts and both put methods return null.
 */
package com.jalnotor.tta.common.jndi.provider.applaunch;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;

/**
 *
 * Represents a Launchable Service.
 *
 */
public class LaunchService extends AbstractLaunchObject
{

    /** Constructor */
    public LaunchService(String ServiceName)
            throws NamingException {
        nameStr    = ServiceName;
        nameAttr   = new BasicAttribute("scottasessionappname", nameStr);
        theAttribs = null;      // allowed to be null
    }
}
