/*
 * Command-line installer for LdapLoginAuthority: the constructor passes that class plus a null
 * entry to the base installer as its default beans. install fetches the authority's properties
 * bean, rebinds it under the same name, and inserts it after MappedUserLoginAuthority. Any naming
 * failure is rethrown as it is.
 */
package com.jalnotor.tta.server.login.ldap;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

public class Install extends com.jalnotor.tta.server.config.Install {
    static final String authorityclassname = "com.jalnotor.tta.server.login.ldap.LdapLoginAuthority";
    static final String authctltfn = ".../_service/sco/tta/config/beans/" + "com.jalnotor.tta.server.glue.LoginAsadOp" + ".properties";
    static final String[] defaultbeans = { authorityclassname, null };

    public static void main(String[] argv) {
        (new Install(argv)).start();
    }

    public Install(String[] argv) {
        super(argv, defaultbeans);
    }

    public void install(Context ctx, Name instance) throws Exception {
        String beanName = ".../_service/sco/tta/config/beans/" + authorityclassname + ".properties";
        // The cast throws ClassCastException if that name is bound to another type, and nothing is
        // rebound in that case.
        LdapLoginAuthority la = (LdapLoginAuthority)ctx.lookup(beanName);
        try {
            ctx.rebind(beanName, la);
            insertBeanAfter(ctx, beanName, "MappedUserLoginAuthority");
        } catch (NamingException ne) {
            throw ne;
        }
    }
}
