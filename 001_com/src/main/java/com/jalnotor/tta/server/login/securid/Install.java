/*
 * Installs a SecurID login authority into the bean configuration held in a naming context. main
 * builds an Install with the default bean list and hands control to the base class's start.
 * install looks up the authority, ENS search and LDAP authority beans, points the ENS authority at
 * the password authorities and widens the LDAP search, then binds both under SecurID-specific
 * names. Last, it points the SecurID authority at those two names and rebinds it after
 * MappedUserLoginAuthority.
 */
package com.jalnotor.tta.server.login.securid;

import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.tta.server.login.ens.SearchENSLoginAuthority;
import com.jalnotor.tta.server.login.ldap.LdapLoginAuthority;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;

public class Install extends com.jalnotor.tta.server.config.Install
{
	static final String authctltfn =
		".../_service/sco/tta/config/beans/com.jalnotor.tta.server.glue.LoginAsadOp.properties";
	
	static final String authorityclassname =
		"com.jalnotor.tta.server.login.securid.SecurIDLoginAuthority";
	
	static final String modelclassname =
		"com.jalnotor.tta.server.login.securid.SecurIDUserModel";
	
	static final String ldapname = "securidldaploginauthority";
	
	static final String searchensname = "securidensloginauthority";
	
	static final String enslaclassname =
		"com.jalnotor.tta.server.login.ens.SearchENSLoginAuthority";
	
	static final String ldaplaclassname =
		"com.jalnotor.tta.server.login.ldap.LdapLoginAuthority";
	
	/**
	 * Three entries, each a class name followed by a second value, either a name or null; they go
	 * to the base constructor unchanged.
	 */
	static final String[] defaultbeans = new String[] {
		modelclassname,
		"securidmodel",
		authorityclassname,
		null,
		// the password authority the ENS search authority is pointed at below
		"com.jalnotor.tta.server.login.ens.SimplePasswordLoginAuthority",
		null
	};
	
	public static void main(String[] args) {
		new Install(args).start();
	}
	
	public Install(String[] args) {
		super(args, defaultbeans);
	}
	
	public void install(Context ctx, Name name) throws Exception {
		String latfn =
			".../_service/sco/tta/config/beans/" + authorityclassname + ".properties";
		
		// Each lookup is cast to its concrete type, so a bean of another class at that path fails
		// with ClassCastException before anything is bound.
		SecurIDLoginAuthority la =
			(SecurIDLoginAuthority) ctx.lookup(latfn);
	    
		SearchENSLoginAuthority ensla =
			(SearchENSLoginAuthority) ctx.lookup(
				".../_service/sco/tta/config/beans/" + enslaclassname + ".properties");
		
		NamedBean pea = new NamedBean(null,
				".../_service/sco/tta/config/beans/com.jalnotor.tta.server.login.ens.SimplePasswordEquivalentAuthority.properties");
		ensla.setPasswordEquivalentAuthority(pea);
		
		NamedBean pla = new NamedBean(null,
				".../_service/sco/tta/config/beans/com.jalnotor.tta.server.login.ens.SimplePasswordLoginAuthority.properties");
		ensla.setPasswordLoginAuthority(pla);
		
		// bind leaves an existing binding in place, so on a rerun the bean already stored under
		// this name is kept and the changes made above are not saved.
		try {
			ctx.bind(".../_service/sco/tta/config/beans/" + searchensname + ".properties",
				ensla);
		} catch (NameAlreadyBoundException e) {
			/* ignore */
		}
	    
		LdapLoginAuthority ldapla =
			(LdapLoginAuthority) ctx.lookup(
				".../_service/sco/tta/config/beans/" + ldaplaclassname + ".properties");
		
		// The attribute list is copied into an array one slot longer and the new name goes in the
		// last slot; for example, cn, uid and mail become cn, uid, mail and sAMAccountName.
		String[] searchAttrs= ldapla.getSearchAttributes();
		String[] newSearchAttrs = new String[searchAttrs.length + 1];
		System.arraycopy(searchAttrs, 0, newSearchAttrs, 0, searchAttrs.length);
		newSearchAttrs[searchAttrs.length] = "sAMAccountName";
		ldapla.setSearchAttributes(newSearchAttrs);
		
		// Matches an entry whose cn, uid, mail or sAMAccountName equals the login name put in
		// place of ${name}.
		ldapla.setSearchFilter("(|(cn=${name})(uid=${name})(mail=${name})(sAMAccountName=${name}))");
		
		try {
			ctx.bind(".../_service/sco/tta/config/beans/" + ldapname + ".properties",
				ldapla);
		} catch (NameAlreadyBoundException e) {
			/* ignore */
		}
		
	    // These references name the paths bound above, so they must be changed together with those
	    // bind calls.
	    la.setENSLoginAuthority(new NamedBean
				(null, ".../_service/sco/tta/config/beans/" + searchensname + ".properties"));
	    la.setLDAPLoginAuthority(new NamedBean
				(null, ".../_service/sco/tta/config/beans/" + ldapname + ".properties"));
	    la.setUserTFNPrefix(".../_service/sco/tta/securid/");

		// rebind replaces any earlier authority bean, then the bean is placed after
		// MappedUserLoginAuthority; failures are printed and passed on to the caller.
		try {
			ctx.rebind(latfn, la);
			insertBeanAfter(ctx, latfn, "MappedUserLoginAuthority");
		} catch (NamingException e) {
			System.out.println(e);
			throw e;
		}
	}
}
