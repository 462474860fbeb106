// Stand-in for the Oracle LDAP BER utilities (oracle.ldap.util.ber), which no registry serves: only what 008_sun calls.
package oracle.ldap.util.ber;

/** The bytes are not the BER element that was asked for. */
public class DecodeException extends Exception {

    private static final long serialVersionUID = 1L;

    public DecodeException(String message) {
        super(message);
    }
}
