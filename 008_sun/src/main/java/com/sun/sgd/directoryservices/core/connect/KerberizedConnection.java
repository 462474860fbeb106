/*
 * Opens LDAP connections that authenticate through Kerberos with the SASL GSSAPI mechanism, using
 * a JAAS LoginContext built from KrbConnectConfig and fed by a callback handler that reads the
 * connection's credential. createEnvironment sets the credential field from the controls, rejects
 * a missing credential or null password, and may add a SASL quality of protection.
 * createConnectionContext must come after it, because it throws when no credential is stored.
 * Depending on KRB_AUTH_ONLY, it either only performs the Kerberos login, or logs in and creates
 * the InitialLdapContext inside Subject.doAs so the bind uses the subject's tickets. The login
 * context is kept between calls and logged out on disconnect.
 */
package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.control.MissingControlException;
import com.sun.directoryservices.service.ConnectionException;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.util.Logger;

import java.io.IOException;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.spi.InitialContextFactory;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class KerberizedConnection extends JNDIContextConnection
{
    /**
     * SASL mechanism name that the constructor assigns to authMode.
     */
    public static final String AUTH_GSSAPI = "GSSAPI";
    /**
     * JNDI environment key for the SASL quality of protection; createEnvironment copies the
     * KRB_SECURITY_LEVEL control into it.
     */
    public static final String SASL_QOP = "javax.security.sasl.qop";

    public static final String KRB_SECURITY_LEVEL = "service.KRB_SECURITY_LEVEL";
    /**
     * When this control is set, createConnectionContext only performs the Kerberos login and
     * returns without creating an LDAP context.
     */
    public static final String KRB_AUTH_ONLY = "service.KRB_AUTH_ONLY";
    /**
     * Attribute ID under which login() attaches the logged-in subject's principals to the
     * credential.
     */
    public static final String PRINCIPALS_ATTRIBUTE = "conn.krb.principals";

    /**
     * Set by createEnvironment from the connection controls; read later by the callback handler
     * during login and by log messages.
     */
    private Credential credential = null;
    /**
     * Non-null only after a successful login(); doAs reuses its subject, auth-only mode refuses to
     * log in again while it is set, and disconnect clears it.
     */
    private LoginContext loginContext = null;

    /**
     * JAAS configuration passed to every LoginContext; it also supplies the application name that
     * selects the login options.
     */
    protected KrbConnectConfig config;

    public KerberizedConnection(DirectoryControls controls, String uri)
        throws DirectoryServiceException
    {
        super(controls, uri);
        protocol = "ldap";
        authMode = AUTH_GSSAPI;

        config = new KrbConnectConfig(this.controls);
    }

    /**
     * A logout failure is only logged, so loginContext is still cleared and the superclass
     * disconnect still runs; the next connect performs a fresh login.
     */
    public DirectoryResponse disconnect() throws Exception
    {
        try {
            if (loginContext != null) {
                loginContext.logout();
            }
        } catch (LoginException le) {
            Logger.FINE.log(this, "Failed to logout {0} : {1}", new Object[] {credential, le});
        }

        loginContext = null;
        return super.disconnect();
    }

    protected DirectoryResponse createConnectionContext(DirectoryControls controls)
        throws NamingException
    {
        // A null credential means createEnvironment has not stored one, so this is reported as
        // missing credentials rather than attempting a login.
        if (credential == null)
        {
            DirectoryResponse res =
                new DirectoryResponse(Codes.MISSING_CREDS,
                                      controls);
            MissingControlException mce =
                new MissingControlException("Missing credentials",
                    "service.AUTHENTICATION_CREDENTIALS");
            mce.setDirectoryResponse(res);
            throw mce;
        }

        /* If the domain was not supplied, ask the UserManager to
         * prepare the credential.
         */
        if (credential.getDomain() == null)
        {
            // Only the first value of the control is read; an object that is not a UserManager is
            // ignored, leaving the domain null so the login name is the bare user.
            Object obj = 
                this.controls.getValue("core.auth.USER_MANAGER", 0);
            if (obj == null)
            {
                DirectoryResponse res =
                    new DirectoryResponse(Codes.KRB_CONN_FAILED, controls);
                throw new ConnectionException("No UserManager available in controls", res);
            }

            if (obj instanceof UserManager)
            {
                ((UserManager) obj).prepareCredential(credential, controls);
            }
        }

        // The per-call controls are merged with the connection's controls; the merged set decides
        // the mode and is returned in the success response.
        DirectoryControls overrides = this.controls.merge(controls);
        // check whether we are using krb to log into the server, or to get a TGT
        if (overrides.isSet(KRB_AUTH_ONLY))
        {
            // A stored login context means this connection already holds a login, so a second one
            // is refused instead of replacing it.
            if (loginContext != null) {
                throw new ConnectionException("Cannot authenticate on a connected connection");
            }

            try {
                // In auth-only mode no LDAP context is created and ctx is left unchanged.
                login();
            } catch (LoginException le)
            {
                AuthenticationException ae = handleLoginException(le);
                Logger.throwing(this, "Kerberos authentication of {0} failed : {1}", new Object[] {credential, ae});
                throw ae;
            }

            return new DirectoryResponse(overrides);
        }
        else
        {
            // The context is created inside doAs so that the GSSAPI bind runs with the Kerberos
            // credentials of the logged-in subject.
            AuthenticatedContextAction action =
                new AuthenticatedContextAction(getContextFactory(), environment);

            Logger.FINEST.log(this, "Connecting to {0}", serverUri);
            // doAs returns either the action's result or a LoginException, and the action returns
            // any failure instead of throwing it, so the branches below sort the outcome by type.
            Object connectResult = doAs(action, overrides);
            if (connectResult instanceof LdapContext)
            {
                ctx = (LdapContext) connectResult;
                return new DirectoryResponse(overrides);
            }
            else if (connectResult instanceof LoginException)
            {
                AuthenticationException ae = handleLoginException((LoginException) connectResult);
                Logger.throwing(this, "Kerberos authentication of {0} failed : {1}", new Object[] {credential, ae});
                throw ae;
            }
            else if (connectResult instanceof Throwable)
            {
                DirectoryResponse res =
                    new DirectoryResponse(Codes.KRB_CONN_FAILED, controls);

                // Any other failure while creating the context is wrapped as a connection failure,
                // with the original kept as the cause.
                Throwable t = (Throwable) connectResult;
                Logger.FINE.log(this, "Connect using Kerberos failed as {0} to {1}", new Object[] {credential, serverUri});
                throw new ConnectionException("Connect using Kerberos failed", t, res);
            }
            else
            {
                DirectoryResponse res =
                    new DirectoryResponse(Codes.KRB_INVALID_ACTION, controls);
                Logger.FINE.log(this, "Connect error: action result invalid type : {0}",
                                connectResult.getClass().getName());
                throw new ConnectionException("Invalid connect result : " + connectResult.toString(), res);
            }
        }
    }

    /**
     * Opens the LDAP context from the given environment and the outer connection's connControls;
     * any Throwable, Errors included, becomes the return value so that the caller can classify it.
     */
    protected class AuthenticatedContextAction implements PrivilegedAction
    {
        protected InitialContextFactory factory;
        protected Hashtable env;

        AuthenticatedContextAction(InitialContextFactory factory,
                                   Hashtable env)
        {
            this.factory = factory;
            this.env = env;
        }

        public Object run()
        {
            Object result = null;
            try
            {
                result = new InitialLdapContext(env, connControls);
            }
            catch (Throwable t)
            {
                Logger.throwing(this, "Failed to create Kerberos authenticated connection : {0}", new Object[] {t});
                result = t;
            }
            return result;
        }
    }

    /** Logs in if needed and runs the action as the authenticated subject.
      * A login failure is returned rather than thrown.
      */
    public Object doAs(PrivilegedAction action, DirectoryControls controls)
        throws NamingException
    {
        try {
            // The login happens lazily on the first use, and later calls reuse the same subject.
            if (loginContext == null)
            {
                Logger.FINEST.log(this, "Authenticating {0}", credential);
                login();
            }

            return Subject.doAs(loginContext.getSubject(), action);
        } catch (LoginException le)
        {
            Logger.FINE.log(this, "Failed doAs login", le);
            return le;
        }
    }

    /**
     * Creates a new LoginContext with an empty Subject under the configured application name.
     * loginContext is assigned only after lc.login() succeeds, so a failed login leaves it null
     * and the next doAs tries again. The subject's principals are then gathered into one
     * multi-valued attribute on the credential.
     */
    private void login() throws NamingException, LoginException
    {
        LoginContext lc =
            new LoginContext(getAppName(config),
                             new Subject(),
                             new CredentialCallbackHandler(),
                             config);

        lc.login();
        loginContext = lc;

        Attribute principals = new BasicAttribute(PRINCIPALS_ATTRIBUTE);
        for (Principal princ : loginContext.getSubject().getPrincipals())
        {
            Logger.FINEST.log(this, "Adding kerberos principal {0} for {1}",
                new Object[] {princ.getName(), credential});
            principals.add(princ);
        }
        credential.addSystemAttribute(principals);

        Logger.FINEST.log(this, "Completed kerberos login for : " + credential);
    }

    /**
     * Wraps the LoginException as an AuthenticationException that carries CONN_AUTH_FAILED and the
     * credential, logs it and returns it; callers do the throwing.
     */
    private AuthenticationException handleLoginException(LoginException le)
        throws DirectoryServiceException
    {
        AuthenticationException ae =
            new AuthenticationException("Kerberos authentication failed", le,
                new DirectoryResponse(Codes.CONN_AUTH_FAILED, controls),
                credential);

        Logger.throwing(this, "Kerberos authentication of {0} failed : {1}", new Object[] {credential, ae});

        return ae;
    }

    /**
     * Reads APP_NAME from the Kerberos configuration; KrbConnectConfig uses this name to pick the
     * option controls for the login module.
     */
    protected String getAppName(KrbConnectConfig config)
       throws DirectoryServiceException
    {
        return config.getConfigValue(KrbConnectConfig.APP_NAME);
    }

    protected Hashtable<String, Object> createEnvironment(DirectoryControls controls)
        throws NamingException
    {
        Hashtable<String, Object> env = super.createEnvironment(controls);

        // Side effect: stores the credential for the later login; only the first value of the
        // control is used.
        credential = (Credential) this.controls.getValue("service.AUTHENTICATION_CREDENTIALS", 0);
        if (credential == null)
        {
            DirectoryResponse res =
                new DirectoryResponse(Codes.NULL_CREDS, controls);
            ControlConfigException cce =
                new ControlConfigException("Credentials required for Kerberos connection", null,
                    this.controls.get("service.AUTHENTICATION_CREDENTIALS"));
            cce.setDirectoryResponse(res);
            throw cce;
        }
        // A null password is rejected before any login attempt; a non-null but empty one is not
        // checked here.
        if (credential.getPassword() == null)
        {
            AuthenticationException ae =
                new AuthenticationException("Auth with empty password is not allowed", null,
                                            new DirectoryResponse(Codes.EMPTY_PWD_NOT_ALLOWED, controls),
                                            credential);
            Logger.throwing(this, "Auth of user {0} with empty password is not allowed : {1}", new Object[] {credential, ae});
            throw ae;
        }

        // The key is tested and its value is read on this connection's controls.
        if (this.controls.contains(KRB_SECURITY_LEVEL))
        {
            // The key can be present without a string value, and then no QOP is put into the
            // environment.
            String saslQOP = this.controls.getStringValue(KRB_SECURITY_LEVEL, 0);
            Logger.FINEST.log(this, "Using {0} kerberos security", saslQOP);
            if (saslQOP != null) {
                env.put(SASL_QOP, saslQOP);
            }
        }

        return env;
    }

    /**
     * Inner class, so it reads the outer credential field at the moment the login module calls
     * back.
     */
    protected class CredentialCallbackHandler implements CallbackHandler
    {
        // Supplies the credential's user name and password to the login module.
        public void handle(Callback[] callbacks)
            throws UnsupportedCallbackException, IOException
        {
            // Callbacks are handled in order; any other callback type, or a text message of an
            // unknown type, throws UnsupportedCallbackException and fails the login.
            for (Callback callback : callbacks)
            {
                if (callback instanceof TextOutputCallback)
                {
                    TextOutputCallback toc = (TextOutputCallback) callback;
                    switch (toc.getMessageType())
                    {
                    // Information messages are logged at FINEST, errors and warnings at FINE.
                    case TextOutputCallback.INFORMATION:
                        Logger.FINEST.log(this, toc.getMessage());
                        break;
                    case TextOutputCallback.ERROR:
                    case TextOutputCallback.WARNING:
                        Logger.FINE.log(this, toc.getMessage());
                        break;
                    default:
                        throw new UnsupportedCallbackException(callback);
                    }
                }
                else if (callback instanceof NameCallback)
                {
                    NameCallback nc = (NameCallback) callback;
                    try
                    {
                        String realm = credential.getDomain();
                        if (realm == null) {
                            nc.setName(credential.getUser());
                        } else {
                            nc.setName(credential.getUser() + "@"
                                + realm.toUpperCase());
                        }
                    }
                    catch (NamingException ne)
                    {
                        // The credential's checked exceptions are wrapped in IOException because
                        // handle may throw only that or UnsupportedCallbackException.
                        throw new IOException("NameCallback error", ne);
                    }
                }
                else if (callback instanceof PasswordCallback)
                {
                    PasswordCallback pc = (PasswordCallback) callback;
                    try
                    {
                        pc.setPassword(credential.getPassword());
                    }
                    catch (DirectoryServiceException dse)
                    {
                        throw new IOException("PasswordCallback error", dse);
                    }
                }
                else {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        }
    }
}
