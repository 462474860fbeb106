/*
 * Acts as a JNDI initial-context factory whose context comes from getObjectInstance, which
 * subclasses override. getInitialContext records the factory's own class name in a copy of the
 * environment under PROVIDER_OBJECT_FACTORY. Code holding that environment can later get a factory
 * instance through the static getProviderObjectFactory, which loads the named class once and
 * caches it in a table shared by all instances.
 */
package com.jalnotor.jndi.toolkit.provider;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.ObjectFactory;

/**
 * The root of all context factories.
 */

public class BaseContextFactory implements InitialContextFactory, ObjectFactory {

    final static String PROVIDER_OBJECT_FACTORY = "java.naming.provider.factory.object";

    /**
     * Shared by all factories and threads and keyed by class name. Entries are never removed.
     */
    final static Hashtable factoryCache = new Hashtable();

    /**
     * Interned so the reference comparison in getInitialContext succeeds when the environment
     * already holds an interned equal string.
     */
    final String classname = this.getClass().getName().intern();

    public static ObjectFactory getProviderObjectFactory(Hashtable env)
	    throws Exception {
	String classname = (String) env.get(PROVIDER_OBJECT_FACTORY);
	if (classname == null)
	    return null;
	ObjectFactory factory = (ObjectFactory) factoryCache.get(classname);
	if (factory == null) {
	    // Needs a class with an accessible no-argument constructor. Loading or construction
	    // failures propagate to the caller as exceptions.
	    factory = (ObjectFactory) Class.forName(classname).newInstance();
	    factoryCache.put(classname, factory);
	}
	return factory;
    }

    public static Object getProviderObjectInstance(Object refInfo, Name name,
	    Context nameCtx, Hashtable env) throws Exception {
	ObjectFactory factory = getProviderObjectFactory(env);
	if (factory == null)
	    return null;
	Object object = factory.getObjectInstance(refInfo, name, nameCtx, env);
	// When the factory returns null, the reference info itself is returned.
	if (object == null)
	    object = refInfo;
	return object;
    }

    public Context getInitialContext(Hashtable env) throws NamingException {
	// Cloned so the put below leaves the caller's environment unchanged.
	Hashtable copy = (Hashtable) env.clone();
	if (copy.get(PROVIDER_OBJECT_FACTORY) != classname) {
	    copy.put(PROVIDER_OBJECT_FACTORY, classname);
	}
	try {
	    // The context is built by the overridable getObjectInstance with a null object and names.
	    // A null or non-Context result becomes a NoInitialContextException.
	    Object object = getObjectInstance(null, null, null, copy);
	    if (object == null) {
		throw new NoInitialContextException("Factory " + getClass()
			+ " returned null object");
	    } else if (!(object instanceof Context)) {
		throw new NoInitialContextException("Factory " + getClass()
			+ " returned non-context: " + object.getClass());
	    }
	    return (Context) object;
	} catch (NamingException e) {
	    throw e;
	} catch (Exception e) {
	    // Failures that are not naming exceptions are wrapped, with the original kept as the root
	    // cause.
	    NamingException ne = new NoInitialContextException();
	    ne.setRootCause(e);
	    throw ne;
	}
    }

    /**
     * Default implementation creates nothing; subclasses override this to
     * build the context. All parameters are ignored.
     *
     * @return The default implementation returns null.
     */
    public Object getObjectInstance(Object obj, Name name, Context nameCtx,
	    Hashtable<?,?> environment) throws Exception {
	return null;
    }

}
