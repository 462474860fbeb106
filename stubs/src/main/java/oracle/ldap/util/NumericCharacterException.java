// Stand-in for the Oracle LDAP utility library (oracle.ldap.util), which no registry serves: only what 008_sun calls, done over the JDK LDAP provider against the server the caller is connected to.
package oracle.ldap.util;

/** The new password has fewer digits than the policy asks for. */
public class NumericCharacterException extends UtilException {

    private static final long serialVersionUID = 1L;

    public NumericCharacterException(String message) {
        super(message);
    }
}
