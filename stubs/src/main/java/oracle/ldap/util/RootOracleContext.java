// Stand-in for the Oracle LDAP utility library (oracle.ldap.util), which no registry serves: only what 008_sun calls, done over the JDK LDAP provider against the server the caller is connected to.
package oracle.ldap.util;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/** The root of the directory that a connection reaches; it names the subscribers (the naming contexts). */
public class RootOracleContext {

    public RootOracleContext(DirContext ctx) {
    }

    /**
     * Returns the subscriber named by id, or for Util.IDTYPE_DEFAULT the server's default naming context as the
     * root DSE gives it (defaultNamingContext, else the first of namingContexts).
     */
    public Subscriber getSubscriber(DirContext ctx, int idType, String id, String[] attrs) throws UtilException {
        if (idType == Util.IDTYPE_DN) {
            return new Subscriber(id);
        }
        if (idType != Util.IDTYPE_DEFAULT) {
            throw new UtilException("Unsupported subscriber id type " + idType);
        }
        try {
            Attributes root = ctx.getAttributes("", new String[] { "defaultNamingContext", "namingContexts" });
            Attribute names = root.get("defaultNamingContext");
            if (names == null) {
                names = root.get("namingContexts");
            }
            if (names == null || names.size() == 0) {
                throw new UtilException("The directory names no naming context");
            }
            return new Subscriber(names.get().toString());
        } catch (NamingException e) {
            throw new UtilException(e);
        }
    }
}
