// Stand-in for the Oracle LDAP utility library (oracle.ldap.util), which no registry serves: only what 008_sun calls, done over the JDK LDAP provider against the server the caller is connected to.
package oracle.ldap.util;

import javax.naming.NamingException;

/** The directory refused the user's credentials. */
public class AuthFailureException extends UtilException {

    private static final long serialVersionUID = 1L;

    public AuthFailureException(String message) {
        super(message);
    }

    public AuthFailureException(NamingException cause) {
        super(cause);
    }
}
