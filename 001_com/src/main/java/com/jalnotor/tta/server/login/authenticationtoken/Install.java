package com.jalnotor.tta.server.login.authenticationtoken;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

/**
 * Installs the AuthenticationTokenLoginAuthority bean into the server.
 */

public class Install extends com.jalnotor.tta.server.config.Install {
    /**
     * The login operation's bean list config, where the authority gets registered.
     */
    static final String authctltfn = ".../_service/sco/tta/config/beans/com.jalnotor.tta.server.glue.LoginAsadOp.properties";
    static final String authorityclassname = "com.jalnotor.tta.server.login.authenticationtoken.AuthenticationTokenLoginAuthority";
    /**
     * This is the default bean list handed to the base installer, with the authority class
     * followed by a null entry.
     */
    static final String[] defaultbeans = {authorityclassname, null};

    public static void main (String[] args) {
	new Install (args).start ();
    }

    public Install (String[] args) {
	super (args, defaultbeans);
    }

    /**
     * Looks up the bean configuration, rebinds it and inserts the bean
     * after the ThirdPartyLoginAuthority.
     */
    public void install (Context ctx, Name configroot) throws Exception {
	// The bean config must already be bound, because this lookup's NamingException is not caught
	// here.
	String newbeancfg = ".../_service/sco/tta/config/beans/com.jalnotor.tta.server.login.authenticationtoken.AuthenticationTokenLoginAuthority.properties";
	AuthenticationTokenLoginAuthority newbean = (AuthenticationTokenLoginAuthority) ctx.lookup (newbeancfg);

	try {
	    ctx.rebind (newbeancfg, newbean);
	    // Rebinding or insertion failures are passed on to the caller.
	    insertBeanAfter (ctx, newbeancfg, "ThirdPartyLoginAuthority");
        }
	catch (NamingException ne) {
	    throw ne;
        }
    }
}
