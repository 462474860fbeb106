// Stand-in for the Oracle LDAP utility library (oracle.ldap.util), which no registry serves: only what 008_sun calls, done over the JDK LDAP provider against the server the caller is connected to.
package oracle.ldap.util;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

/**
 * The password policy that governs a user: the entry named by the user's pwdPolicySubentry attribute (the LDAP
 * password policy schema), of which the minimum length (pwdMinLength) is checked here.
 */
public class PasswordPolicy {

    private final String dn;
    private final int minLength;

    PasswordPolicy(String dn, int minLength) {
        this.dn = dn;
        this.minLength = minLength;
    }

    /** @throws NamingException if the user or the policy cannot be read, or the user has no policy */
    public static PasswordPolicy getPasswordPolicy(DirContext ctx, String userDN) throws NamingException, UtilException {
        Attribute subentry = ctx.getAttributes(userDN, new String[] { "pwdPolicySubentry" }).get("pwdPolicySubentry");
        if (subentry == null || subentry.size() == 0) {
            throw new NameNotFoundException("No password policy for " + userDN);
        }
        String policyDN = subentry.get().toString();
        Attribute min = ctx.getAttributes(policyDN, new String[] { "pwdMinLength" }).get("pwdMinLength");
        try {
            return new PasswordPolicy(policyDN, min == null ? 0 : Integer.parseInt(min.get().toString().trim()));
        } catch (NumberFormatException e) {
            throw new UtilException("Bad pwdMinLength in " + policyDN + ": " + min.get());
        }
    }

    /** @throws UtilException the subclass naming the first rule that the password breaks */
    public void validatePassword(String password) throws UtilException {
        if (password == null || password.isEmpty()) {
            throw new PasswordNullException("The password is empty");
        }
        if (password.length() < minLength) {
            throw new MinimumLengthException("The password is shorter than " + minLength + " characters (policy " + dn + ")");
        }
    }
}
