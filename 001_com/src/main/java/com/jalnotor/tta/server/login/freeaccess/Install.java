/*
 * Command-line installer for FreeAccessLoginAuthority: main builds it with that class and a null
 * entry as its default beans, then calls start. install looks up the authority's properties bean,
 * rebinds it under the same name, and places it after AnonUserLoginAuthority. Any naming failure
 * is rethrown unchanged.
 */
package com.jalnotor.tta.server.login.freeaccess;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

public class Install extends com.jalnotor.tta.server.config.Install {
    static final String LA_CLASSNAME = "com.jalnotor.tta.server.login.freeaccess.FreeAccessLoginAuthority";

    public static void main(String[] argv) {
        (new Install(argv)).start();
    }

    public Install(String[] args) {
        super(args, new String[] { LA_CLASSNAME, null });
    }

    public void install(Context ctx, Name instance) throws Exception {
        String beanName = ".../_service/sco/tta/config/beans/" + LA_CLASSNAME + ".properties";
        FreeAccessLoginAuthority la = (FreeAccessLoginAuthority)ctx.lookup(beanName);
        try {
            ctx.rebind(beanName, la);
            insertBeanAfter(ctx, beanName, "AnonUserLoginAuthority");
        } catch (NamingException ne) {
            throw ne;
        }
    }
}
