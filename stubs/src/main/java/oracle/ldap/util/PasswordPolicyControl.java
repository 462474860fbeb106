// Stand-in for the Oracle LDAP utility library (oracle.ldap.util), which no registry serves: only what 008_sun calls, done over the JDK LDAP provider against the server the caller is connected to.
package oracle.ldap.util;

import javax.naming.ldap.Control;

/**
 * The password policy request control, sent with a bind to ask for the policy's response controls. It carries the
 * OID of the LDAP password policy draft, which generic servers (OpenLDAP's ppolicy overlay) answer; it is not
 * critical, so a server without password policy ignores it.
 */
public class PasswordPolicyControl implements Control {

    private static final long serialVersionUID = 1L;

    public static final String OID = "1.3.6.1.4.1.42.2.27.8.5.1";

    public String getID() {
        return OID;
    }

    public boolean isCritical() {
        return false;
    }

    public byte[] getEncodedValue() {
        return null;
    }
}
