/*
 * Reaches Oracle LDAP utility objects through a GenericDirectoryService. The root Oracle context
 * and default subscriber are resolved from one service context, which is then closed. Later user
 * and password-policy lookups each take a fresh context from the service connector and close it
 * afterwards. Initialisation is tried in the constructor and retried by getSubscriber while no
 * subscriber is held.
 */
package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.service.ServiceNotConnectedException;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import oracle.ldap.util.PasswordPolicy;
import oracle.ldap.util.RootOracleContext;
import oracle.ldap.util.Subscriber;
import oracle.ldap.util.User;
import oracle.ldap.util.Util;
import oracle.ldap.util.UtilException;

public class OracleLDAPClient
{
    /**
     * Source of the connection state and of every LdapContext this class uses.
     */
    private GenericDirectoryService service;

    // Oracle root context and subscriber, initialised from the service connection
    private RootOracleContext roc = null;
    private Subscriber sub = null;

    public OracleLDAPClient(GenericDirectoryService service)
        throws NamingException
    {
        this.service = service;

        if (!initOracleContext()) {
            Logger.FINE.log(OracleLDAPClient.class,
                            "Oracle context not initialised");
        }
    }

    /**
     * Returns true only when roc and sub were both set; any context it obtains is closed once the
     * attempt ends, whether it succeeded or not.
     */
    private boolean initOracleContext() throws NamingException
    {
        LdapContext context = getContext();
        if (context == null) {
            Logger.FINE.log(OracleLDAPClient.class,
                "Cannot initialize OLDAPC connection on unconnected service");
            return false;
        }

        // A UtilException is logged and the method returns false.
        try
        {
            this.roc = new RootOracleContext(context);
            this.sub = roc.getSubscriber(context, Util.IDTYPE_DEFAULT, null, null);
        } catch (UtilException ue)
        {
            Logger.FINE.log(OracleLDAPClient.class,
                "Failed to initialize OLDAPC connection: {0}", ue);
            return false;
        } finally
        {
            try {
                context.close();
            } catch (NamingException ne) {
                Logger.FINE.log(this, "Failed to close context after init", ne);
            }
        }
        return true;
    }

    /**
     * Returns null instead of throwing when the service is not connected.
     */
    public final LdapContext getContext() throws NamingException
    {
        if (!service.isConnected()) {
            Logger.FINE.log(OracleLDAPClient.class,
                "Cannot initialize OLDAPC connection on unconnected service");
            return null;
        }

        return service.getConnector().getContext();
    }

    public Subscriber getSubscriber() throws NamingException
    {
        // A retry only happens while sub is null, and it throws when the service is not
        // connected or initialisation fails.
        if (this.sub == null && !initOracleContext()) {
            throw
                new ServiceNotConnectedException("Oracle context not initialised",
                    null);
        }

        return this.sub;
    }

    public User getUser(String userDN)
        throws NamingException, UtilException
    {
        // The subscriber is fetched first, so a missing one fails before any context is opened.
        Subscriber subscriber = getSubscriber();
        LdapContext context = getContext();
        try {
            return subscriber.getUser(context, Util.IDTYPE_DN, userDN, null);
        } finally {
            closeContext(context);
        }
    }

    public PasswordPolicy getPasswordPolicy(String userDN)
        throws NamingException, UtilException
    {
        LdapContext context = getContext();
        try {
            return PasswordPolicy.getPasswordPolicy(context, userDN);
        } finally {
            closeContext(context);
        }
    }

    /**
     * Accepts null; close failures are logged and swallowed so they do not replace the lookup's
     * result or exception.
     */
    private void closeContext(LdapContext context)
    {
        if (context == null) {
            return;
        }
        try {
            context.close();
        } catch (NamingException ne) {
            Logger.FINE.log(this, "Failed to close context", ne);
        }
    }
}
