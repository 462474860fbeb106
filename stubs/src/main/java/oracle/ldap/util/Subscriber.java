// Stand-in for the Oracle LDAP utility library (oracle.ldap.util), which no registry serves: only what 008_sun calls, done over the JDK LDAP provider against the server the caller is connected to.
package oracle.ldap.util;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapName;

/** A subscriber: the subtree of the directory under one naming context, holding its users. */
public class Subscriber {

    private final String dn;

    Subscriber(String dn) {
        this.dn = dn;
    }

    /** Returns the user of this subscriber named by id (Util.IDTYPE_DN), after checking the entry exists. */
    public User getUser(DirContext ctx, int idType, String id, String[] attrs) throws UtilException {
        if (idType != Util.IDTYPE_DN) {
            throw new UtilException("Unsupported user id type " + idType);
        }
        try {
            if (!new LdapName(id).startsWith(new LdapName(dn))) {
                throw new UtilException(id + " is not a user of subscriber " + dn);
            }
            ctx.getAttributes(id, attrs == null ? new String[] { "objectClass" } : attrs);
            return new User(id);
        } catch (NamingException e) {
            throw new UtilException(e);
        }
    }
}
