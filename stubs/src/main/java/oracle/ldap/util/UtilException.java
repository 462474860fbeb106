// Stand-in for the Oracle LDAP utility library (oracle.ldap.util), which no registry serves: only what 008_sun calls, done over the JDK LDAP provider against the server the caller is connected to.
package oracle.ldap.util;

import javax.naming.NamingException;

/** A failure of a utility operation, possibly caused by a NamingException from the directory. */
public class UtilException extends Exception {

    private static final long serialVersionUID = 1L;

    public UtilException(String message) {
        super(message);
    }

    public UtilException(NamingException cause) {
        super(cause.toString(), cause);
    }

    public boolean isNamingException() {
        return getCause() instanceof NamingException;
    }

    public NamingException returnNamingException() {
        return isNamingException() ? (NamingException) getCause() : null;
    }
}
