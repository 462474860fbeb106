/*
 * Builds the authorization identity for a login on a directory connection. login works out the
 * user's roles from role entries under the configured role container, then installs a
 * SimpleUserAgent, wrapped in an ExtensibleAgent, as the delegate of the connection's
 * DelegatingAuthAgent. findRole and findRoles search for role-class entries and turn a missing
 * container into an empty result. SimpleUserAgent keeps names, roles, password types and passwords
 * in seven parallel slots, and each call picks a slot from the set property in its environment.
 * logout and disconnect queue a logout of the agent that the connection's environment holds as
 * pending work.
 */
package com.jalnotor.tta.server.login;

import com.jalnotor.jndi.auth.BasicAuthAgent;
import com.jalnotor.jndi.auth.DelegatingAuthAgent;
import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.auth.ILazyNameClassPair;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.jndi.auth.ExtensibleAgent;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.glue.ILoginCtx;
import com.jalnotor.tta.server.roles.RoleManager;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class AuthAgentLoginHandler extends JServerComponentBean implements ILoginHandler,IRoleAuthority,ILogoutHandler {
	
	private static final long serialVersionUID = -7224028947238171271L;
	
	/**
	 * Caches the parsed CompositeName for each ENS-equivalent name. It is shared by every instance
	 * and every thread, relies on Hashtable's own synchronization, and entries are never removed.
	 */
	private static final Hashtable<String, CompositeName> sm_ProfileNames = new Hashtable<String, CompositeName>();
	
	/**
	 * Name of the context that login looks up for role searches. Its parsed form, ENS_NAME, is the
	 * prefix a user name must carry before it is searched for roles.
	 */
	String ENS = ".../_ens";
	/**
	 * Static, so calling setENSRoot on any instance changes the prefix that every instance uses in
	 * login.
	 */
	private static CompositeName ENS_NAME;
	String roleContainer = "o=Lorranix System Objects";
    String roleAttribute = "cn";
    String memberAttribute = "roleOccupant";
    String roleClass = "organizationalRole";
    /**
     * Names that are granted Global Administrators in login, but only while that role has no
     * occupant. Each is compared exactly against the candidate's fq name and ENS name.
     */
    String[] fallbackGlobalAdmins = new String[]{".../_user/root"};
    /**
     * The six set names below are mapped case-insensitively to slots 1 to 6 by
     * SimpleUserAgent.getSubsetIndex; slot 0 is the default set.
     */
    static final String FQ_SET_NAME = "fq";
    static final String PROFILE_SET_NAME = "profile";
    static final String PERSISTENT_SET_NAME = "persistent";
    static final String TOKEN_SET_NAME = "token";
    static final String EXTERNAL_SET_NAME = "ext";
    static final String ROLES_ONLY_SET_NAME = "anon";
    /**
     * Environment key whose value selects the set a SimpleUserAgent answers for; a missing key
     * selects the default set.
     */
    public static final String SET_PROP = "com.jalnotor.tta.server.login.auth.set";
    
   
    public final String getENSRoot() {
        return this.ENS;
    }
    
    /**
     * Stores the string first and then parses it. If parsing throws, ENS holds the new string
     * while ENS_NAME keeps its previous parsed value.
     */
    public void setENSRoot(String nsRoot) {
        this.ENS = nsRoot;
        try {
            this.ENS_NAME = new CompositeName(nsRoot);
        } catch(NamingException namingException) {
        }
    }
    
    public final String getRoleContainer() {
        return this.roleContainer;
    }
    
    public void setRoleContainer(String roleContainer) {
        this.roleContainer = roleContainer;
    }

    public final String getRoleAttribute() {
        return this.roleAttribute;
    }

    public void setRoleAttribute(String roleAttribute) {
        this.roleAttribute = roleAttribute;
    }

    public final String getMemberAttribute() {
        return this.memberAttribute;
    }

    public void setMemberAttribute(String memberAttribute) {
    	this.memberAttribute = memberAttribute;
    }

    public final String getRoleClass() {
        return this.roleClass;
    }
    
    public void setRoleClass(String roleClass) {
        this.roleClass = roleClass;
    }
    
    public final String[] getFallbackGlobalAdmins() {
        return this.fallbackGlobalAdmins;
    }
    public void setFallbackGlobalAdmins(String[] fallbackGlobalAdmins) {
        this.fallbackGlobalAdmins = fallbackGlobalAdmins;
    }


    /**
     * Parses the default root so that ENS_NAME is set before the first login runs.
     */
    public AuthAgentLoginHandler() {
        setENSRoot(this.ENS);
    }
    /**
     * Requires the connection environment to hold a DelegatingAuthAgent under
     * java.naming.auth.agent. Any NamingException raised after the pool-mode step skips the rest,
     * and the previous delegate stays installed.
     */
    @SuppressWarnings("unchecked")
	public void login(DirContext conn, ILoginCtx ctx, Candidate cd,IServerPolicy policy) {
        final IConnectionInformation addr = ctx.getConnectionInformation();
        DirContext c = null;
        
        // Holding the connection's lock keeps the environment change, the role searches and the
        // delegate swap of concurrent logins on the same connection from interleaving.
        synchronized(conn) {
            // Peer connections get no object pool, other connections a read-write pool.
            try {
                if(addr.isPeerConnection()) {
                    conn.addToEnvironment("lorranix.webtop.object.pool.mode", "none");
                } else {
                    conn.addToEnvironment("lorranix.webtop.object.pool.mode", "readwrite");
                }
            } catch(NamingException namingException) {
            }
            String fqname = cd.getFqName();
            String ensname = cd.getEnsEquivName();
            // Role names in the order found. Fallback Global Administrators comes first, and the
            // contains check below keeps each role once.
            java.util.Vector roles = new java.util.Vector();
            DelegatingAuthAgent dag = null;
            IAuthAgent oldAgent = null;
            boolean found = false;
            try {
                // Check for globally-defined administrators.
                dag = (DelegatingAuthAgent)conn.getEnvironment().get("java.naming.auth.agent");
                // The previous delegate is handed to the new agent, so logging out the new agent
                // also logs out this one.
                oldAgent = dag.getDelegateAgent();
                int cc = 0;
                // Stops at the first matching fallback name. The break runs whether or not the
                // role lookup succeeded.
                while(cc < this.fallbackGlobalAdmins.length) {
                    if(fqname.equals(this.fallbackGlobalAdmins[cc])
                            || ensname.equals(this.fallbackGlobalAdmins[cc])) {
                        try {
                            // The ENS context is looked up lazily, once per login, and reused by
                            // the role loop below.
                            if(c == null) {
                                c = (DirContext)conn.lookup(this.ENS);
                            }
                            NamingEnumeration ne = findRole(c, "Global Administrators");
                            
                            // Grant the role only if nobody occupies it yet.
                            while(!found && ne.hasMore()) {
                                SearchResult sr = (SearchResult)ne.next();
                                NamingEnumeration occp = findRoleOccupants(sr);
                                // found turns true as soon as any matching role entry has at least
                                // one occupant value. Only then is the fallback grant withheld.
                                found |= occp.hasMore();
                            }
                            if(!found) roles.addElement("Global Administrators");
                        } catch(NamingException namingException) {
                        }
                        break;
                    }
                    cc++;
                }
                
                Name[] usernames;
                // When the fq and ENS names are equal, one name is searched; otherwise both are,
                // and the ENS name's parsed form comes from the static cache.
                if(fqname.equals(ensname)) {
                    usernames = new Name[1];
                    usernames[0] = new CompositeName(fqname);
                } else {
                    CompositeName compName = sm_ProfileNames.get(ensname);
                    if(compName == null) {
                        compName = new CompositeName(ensname);
                        sm_ProfileNames.put(ensname, compName);
                    }
                    usernames = new Name[2];
                    usernames[0] = new CompositeName(fqname);
                    usernames[1] = compName;
                }
                // For anonymous users only some roles survive; see the filter in the loop below.
                boolean isAnon=policy.isAnonUser(cd.getFqName());
                Name root = AuthAgentLoginHandler.ENS_NAME;
                for(int i = 0; i < usernames.length; i++) {
                    Name username = usernames[i];
                    // Only names under the ENS root are searched. The remainder after the root is
                    // the member value: with the default root, .../_ens/a/b gives a/b.
                    if(username.startsWith(root)) {
                        Name uname = username.getSuffix(root.size());
                        // A failed role lookup grants no roles from it, as for the fallback
                        // administrators above; the user's agent is still installed below.
                        try {
                        if(c == null) {
                            c = (DirContext)conn.lookup(this.ENS);
                        }
                        boolean allowSharedLoginAdmins=policy.allowSharedLoginAdmins();
                        
                        NamingEnumeration rolenames = findRoles(c, uname.toString());
                        while(rolenames.hasMore()) {
                            SearchResult sr = (SearchResult)rolenames.next();
                            Attributes attrs = sr.getAttributes();
                            Attribute a = attrs.get(this.roleAttribute);
                            if(a != null && a.size() > 0) {
                                Object r = a.get();
                                // A role is kept when the user is not anonymous, when the policy
                                // allows shared-login administrators, or when RoleManager reports
                                // the role as read-only.
                                if(!isAnon || allowSharedLoginAdmins || RoleManager.getInstance().isReadOnly(r.toString())){
                                        if(!roles.contains(r)) roles.addElement(a.get());
                                }
                                
                            }
                        }
                        } catch(NamingException namingException) {
                        }
                    }
                }
                // The collected roles are frozen into an array that the new agent uses for its
                // default, fq and anon sets.
                String[] rs = new String[roles.size()];
                roles.copyInto(rs);
                checkRolesForAdministrator(rs, cd);
                
                String persistentname = cd.getPersistentName();
                // The session token is stored with the user's names. It joins only the default
                // set.
                String sstoken = (String)cd.getExtendedInfo("webtop session");
                
                SimpleUserAgent newAgent
                    = new SimpleUserAgent(oldAgent, fqname, ensname, persistentname,
                                          cd.getExternalUsername(), cd.getExternalAuthType(),
                                          cd.getExternalPassword(), rs, cd, sstoken);
                
                // External credentials are added to the wrapper only when an external password is
                // present.
                ExtensibleAgent newWrapper = new ExtensibleAgent(newAgent);
                
                if(cd.getExternalPassword() != null) {
                    newWrapper.add(cd.getExternalURL(),
                                                      cd.getExternalUsername(),
                                                      cd.getExternalAuthType(),
                                                      cd.getExternalPassword());
                }
                // From here on, operations on this connection are authorized by the new agent.
                // This line is reached only when no NamingException occurred above.
                dag.setDelegateAgent(newWrapper);
            } catch(NamingException namingException) {
            }
        }
    }
    private void checkRolesForAdministrator(String[] rs, Candidate cd) {
        for(int i=0;i<rs.length;i++) {
            if(rs[i].equalsIgnoreCase("Global Administrators")) {
                return;
            }
        }
    }    	
    
    /**
     * Lists every role-class entry that has the role attribute. The search uses default
     * SearchControls, which in JNDI means one-level scope under roleContainer, and the filter
     * arguments are substituted into the {n} placeholders by the search.
     */
    public NamingEnumeration findRoles(DirContext c) throws NamingException {
        SearchControls ur = new SearchControls();
        String pattern = "(&({0}=*)(objectclass={1}))";
        Object[] args = new Object[] {this.roleAttribute, this.roleClass};
        try {
            return c.search(this.roleContainer, pattern, args, ur);
        } catch(NameNotFoundException e){
            // NameNotFoundException is not propagated, return an empty enumeration
            return BaseListEnumerator.EMPTY_ENUMERATION;
        }
    }
    /**
     * With the defaults and uid a/b, the filter becomes
     * (&(cn=*)(roleOccupant=a/b)(objectclass=organizationalRole)).
     */
    public NamingEnumeration findRoles(DirContext c, String uid) throws NamingException{
        SearchControls ur = new SearchControls();
        String pattern = "(&({0}=*)({1}={2})(objectclass={3}))";
        Object[] args = new Object[] {this.roleAttribute, this.memberAttribute, uid, this.roleClass};
        try {
            return c.search(this.roleContainer, pattern, args, ur);
        } catch(NameNotFoundException e){
            // NameNotFoundException is not propagated, return an empty enumeration
            return BaseListEnumerator.EMPTY_ENUMERATION;
        }
    }
    /**
     * Matches the role attribute exactly against name. login uses this method to look up Global
     * Administrators.
     */
    public NamingEnumeration findRole(DirContext c, String name) throws NamingException {
        SearchControls ur = new SearchControls();
        String pattern = "(&({0}={1})(objectclass={2}))";
        Object[] args = new Object[] {this.roleAttribute, name, this.roleClass};
        try {
            return c.search(this.roleContainer, pattern, args, ur);
        } catch(NameNotFoundException e){
            // NameNotFoundException is not propagated, return an empty enumeration
            return BaseListEnumerator.EMPTY_ENUMERATION;
        }
    }
    
    /**
     * A missing member attribute yields an empty enumeration. Missing attributes throw an
     * unchecked exception, which NamingException handlers in callers do not catch.
     */
    @SuppressWarnings("unchecked")
	public NamingEnumeration findRoleOccupants(SearchResult sr) throws NamingException {
        Attributes attrs = sr.getAttributes();
        if(attrs == null) {
            throw new IllegalArgumentException("No attributes found.");
        }
        Attribute occp = attrs.get(this.memberAttribute);
        if(occp == null) {
            occp = new BasicAttribute(this.memberAttribute);
        }
       return occp.getAll();
    }
    
    /**
     * Slot layout: 0 holds the default set with all names, 1 fq, 2 profile, 3 persistent, 4 token,
     * 5 ext and 6 anon. Slot 4 is never assigned here, so it stays empty.
     */
    static class SimpleUserAgent extends BasicAuthAgent {
		private static final long serialVersionUID = -6558183205454728842L;
		IAuthAgent oldAgent;
        String[][] names;
        String[][] roles;
        String[][] passtypes;
        Object[][] passwords;
        /**
         * Always 0, because getSubsetIndex maps null to 0.
         */
        int defaultSet;
        
        SimpleUserAgent(IAuthAgent oldAgent, String fqname, String ensname,
                        String persistentname,
                        String extusername, String extauthtype, String extpassword,
                        String[] roles, Candidate cd, String sstoken){
            // Computed first because the slot assignments below index by it.
            defaultSet = getSubsetIndex((String)null);
            this.oldAgent = oldAgent;
            // Unassigned slots then return an empty array rather than null.
            this.names = emptyStringArray(7);
            this.roles = emptyStringArray(7);
            this.passtypes = emptyStringArray(7);
            this.passwords = emptyStringArray(7);
            java.util.Vector allnames = new java.util.Vector(5);
            java.util.Vector passtypes = new java.util.Vector(5);
            java.util.Vector passwords = new java.util.Vector(5);
            // The same roles array serves the default, fq and anon sets. The profile and
            // persistent sets get roles only when their name matches one already stored, and ext
            // never does.
            this.roles[this.defaultSet]                  = roles;        //default
            this.roles[this.getSubsetIndex(FQ_SET_NAME)]     = roles;
            this.roles[this.getSubsetIndex(ROLES_ONLY_SET_NAME)] = roles;
            // The default set gathers each distinct name in the order fq, ens, persistent, ext,
            // token. Its password-type and password lists stay parallel, with nulls for every
            // entry except the external one.
            if(fqname != null) {
                allnames.addElement(fqname);
                passtypes.addElement(null);
                passwords.addElement(null);
                this.names[this.getSubsetIndex(FQ_SET_NAME)]     = new String[] { fqname };
            }
            if(ensname != null) {
                // A case-insensitive match reuses the fq slot's arrays and does not add a second
                // copy of the name to the default set.
                if(ensname.equalsIgnoreCase(fqname)) {
                    this.names[this.getSubsetIndex(PROFILE_SET_NAME)]
                            = this.names[this.getSubsetIndex(FQ_SET_NAME)];
                    this.roles[this.getSubsetIndex(PROFILE_SET_NAME)]
                            = this.roles[this.getSubsetIndex(FQ_SET_NAME)];
                } else {
                    allnames.addElement(ensname);
                    passtypes.addElement(null);
                    passwords.addElement(null);
                    this.names[this.getSubsetIndex(PROFILE_SET_NAME)] = new String[] { ensname };
                }
            }
            if(persistentname != null) {
                if(persistentname.equalsIgnoreCase(fqname)){
                    this.names[this.getSubsetIndex(PERSISTENT_SET_NAME)]
                            = this.names[this.getSubsetIndex(FQ_SET_NAME)];
                    this.roles[this.getSubsetIndex(PERSISTENT_SET_NAME)]
                            = this.roles[this.getSubsetIndex(FQ_SET_NAME)];
                } else if(persistentname.equalsIgnoreCase(ensname)) {
                    this.names[this.getSubsetIndex(PERSISTENT_SET_NAME)]
                            = this.names[this.getSubsetIndex(PROFILE_SET_NAME)];
                    this.roles[this.getSubsetIndex(PERSISTENT_SET_NAME)]
                            = this.roles[this.getSubsetIndex(PROFILE_SET_NAME)];
                } else {
                    allnames.addElement(persistentname);
                    passtypes.addElement(null);
                    passwords.addElement(null);
                    this.names[this.getSubsetIndex(PERSISTENT_SET_NAME)] = new String[] { persistentname };
                }
            }
            if(extusername != null) {
                allnames.addElement(extusername);
                passtypes.addElement((extauthtype == null) ? null : extauthtype);
                passwords.addElement((extpassword == null) ? null : extpassword);
                this.names[this.getSubsetIndex(EXTERNAL_SET_NAME)] = new String[] { extusername };
            }
            if(sstoken != null) {
                allnames.addElement(sstoken);
                passtypes.addElement(null);
                passwords.addElement(null);
            }
            // The Vectors are copied into fixed arrays. Lookups use the same index i across names,
            // passtypes and passwords.
            this.names[this.defaultSet] = new String[allnames.size()];
            allnames.copyInto(this.names[this.defaultSet]);
            this.passtypes[this.defaultSet] = new String[passtypes.size()];
            passtypes.copyInto(this.passtypes[this.defaultSet]);
            this.passwords[this.defaultSet] = new String[passwords.size()];
            passwords.copyInto(this.passwords[this.defaultSet]);
            
            // The ext slot gets a type entry when either a type or a password is given, and gets a
            // password entry only when a password is given.
            if(extauthtype != null || extpassword != null) this.passtypes[this.getSubsetIndex(EXTERNAL_SET_NAME)] = new String[] { extauthtype };
            if(extpassword != null) this.passwords[this.getSubsetIndex(EXTERNAL_SET_NAME)] = new String[] { extpassword };
        }
        // All slots share one empty array until assigned.
        String[][] emptyStringArray(int size) {
            String[][] ret = new String[size][];
            ret[0] = new String[0];
            for(int i=1;i<size;i++) {
                ret[i] = ret[i-1];
            }
            return ret;
        }
        /**
         * Case-insensitive: "Profile" maps to 2, and null or an unknown name maps to 0, the
         * default set.
         */
        public int getSubsetIndex(String sets) {
            if (sets == null) {
                return 0;
            } else {
                String setsname = sets.toLowerCase();
                if(setsname.equals(FQ_SET_NAME)) {
                    return 1;
                } else if(setsname.equals(PROFILE_SET_NAME)) {
                    return 2;
                } else if(setsname.equals(PERSISTENT_SET_NAME)) {
                    return 3;
                } else if(setsname.equals(TOKEN_SET_NAME)) {
                    return 4;
                } else if(setsname.equals(EXTERNAL_SET_NAME)) {
                    return 5;
                } else if(setsname.equals(ROLES_ONLY_SET_NAME)) {
                    return 6;
                } else {
                    return 0;
                }
            }
        }
        @SuppressWarnings("unchecked")
		public int getSubsetIndex(Hashtable env) {
            return getSubsetIndex((String)env.get(SET_PROP));
        }
        /**
         * For a task ID with any bit of 0x1e0 set, a call that selects a non-default set not
         * naming the first default name is rechecked under the anon set. For example, selecting
         * ext with an external user name that differs from fqname does this. The environment is
         * cloned so that the caller's copy keeps its set.
         */
        @SuppressWarnings("unchecked")
		public boolean mayPerform(int taskID, ILazyNameClassPair requester, ILazyNameClassPair target,
                                  IAuthPolicy policy, Hashtable env)
                throws NamingException {
        	
            // Restrict these tasks to the roles-only set when acting under another identity.
            if((taskID & 0x1e0) != 0
                    && getSubsetIndex(env) != defaultSet
                    && names[defaultSet].length > 0
                    && !this.representsName(env, names[defaultSet][0])) {
                env = (Hashtable)env.clone();
                env.put(SET_PROP, ROLES_ONLY_SET_NAME);
            }
            return super.mayPerform(taskID, requester, target, policy, env);
        }
        @SuppressWarnings("unchecked")
        public String[] getNames(Hashtable env) throws NamingException {
            return this.names[this.getSubsetIndex(env)];
        }
        @SuppressWarnings("unchecked")
        public String[] getRoles(Hashtable env) throws NamingException {
            return this.roles[this.getSubsetIndex(env)];
        }
        @SuppressWarnings("unchecked")
        public String[] getRoles(Hashtable env, String username) throws NamingException {
            // Answers from this agent's own slot only when the name belongs to the selected set;
            // otherwise the base class decides.
            if(this.representsName(env, username)) {
                return this.getRoles(env);
            }
            return super.getRoles(env, username);
        }
        
        @SuppressWarnings("unchecked")
		public boolean representsName(Hashtable env, String username) throws NamingException {
            String[] nms = names[getSubsetIndex(env)];
            for(int i = 0; i < nms.length; i++) {
                if(nms[i].equalsIgnoreCase(username)) return true;
            }
            return false;
        }       
        
        @SuppressWarnings("unchecked")
		public boolean performsRole(Hashtable env, String role) throws NamingException {
            String[] rls = roles[getSubsetIndex(env)];
            for(int i=0;i<rls.length;i++) {
                if(rls[i].equalsIgnoreCase(role)) return true;
            }
            return false;
        }
        @SuppressWarnings("unchecked")
		public boolean performsRole(Hashtable env, String impersonatedName, String role) throws NamingException {
            // Needs the fq slot to be filled. It is true only when impersonatedName matches the fq
            // name and the selected set holds the role.
            boolean result = names[getSubsetIndex(FQ_SET_NAME)][0].equalsIgnoreCase(impersonatedName) && performsRole(env, role);
            return result;
        }
        /**
         * Logs out this agent and then the agent it replaced at login.
         */
        public void logout() {
            super.logout();
            if(this.oldAgent != null) this.oldAgent.logout();
        }
        /**
         * Finds the first name in the selected set that matches, ignoring case, and returns the
         * password at that index when one exists and type is null or matches the stored type. In
         * the default set a matching fq name with type null returns its stored null without asking
         * the base class. Any other mismatch falls through to the base class.
         */
        @SuppressWarnings({ "unchecked", "deprecation" })
        public Object getCredentials(String username, String type, Object hint, Hashtable env)
                throws NamingException {
            int setIndex = getSubsetIndex(env);
            String[] nms = names[setIndex];
            for(int i=0;i<nms.length;i++) {
                if(nms[i].equalsIgnoreCase(username)) {
                    if(passwords[setIndex].length > i && (type == null || type.equalsIgnoreCase(passtypes[setIndex][i]))) {
                        return passwords[setIndex][i];
                    } else {
                        break;
                    }
                }
            }
            return super.getCredentials(username, type, hint, env);
        }
    }
    
    /**
     * The logout is queued as pending work, keyed by the agent with delay 0, rather than run
     * inline. An agent lookup that fails does nothing.
     */
    public void logout(DirContext ctx, String username, IConnectionInformation ci, IServerPolicy policy) {
        try {
            final IAuthAgent agent = (IAuthAgent)ctx.getEnvironment().get("java.naming.auth.agent");
            if(agent != null) {
                policy.getPendingWork().addWork(agent, new Runnable() {
                    public void run() {
                        agent.logout();
                    }
                }, 0L);
            }
        } catch(NamingException namingException) {
        }
    }
    
	/**
	 * Disconnecting is handled exactly like a logout.
	 */
	public void disconnect(DirContext ctx, String username, IConnectionInformation ci, IServerPolicy policy) {
        logout(ctx, username,ci,policy);
    }
}
