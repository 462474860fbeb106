/*
 * LDAP connection that binds with a DN and password, or anonymously when no credential is
 * configured. createEnvironment adds the principal and password to the superclass environment.
 * createConnectionContext then opens the InitialLdapContext directly, with no separate login step.
 */
package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

public class SimpleBindConnection extends JNDIContextConnection
{
    public static final String AUTH_SIMPLE = "simple";

    public SimpleBindConnection(DirectoryControls controls, String uri) {
        super(controls, uri);
        protocol = "ldap";
        authMode = AUTH_SIMPLE;
    }

    protected Hashtable<String, Object> createEnvironment(DirectoryControls controls)
        throws NamingException
    {
        Hashtable<String, Object> env = super.createEnvironment(controls);

        // Optional: when absent, no principal is set and the anonymous branch below applies.
        Credential authCred =
            (Credential) this.controls.getValue("service.AUTHENTICATION_CREDENTIALS", 0);
        if (authCred != null)
        {
            String user = authCred.getDistinguishedName();
            // A credential without a DN is rejected instead of falling back to an anonymous bind.
            if (user == null)
            {
                DirectoryResponse res =
                    new DirectoryResponse(Codes.NULL_CREDS, this.controls);
                ControlConfigException cce =
                    new ControlConfigException("User DN required for simple bind", null,
                        this.controls.get("service.AUTHENTICATION_CREDENTIALS"));
                cce.setDirectoryResponse(res);
                throw cce;
            }
            env.put(Context.SECURITY_PRINCIPAL, user);
            // The password is put as returned; null or empty values are not checked here.
            env.put(Context.SECURITY_CREDENTIALS, authCred.getPassword());
        }

        // Authentication is set to none only while authMode is still simple and no principal made
        // it into the environment.
        if (authMode != null &&
            authMode.equals(AUTH_SIMPLE) &&
            !env.containsKey(Context.SECURITY_PRINCIPAL))
        { 
            Logger.FINEST.log(this, "Anon connection to {0}://{1}", new Object[] {protocol, serverUri});
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        return env;
    }

    protected DirectoryResponse createConnectionContext(DirectoryControls controls)
        throws NamingException
    {
        Logger.FINEST.log(this, "Connecting to {0}", serverUri);
        ctx = new InitialLdapContext(environment, connControls);
        // The response carries the per-call controls merged with the connection's controls.
        return new DirectoryResponse(this.controls.merge(controls));
    }
}
