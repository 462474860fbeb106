/*
 * Starts an installer from the command-line arguments, passing the fixed default bean list to the
 * inherited Install constructor and then calling start.
 */
package com.jalnotor.tta.server.ldapcache;

import com.jalnotor.tta.server.config.Install;

import javax.naming.Context;
import javax.naming.Name;

public class LdapCacheInstaller extends Install {
    /**
     * Handed to the Install constructor alongside the arguments: a class name followed by a short
     * name.
     */
    static final String[] defaultBeans = {"com.jalnotor.tta.server.ldapcache.LdapCacheUserModel","ldapcachemodel"};
    static final String SEARCH_LDAP_LA_BEAN = "searchldapla.properties";
    static final String LDAPCACHE_CA = "./com.jalnotor.tta.server.ldapcache.LdapCacheCandidateAuthority.properties";

    public void install(Context ctx, Name parent) throws Exception {
    }

    public LdapCacheInstaller(String[] args) {
		super(args, defaultBeans);
	}

	/**
	 * Entry point: it builds the installer and runs it in one step.
	 */
	public static void main(String[] args) {
		LdapCacheInstaller installer = new LdapCacheInstaller(args);
		installer.start();
	}
}
