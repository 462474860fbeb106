/*
 * Kerberos GSSAPI connection over LDAPS that logs in and binds like KerberizedConnection, with the
 * protocol set to ldaps.
 */
package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryServiceException;

import java.util.Hashtable;

import javax.naming.NamingException;

public class KerberizedSSLConnection extends KerberizedConnection
{
    public KerberizedSSLConnection(DirectoryControls controls, String uri)
        throws DirectoryServiceException
    {
        super(controls, uri);
        protocol = "ldaps";
    }

    protected Hashtable<String, Object> createEnvironment(DirectoryControls controls)
        throws NamingException
    {
        // The parent's credential checks and KRB_SECURITY_LEVEL handling run first, and the put
        // below replaces any QOP they set.
        Hashtable<String, Object> env = super.createEnvironment(controls);
        // Force the SASL QOP since we have the connection already encrypted
        env.put(SASL_QOP, "auth");
        return env;
    }

}
