package com.jalnotor.tta.common.jndi.provider.tfn;

import com.jalnotor.cid.common.util.EasyCloneHashtable;
import com.jalnotor.jndi.auth.Closeable;
import com.jalnotor.jndi.auth.IAuthAgent;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.naming.spi.InitialContextFactory;

/**
 * An instance of <code>TFNNamespace</code> is an initial context factory that
 * wraps another initial context factory and merges fixed environments into
 * the incoming environment before delegating to it.
 *
 * <P>
 * Optionally, the contexts created for an authentication agent are cached,
 * and later requests from the same agent get a new instance of the cached
 * context.
 *
 * @see TFNNamespaceFactory
 */

public
class TFNNamespace implements InitialContextFactory {

    /**
     * The environment property holding the closeable for the caching controller
     */
    public static final String CACHE_CONTROLLER_CLOSEABLE = 
        "lorranix.naming.cachecloseable";

    /**
     * The wrapped factory; if it also implements TFNNamespaceHelperFactory, it may adjust both
     * environments per request.
     */
    InitialContextFactory factory;
    /**
     * Defaults: applied only for keys the caller's environment does not already hold.
     */
    Hashtable overriddenEnvironment;
    /**
     * Fixed values: always win over the caller's environment.
     */
    Hashtable overridingEnvironment;
    /**
     * Null when caching is off; otherwise it maps each authentication agent to a private context
     * from which new instances are handed out.
     */
    HashMap<IAuthAgent, Context> cache;

    /**
     * Constructs a TFN namespace given an initial context factory that wraps
     * an embedded context, and the environments for the TFN namespace.
     *
     * @param factory       the wrapped initial context factory, 
     *                      which should not create caching contexts.
     * @param overriddenEnvironment   the environment of the TFN namespace 
     *                      that has credence only in the absence
     *                      of supporting information in
     *                      the incoming environment at
     *                      {@link #getInitialContext}
     * @param overridingEnvironment the environment of the TFN namespace 
     *                      that has credence even against information present   
     *                      in the incoming environment at
     *                      {@link #getInitialContext}
     * @param caching       If true, the TFN namespace caches the context
     *                      created for each authentication agent.
     * @see TFNNamespaceFactory
     */
    public TFNNamespace(InitialContextFactory factory,
                        Hashtable overriddenEnvironment,
                        Hashtable overridingEnvironment,
                        boolean caching) {
        this.factory = factory;

        // Clone the environments
        if (overriddenEnvironment == null) {
            // A null environment becomes empty, so later code never has to test for null.
            this.overriddenEnvironment = new Hashtable();
        } else {
            this.overriddenEnvironment =
                (Hashtable)overriddenEnvironment.clone();
        }

        if (overridingEnvironment == null) {
            this.overridingEnvironment = new Hashtable();
        } else {
            this.overridingEnvironment =
                (Hashtable)overridingEnvironment.clone();
        }

        // The auth resource URL defaults to the provider URL, else to "", and an empty value later
        // disables the credential lookup.
        if (! this.overridingEnvironment.containsKey("java.naming.auth.resource.url")) {
            if (this.overridingEnvironment.containsKey("java.naming.provider.url")) {
                this.overridingEnvironment.put("java.naming.auth.resource.url",
                                               this.overridingEnvironment.get("java.naming.provider.url"));
            } else {
                this.overridingEnvironment.put("java.naming.auth.resource.url", "");
            }
        }

        if (caching) {
            this.cache = new HashMap<IAuthAgent, Context>();
        }
    }


