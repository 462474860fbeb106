// Stand-in for the Oracle LDAP utility library (oracle.ldap.util), which no registry serves: only what 008_sun calls, done over the JDK LDAP provider against the server the caller is connected to.
package oracle.ldap.util;

/** How an entry is named to RootOracleContext.getSubscriber and Subscriber.getUser. */
public class Util {

    /** The default entry: for a subscriber, the server's default naming context. */
    public static final int IDTYPE_DEFAULT = 0;

    /** The id is the entry's distinguished name. */
    public static final int IDTYPE_DN = 1;
}
