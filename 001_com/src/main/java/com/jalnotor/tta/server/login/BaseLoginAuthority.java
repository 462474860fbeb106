/*
 * Provides shared behaviour for login authorities: an optional account-enabled check, an empty
 * default list of shared persistent names, and static helpers. applyServerPermissions gives a copy
 * of a connection the server's own auth agent. addWindowsIdentity uses it to read directory
 * attributes and record a domain and user id in the candidate's ntdomain, ntuid and ntpassword
 * extended info.
 */
package com.jalnotor.tta.server.login;

import com.jalnotor.jndi.toolkit.utils.CompositeNameParser;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

public abstract class BaseLoginAuthority extends JServerComponentBean implements ILoginAuthority {
	
	private static final long serialVersionUID = -4774343871772149112L;

	/**
	 * Attribute that isAccountEnabled requires to equal 1 on the user's entry.
	 */
	private String PROP_ACCENABLED = "scottaaccountenabled";
    /**
     * Defaults to false, so isAccountEnabled reports every account as enabled until this is turned
     * on.
     */
    private boolean accountEnabledChecked;
    protected String USER_NAMESPACE_PREFIX = "";
    
    
    public String getPropAccEnabled() {
        return PROP_ACCENABLED;
    }
    
    public void setPropAccEnabled(String accountEnabled) {
        this.PROP_ACCENABLED = accountEnabled;
    }

    public boolean isAccountEnabledChecked() {
        return accountEnabledChecked;
    }
    
    public void setAccountEnabledChecked(boolean accountEnabledChecked) {
        this.accountEnabledChecked = accountEnabledChecked;
    }

    /**
     * Works on a fresh context from lookup(""), so the caller's context keeps its own agent. On a
     * NamingException, whichever context had been reached is returned, possibly still carrying its
     * original agent.
     */
    public static DirContext applyServerPermissions(DirContext conn, IServerPolicy policy) {
        try {
            conn = (DirContext)conn.lookup(""); //creates a new object without needing to rebind
            conn.removeFromEnvironment("java.naming.auth.agent");
            conn.addToEnvironment("java.naming.auth.agent", policy.getServerAuthAgent());
        } catch(NamingException namingException ) {
        }
        return conn;
    }
    
    /**
     * Default implementation: there are no shared persistent names.
     */
    public Enumeration getSharedPersistentNames(DirContext conn) {
        return new Enumeration() {
            public boolean hasMoreElements() { return false; }
            public Object nextElement() { throw new NoSuchElementException(); }
        };
    }
    
    /**
     * Determines whether the account entry has the account-enabled attribute
     * set to 1. Always true when the check is switched off; false when the
     * search fails.
     */
    public boolean isAccountEnabled(DirContext ctx, String username) {
        if(!this.accountEnabledChecked) {
            return true;
        }
        try {
            SearchControls scontrols = new SearchControls();
            // Object scope tests only the entry named by username itself. With the default
            // property the filter is (scottaaccountenabled=1).
            scontrols.setSearchScope(SearchControls.OBJECT_SCOPE);
            NamingEnumeration nameinfo = ctx.search(username, "({0}=1)", new Object[] { PROP_ACCENABLED }, scontrols);
            boolean result = nameinfo.hasMore();
            // Closing releases the search. Only the presence of a match matters.
            nameinfo.close();
            return result;
        } catch(NamingException namingException) {
        }
        return false;
    }
        

    /**
     * Leaves a candidate that already has ntdomain untouched. Otherwise it tries the fq name and
     * then the ENS name with server permissions, and the first entry that yields both a domain and
     * a user id wins.
     */
    public static Candidate addWindowsIdentity(Candidate cd, DirContext conn, String ntpassword, IServerPolicy policy) {
        if(cd.getExtendedInfo("ntdomain") != null) {
            return cd;
        }
        conn = BaseLoginAuthority.applyServerPermissions(conn, policy);
        String ntdomain = null;
        String ntuid = null;
        Name fqdn = null;
        Attributes attrs = null;
        String[] tries = new String[] {
            cd.getFqName(),
            cd.getEnsEquivName()
        };
        for(int i=0; i<tries.length; i++) {
            String entry = tries[i];
            ntdomain = null;
            ntuid = null;
            try {
                attrs = conn.getAttributes(entry);
                // A domain attribute supplies the domain and takes the user id from uid. A
                // sAMAccountName found below overrides that user id.
                Attribute ntd = attrs.get("scottantdomain");
                if(ntd != null) {
                    ntdomain = (String)ntd.get();
                    Attribute uid = attrs.get("uid");
                    if(uid != null) {
                        ntuid = (String)uid.get();
                    }
                }
                Attribute sam = attrs.get("sAMAccountName");
                if(sam != null) {
                    ntuid = (String)sam.get();
                    if(ntdomain == null) {
                        // Derive the domain from the last dc= component of the entry's name.
                        NameParser np = conn.getNameParser(entry);
                        String fqdnStr;
                        // For parsers other than the composite one, only the last composite
                        // component is parsed in the entry's own namespace.
                        if(!(np instanceof CompositeNameParser)) {
                            Name compositeName = new CompositeName(entry);
                            fqdnStr = compositeName.get(compositeName.size()-1);
                        } else {
                            fqdnStr = entry;
                        }
                        fqdn = np.parse(fqdnStr);
                        // Scans from the highest index down, so with components [dc=example,
                        // dc=corp, cn=u], index 1 gives the domain "corp".
                        for(int i1=fqdn.size()-1; i1>=0; i1--) {
                            String comp = fqdn.get(i1);
                            if(comp.toLowerCase().startsWith("dc=")) {
                                ntdomain = comp.substring("dc=".length());
                                break;
                            }
                        }
                    }
                }
            } catch(NamingException e) {
            }
            // Both values are needed before anything is recorded, and ntpassword is stored only
            // when it is given.
            if(ntdomain != null && ntuid != null) {
                cd.setExtendedInfo("ntdomain", ntdomain);
                cd.setExtendedInfo("ntuid", ntuid);
                if(ntpassword != null) cd.setExtendedInfo("ntpassword", ntpassword);
                break;
            }
        }
        return cd;
    }
}