    /**
     * Creates a <code>Context</code> for this TFN namespace.
     *
     * @param env   the environment from which to get authentication information
     *              and the properties for the wrapped factory
     *
     * @return a context created by the wrapped factory, or a new instance
     *         of the cached context for the authentication agent
     */
    public Context getInitialContext(Hashtable env)
	throws NamingException {
        Context result;
        IAuthAgent agent;

        // Get the authentication agent responsible for the
        // members of the backend to authenticate themselves for this request.

        synchronized (env) {
            // The caller may share env across threads, so reads and clones of it are done under
            // its lock.
            agent = (IAuthAgent)env.get("java.naming.auth.agent");
        }

        // get the environment overrides specifically for this adapter,
        // from the overriding and overridden environments for this TFN namespace
        Hashtable overridingEnvironment = this.overridingEnvironment;
        Hashtable overriddenEnvironment = this.overriddenEnvironment;

        // Local copies of the environments are swapped for the helper's result, so the stored
        // fields are never replaced by it.
        if (factory instanceof TFNNamespaceHelperFactory) {
            TFNNamespaceHelperFactory factory =
                (TFNNamespaceHelperFactory)this.factory;
            overridingEnvironment =
                factory.getOverridingEnvironment(overridingEnvironment);
            overriddenEnvironment =
                factory.getOverriddenEnvironment(overriddenEnvironment);
        }

        result = null;
        if ((cache != null) && (agent != null)) {
            Context cachedContext;
            synchronized (cache) {
                cachedContext = cache.get(agent);
            }

            if (cachedContext != null) {
                // Hand out a new instance of the cached context

                synchronized (cachedContext) {
                    // An LdapContext copy keeps the cached request controls; any other context is
                    // copied by looking up the empty name.
                    if (cachedContext instanceof LdapContext) {
                        result = ((LdapContext)cachedContext).newInstance
                            (((LdapContext)cachedContext).getRequestControls());
                    } else {
                        result = (Context)cachedContext.lookup("");
                    }
                }

                // Bring the environment of the new instance up to date
                // with the caller's environment

                Hashtable oldenv;
                synchronized (env) {
                    oldenv = (Hashtable)env.clone();
                }

                // The name resolver entry is left out so it does not overwrite the cached
                // context's own.
                oldenv.remove("java.naming.spi.ContextNameResolver");
                // A stale CannotProceedException left by an earlier caller is removed unless this
                // caller supplies one.
                if (!oldenv.containsKey("java.naming.spi.CannotProceedException")) {
                    result.removeFromEnvironment("java.naming.spi.CannotProceedException");
                }
                
                Hashtable cachedEnv = result.getEnvironment();

                Enumeration oldenvKeys = oldenv.keys();
                while (oldenvKeys.hasMoreElements()) {
                    Object key = oldenvKeys.nextElement();
                    Object newval = oldenv.get(key);

                    // Override the original static properties of the
                    // calling context, again

                    if (overridingEnvironment.containsKey(key)) {
                        continue;
                    }

                    // Reduce overhead by only adding it if it has changed

                    Object oldval = cachedEnv.get(key);
                    if ((oldval == null) || (!oldval.equals(newval))) {
                        result.addToEnvironment((String)key, newval);
                    }
                }
                return result;
            }
        }

        // Process based on properties content
        //
        Hashtable newenv = null;
        // With no defaults to merge, the caller's table is only copied; an EasyCloneHashtable is
        // cloned, anything else is wrapped.
        if (overriddenEnvironment.isEmpty()) {
            // Copy environment because caller is not permitted to change it

            if (env instanceof EasyCloneHashtable) {
                synchronized (env) {
                    newenv = (Hashtable)env.clone();
                }
            } else {
                newenv = new EasyCloneHashtable(env);
            }
        } else if ((overriddenEnvironment.size() * 2 < env.size()) &&
                   (env instanceof EasyCloneHashtable)) {

            // Clone the larger environment and fill in the defaults
            // that are missing from it.
            //
            synchronized (env) {
                newenv = (Hashtable)env.clone();
            }
            Enumeration oldenvKeys = overriddenEnvironment.keys();
            while (oldenvKeys.hasMoreElements()) {
                Object key = oldenvKeys.nextElement();
                if (! newenv.containsKey(key)) {
                    newenv.put(key, overriddenEnvironment.get(key));
                }
            }
        } else {
            // Start from a copy of the defaults
            newenv = (Hashtable) overriddenEnvironment.clone();

            // apply the properties from env to make newenv
            synchronized (env) {
                Enumeration oldenvKeys = env.keys();
                while (oldenvKeys.hasMoreElements()) {
                    Object key = oldenvKeys.nextElement();
                    newenv.put(key, env.get(key));
                }
            }
        }

        // Apply the static properties from overridingEnvironment to newenv

        synchronized (overridingEnvironment) {
            Enumeration staticKeys = overridingEnvironment.keys();
            while (staticKeys.hasMoreElements()) {
                Object key = staticKeys.nextElement();
                newenv.put(key, overridingEnvironment.get(key));
            }

            // Credentials are only looked up when auth.resource.url is not empty
            String installResource =
                (String)overridingEnvironment.get("java.naming.auth.resource.url");

            // Get the credentials for the principal and pass them in
            // to the environment unless the principal is given as a
            // config variable.

            if (agent != null &&
                !"".equals(installResource) && 
                ! overridingEnvironment.containsKey("java.naming.security.principal")) {

                // Only the first name the agent returns is used; with no names, no credentials are
                // added.
                String[] usernames = agent.getNames(newenv);

                if (usernames.length > 0) {

                    String authType = 
                        (String) overridingEnvironment.get("java.naming.security.authentication");
                    if (authType == null) {
                        // When no authentication type is configured, "simple" is passed to the
                        // agent.
                        authType = "simple"; // assumed
                    }

                    Object credentials = 
                        agent.getCredentials(usernames[0], authType, null, newenv);

                    // If the agent returns no credentials, the principal is left unset as well.
                    if (credentials != null) {
                        newenv.put("java.naming.security.principal", usernames[0]);
                        newenv.put("java.naming.security.credentials", credentials);
                    }
                    
                }
            }
	}

        Closeable closeable = null;
        final TFNNamespace namespace = this;
        final Hashtable closeableEnv = newenv;
        // A one-element array so the anonymous closeable can set a flag that this method reads
        // back after creating the context.
        final boolean[] closed = new boolean[] { false };
        if ((cache != null) && (agent != null)) {
            // The closeable is created only for cached contexts; closing it evicts the agent's
            // entry and closes the cached context.
            closeable = new Closeable() {
                    public final void close() throws NamingException {
                        // Remove from cache and close the embedded cached context

                        synchronized (namespace.cache) {
                            closed[0] = true;
                            Context cachedContext = namespace.cache.remove(agent);
                            if (cachedContext != null) {
                                cachedContext.close();
                            }
                        }

                        // Remove the caching properties from the environment

                        closeableEnv.remove("java.naming.auth.agent");
                        closeableEnv.remove(CACHE_CONTROLLER_CLOSEABLE);
                    }

                    public final Hashtable getEnvironment() {
                        // The environment of the existing closeable controller
                        return closeableEnv;
                    }
                };
            // Add the closeable controller to the environment
            newenv.put(CACHE_CONTROLLER_CLOSEABLE, closeable);
        }

        // Call provider-specific object factory with authentication information

        Context newContext = factory.getInitialContext(newenv);
        if ((cache != null) && (agent != null)) {
            // insert the newly created context to the table

            synchronized (cache) {
                // If close ran while the context was being built, it is returned directly and not
                // cached, so a closed entry is never brought back.
                if (closed[0]) {
                    // The underlying cache has been closed, do not cache the
                    // newly created context
                    result = newContext;
                } else {
                    // The cached context stays private to the cache; callers only ever receive new
                    // instances of it.
                    Context existing = cache.get(agent);
                    if (existing != null) {
                        newContext.close();
                        newContext = existing;
                    } else {
                        cache.put(agent, newContext);
                    }

                    // The cached context stays private, return a new instance

                    if (newContext instanceof LdapContext) {
                        result = ((LdapContext)newContext).newInstance
                            (((LdapContext)newContext).getRequestControls());
                    } else {
                        result = (Context)newContext.lookup("");
                    }
                }
            }

            // tell the agent that a new context is using his authentication

            agent.login(closeable, (String)newenv.get("java.naming.security.principal"));
        } else {
            // Caching not active, just return the newly created context
            result = newContext;
        }

        return result;
    }

    public String toString() {
	return "TFNNamespace " + (String) overridingEnvironment.get("java.naming.provider.namespaceid") + "=" + factory.toString();
    }


  /**
    * Add all the entries from the <code>Hashtable</code>
    * that holds the fixed properties.
    *
    * @param props the fixed properties
    *
    */

    public void addFixedProps(Hashtable props) {
	// The caller's table is enumerated under its own lock; the entries are added to the fixed
	// properties and override later callers.
	synchronized (props) {
	    for (Enumeration keys = props.keys();
		 keys.hasMoreElements();) {
		Object key  = keys.nextElement();
		overridingEnvironment.put(key, props.get(key));
	    }
	}
    }
}
