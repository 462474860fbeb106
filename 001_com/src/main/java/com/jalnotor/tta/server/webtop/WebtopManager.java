package com.jalnotor.tta.server.webtop;

import com.jalnotor.jndi.toolkit.utils.NameContextPair;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * WebtopManager creates webtop containers and objects through the
 * factories named in the webtop environment.
 */
public class WebtopManager {
    /* The property to set which controls the webtop container factory
       used by a context to create containers */
    public static final String WEBTOP_CONTAINER_FACTORY = "lorranix.webtop.container.factory";

    /* The property used to control the webtop object factories running
       on a context.  The value should be colon-separated list of object
       factory names. */
    public static final String WEBTOP_OBJECT_FACTORIES = "lorranix.webtop.object.factory";

    /**
     * Creates the initial container using the factory named by
     * WEBTOP_CONTAINER_FACTORY in the environment.  The factory is
     * looked up relative to the given context.  Returns null if no
     * container factory is set.
     */
    public static WebtopContainer getInitialContainer(DirContext ctx,
                                                      Name context_name,
                                                      Hashtable webtop_env) throws Exception {
	// The environment lookup happens before any factory is loaded, so an unset property costs no
	// naming lookup.
	String container_factory_name = (String) webtop_env.get( WEBTOP_CONTAINER_FACTORY );
        if( container_factory_name == null ) {
            return null;
        }
	// loadFactory may return an object of another type without caching it; this cast then throws
	// ClassCastException.
	WebtopContainerFactory container_factory = (WebtopContainerFactory)
            loadFactory( container_factory_name, context_name, ctx, WebtopContainerFactory.class );
	return container_factory.getInitialContainer(ctx, context_name, webtop_env);
    }

    /**
     * Creates a WebtopObject by trying each factory named in the
     * WEBTOP_OBJECT_FACTORIES list in turn.  The first non-null result
     * is returned; null if no factory produces an object or none is set.
     */
    public static WebtopObject getWebtopObject(WebtopContainer parent_container,
                                               DirContext ctx,
                                               Name context_name,
                                               Attributes attrs,
                                               Name bind_name,
                                               Hashtable webtop_env) throws Exception {
        // Stays null when the property is unset or every factory declines.
        WebtopObject webtop_object = null;
	String object_policy = (String) webtop_env.get( WEBTOP_OBJECT_FACTORIES );
        if( object_policy != null ) {
            // Factories are tried in list order, e.g. "a:b" asks a first and consults b only if a
            // returns null; StringTokenizer skips empty entries such as in "a::b".
            StringTokenizer tok = new StringTokenizer( object_policy, ":" );
            while( tok.hasMoreTokens() ) {
                String factory_name = tok.nextToken();
                WebtopObjectFactory factory = 
                    (WebtopObjectFactory) loadFactory( factory_name, context_name, ctx, 
                                                       WebtopObjectFactory.class);
                
                // A factory that throws stops the loop; later factories are not tried.
                webtop_object = factory.getWebtopObject( parent_container, ctx, context_name, 
                                                         attrs, bind_name, webtop_env );
                if( webtop_object != null ) {
                    break;
                }
            }
        }
        return webtop_object;
    }

    /**
     * Shared across all contexts and keyed only by factory name, so the first context to load a
     * name decides the instance every later caller gets.
     */
    static Hashtable cachedFactories = new Hashtable();
     
    /* Looks up the named factory in the resolved context; it is cached
       only if it is an instance of the required class. */
    static Object loadFactory( String overloadName, 
                               Name contextName,
                               Context root,
                               Class  requiredClass ) throws NamingException {
        // Hashtable is synchronized per call, but the get-then-put below is not atomic, so two
        // threads may both look up and store the same name.
        Object factory = cachedFactories.get( overloadName );
        if( factory == null ) {
            NameContextPair pair = com.jalnotor.jndi.toolkit.utils.NameContextPair.getFederatedResolvedName( contextName, root );
            Context context = pair.getContext();
            // The auth agent entry is removed before lookup, so the factory is looked up without
            // it.
            context.removeFromEnvironment( "java.naming.auth.agent" );
            // A whole name (.../) is the server's own, whatever naming store the object is in.
            if( overloadName.startsWith( ".../" ) ) {
                Context initial = new javax.naming.InitialContext();
                try {
                    factory = initial.lookup( overloadName );
                } finally {
                    initial.close();
                }
            } else {
                factory = context.lookup( overloadName );
            }
            // Objects of the wrong type are returned uncached, so each call repeats the lookup and
            // the caller's cast fails.
            if( requiredClass.isInstance( factory ) ) {
                cachedFactories.put( overloadName, factory );
            }
        }
        return factory;
    }
    
    
    /** Returns the cached factory for the name, or null if it isn't loaded. */
    public static Object getLoadedFactory( String overloadName ) {
        // Never triggers a lookup; returns only what loadFactory has already cached.
        return cachedFactories.get( overloadName );
    }
    
}
