// Stand-in for the Oracle LDAP utility library (oracle.ldap.util), which no registry serves: only what 008_sun calls, done over the JDK LDAP provider against the server the caller is connected to.
package oracle.ldap.util;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

/** A user entry of a subscriber. */
public class User {

    /** The credentials are the user's password. */
    public static final int CREDTYPE_PASSWD = 1;

    private final String dn;

    User(String dn) {
        this.dn = dn;
    }

    /**
     * Binds ctx (an LdapContext) as this user with the password, sending the password policy request control, so
     * that the server's policy responses are afterwards in ctx.getResponseControls().
     * @throws AuthFailureException if the directory refuses the password
     */
    public void authenticateUser(DirContext ctx, int credType, Object credentials) throws UtilException {
        if (credType != CREDTYPE_PASSWD) {
            throw new UtilException("Unsupported credential type " + credType);
        }
        String password = credentials == null ? "" : credentials.toString();
        // A simple bind with an empty password is an anonymous bind, which servers accept.
        if (password.isEmpty()) {
            throw new AuthFailureException("Empty password for " + dn);
        }
        try {
            LdapContext lc = (LdapContext) ctx;
            lc.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
            lc.addToEnvironment(Context.SECURITY_PRINCIPAL, dn);
            lc.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
            lc.reconnect(new Control[] { new PasswordPolicyControl() });
        } catch (AuthenticationException e) {
            throw new AuthFailureException(e);
        } catch (NamingException e) {
            throw new UtilException(e);
        }
    }
}
