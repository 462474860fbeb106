/*
 * Installer, started through main, that wires the third-party login authority bean into the
 * server's bean configuration through a JNDI context. install looks up the search-ENS and LDAP
 * authority beans, points the ENS one at the simple password beans, appends sAMAccountName to the
 * LDAP one's search attributes, and binds each under a new name. It then sets the third-party
 * authority to reference those names, rebinds it, and passes it with WebLoginAuthority to the
 * inherited insertBeanAfter. The new names are bound before the authority that references them is
 * rebound.
 */
package com.jalnotor.tta.server.login.thirdparty;

import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.tta.server.login.ens.SearchENSLoginAuthority;
import com.jalnotor.tta.server.login.ldap.LdapLoginAuthority;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

public class Install extends com.jalnotor.tta.server.config.Install {
    static final String searchensname = "thirdpartyensloginauthority";
    static final String ldapname = "thirdpartyldaploginauthority";
    static final String authorityclassname = "com.jalnotor.tta.server.login.thirdparty.ThirdPartyLoginAuthority";
    static final String enslaclassname = "com.jalnotor.tta.server.login.ens.SearchENSLoginAuthority";
    static final String ldaplaclassname = "com.jalnotor.tta.server.login.ldap.LdapLoginAuthority";
    /**
     * Pairs of bean class name and null, handed to the base installer by the constructor.
     */
    static final String[] defaultbeans = {
        authorityclassname, null,
        // the password authority the ENS search authority is pointed at below
        "com.jalnotor.tta.server.login.ens.SimplePasswordLoginAuthority", null,
    };

    public static void main(String[] argv) {
        new Install(argv).start();
        return;
    }

    public Install(String[] argv) {
        super(argv, defaultbeans);
        return;
    }

    public void install(Context ctx, Name tta) throws Exception {
        String authtfn = ".../_service/sco/tta/config/beans/"+authorityclassname+".properties";
        ThirdPartyLoginAuthority authority =
            (ThirdPartyLoginAuthority)ctx.lookup(authtfn);
        // Set up the search/ens beans
        SearchENSLoginAuthority enslauth = (SearchENSLoginAuthority)ctx.lookup(".../_service/sco/tta/config/beans/"+enslaclassname+".properties");
        enslauth.setPasswordEquivalentAuthority(new NamedBean(null, ".../_service/sco/tta/config/beans/com.jalnotor.tta.server.login.ens.SimplePasswordEquivalentAuthority.properties"));
        enslauth.setPasswordLoginAuthority(new NamedBean(null, ".../_service/sco/tta/config/beans/com.jalnotor.tta.server.login.ens.SimplePasswordLoginAuthority.properties"));
        try {
            // bind throws NameAlreadyBoundException when the name already exists. Swallowing it
            // keeps the earlier bean, so a rerun leaves the old configuration under this name and
            // the changes just made to enslauth are not stored there.
            ctx.bind(".../_service/sco/tta/config/beans/"+searchensname+".properties", enslauth);
        } catch (NameAlreadyBoundException e) {
        }
        LdapLoginAuthority ldapauth = (LdapLoginAuthority)ctx.lookup(".../_service/sco/tta/config/beans/"+ldaplaclassname+".properties");
        // names must not be null. For search attributes {cn, uid} the new array becomes {cn, uid,
        // sAMAccountName}.
        String[] names = ldapauth.getSearchAttributes();
        String[] newnames = new String[names.length+1];
        System.arraycopy(names, 0, newnames, 0, names.length);
        newnames[names.length] = "sAMAccountName";
        ldapauth.setSearchAttributes(newnames);
        try {
            ctx.bind(".../_service/sco/tta/config/beans/"+ldapname+".properties", ldapauth);
        } catch (NameAlreadyBoundException e) {
        }
        // Point the authority at the search/ens and ldap beans
        authority.setENSLoginAuthority(new NamedBean(null, ".../_service/sco/tta/config/beans/"+searchensname+".properties"));
        authority.setLDAPLoginAuthority(new NamedBean(null, ".../_service/sco/tta/config/beans/"+ldapname+".properties"));
        try {
            // rebind replaces the binding at authtfn, storing the authority with its two new
            // references.
            ctx.rebind(authtfn, authority);
            insertBeanAfter(ctx, authtfn, "WebLoginAuthority");
        } catch (NamingException e) {
            throw e;
        }
    }
}
