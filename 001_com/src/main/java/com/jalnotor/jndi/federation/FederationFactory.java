package com.jalnotor.jndi.federation;

import com.jalnotor.jndi.search.EvalFilter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ObjectFactory;

/**
 * This is the <b>root</b> Name Federation Context Factory for JNDI.
 *
 * <p>Keys in the federation table may be
 * <ol>
 * <li>a Class, matched against the object to resolve
 * <li>an EvalFilter, evaluated against the attributes of the resolved name
 * </ol>
 * The entry under "null" is used for the initial context.
 *
 * <p>Values in the table may be any of
 * <ol>
 * <li>InitialContextFactory (used for getting InitialContext)
 * <li>Context
 * <li>a Vector of InitialContextFactory/Context, tried in order
 * </ol>
 */

public abstract class FederationFactory implements ObjectFactory, InitialContextFactory {

	/**
	 * The federation table is a Map and this string key stands for the missing selector, i.e. the
	 * initial-context entry.
	 */
	private static final String NULL = "null";						// a null hashtable entry

	/**
	 * Set by getInitialContext to the concrete subclass name.
	 */
	final static public String FEDERATION_FACTORY_INITIAL = "java.naming.federation.factory.initial";
	// Environment property recording the federation factory class that created the initial context

	/**
	 * Obtain the Federation table for this object instance.
	 */
	protected abstract Map getFederationTable(Hashtable env) throws NamingException;

	/*-----------------------------------------------------------------------------
	 * Creates the initial context from the federation table entry for "null"
	*------------------------------------------------------------------------------*/
	public Context getInitialContext(Hashtable env)
		throws NamingException {

	// append this factory to the object factories list
	String factory = (String)env.get(Context.OBJECT_FACTORIES);
	// Appended after existing factories, so those configured earlier are still tried first. The
	// caller's env is modified in place.
	String wm = this.getClass().getName();

	if ( factory == null || (factory.length() == 0)) factory = wm;
	else factory = factory + ":" + wm;

	env.put(Context.OBJECT_FACTORIES, factory);

	// put our own Federation Factory in there, to indicate what we've done
	env.put(FEDERATION_FACTORY_INITIAL, wm);
	// Remove any CannotProceedException left in the environment
	env.remove(NamingManager.CPE);

	try {
		Map table = getFederationTable(env);		// may throw an exception if no initial context

		if (table == null)
			throw new NoInitialContextException("No federation table.");

		// The value may be a factory, a context or a Vector of either; see
		// getInitialContext(Object, Hashtable).
		Object context = table.get(NULL);		// null for "just go get an initial context"
		if (context == null)
			throw new NoInitialContextException("No federation table entry for initial context.");

		Context result = getInitialContext(context, env);
		if (result == null)
			throw new NoInitialContextException("No initial contexts found.");
		return result;

		}
	catch (NamingException e) {throw e;}
	catch (RuntimeException e) {throw e;}
	}



	/*-----------------------------------------------------------------------------
	* Implementation of the ObjectFactory create entry call
	*    obj: a Reference carrying an "nns" address
	*    name: the name of the object
	*    ctx: the context within which this is being processed
	*    env: the environment that is used in creating this object
	* Returns Context for the next level; may throw NamingException
	*
	* @see ObjectFactory#getObjectInstance
	*------------------------------------------------------------------------------ */
	@SuppressWarnings("unchecked")
	public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env) throws Exception {

	// Returning null lets NamingManager go on to the next factory in the list.
	if (obj == null || name == null || ctx == null || env == null) return null;
	if (!(obj instanceof Reference)) return null;

	RefAddr target = ((Reference)obj).get("nns");
	if (target == null) return null;

	// A trailing empty component, as in "a/b/", marks the next naming system; it is stripped
	// before the federation lookup.
	if (!name.isEmpty()) {
			if (name.get(name.size() - 1).length() == 0) name = name.getPrefix(name.size() - 1);		// remove trailing empty name
		}

	return getNextContext(target.getContent(), name, ctx, env);
}
	/*-----------------------------------------------------------------------------
	 * Routine able to search through Federationtable
	*------------------------------------------------------------------------------*/
	@SuppressWarnings("unchecked")
	protected final Context getNextContext(Object selector, Name name, Context ctx, Hashtable env)
		throws NamingException {

	// Entries are tried in the map's iteration order and the first non-null context wins, so the
	// map type sets precedence.
	Map table = getFederationTable(env);
	if (table == null) return null;

	Attributes rootAttributes = null;		// attributes of the name, fetched once for filter processing
	String[] rootName = null;				// cache the last name component for Filter processing
	try {
		for (Iterator c = table.entrySet().iterator(); c.hasNext(); ) {

			Map.Entry entry = (Map.Entry)c.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			if (value == null) continue;			// just in case

			// The subclass hook gets first chance at every entry, before the Class or filter
			// matching below.
			Context result = getNextContext(key, value, selector, name, ctx, env);

			if (result != null) return result;

			if (key instanceof Class) {
				if (((Class)key).isInstance(selector)) {
					result = getInitialContext(value, env);
					if (result != null) return result;
				}
			} else if (key instanceof EvalFilter && ctx instanceof DirContext) {
				// Attributes are read at most once per call; if reading fails, filter entries are
				// skipped rather than failing the resolution.
				if (rootAttributes == null) {
					try { rootAttributes = ((DirContext)ctx).getAttributes(name);}
					catch (NamingException ex) { continue;}
					}
				if (rootName == null) {
					// An empty name gives the filter an empty string as the component.
					if (name.isEmpty())
						rootName = new String[] {""};
					else
						rootName = new String[] {name.get(name.size() - 1)};	// just last name
					}
				if (((EvalFilter)key).evaluate(rootName, true, rootAttributes)) {
						 Context sub = getInitialContext(value, env);
						if (sub != null) return sub;
					}
				}
		}
	} catch (NoSuchElementException ignored) {}
	return null;
}
/**
 * Returning null leaves matching to the built-in Class and filter rules.
 */
@SuppressWarnings("unchecked")
	protected Context getNextContext(Object key, Object value, Object selector, Name name, Context ctx, Hashtable env)
		throws NamingException {
    // does nothing
	return null;
	}

/**
* Obtain an Initial Context using the Federation Table classification information.
* @throws NamingException If a factory in the table fails
*/
@SuppressWarnings("unchecked")
	protected Context	getInitialContext(Object ctx, Hashtable env)  throws NamingException {
	// Vector members are tried in order; nested Vectors are followed recursively and the first
	// non-null context is returned.
	if (ctx instanceof java.util.Vector) {
		 Enumeration x = ((Vector)ctx).elements();
		try {
			  do {
			 		Context result = getInitialContext(x.nextElement(), env);
					if (result != null)  return result;
				} while (true);
			}
		catch (NoSuchElementException ignored)	{}
		return null;
		}
	else if (ctx instanceof InitialContextFactory) {
	// Only NoInitialContextException is absorbed so the next alternative can be tried; other
	// naming errors propagate.
	try {   return ((InitialContextFactory)ctx).getInitialContext(env);	}
		catch (NoInitialContextException x) {}
		return null;
		}
	else if (ctx instanceof Context)
		return (Context)ctx;
	else
			return null;
		}
/**---------------------------------------------------------------------------------
 * Adds an entry to the list registered under the given key
 * @param listCarts		The Table into which the entry will be registered
 * @param leftside		The pattern for activating the registration (usually class or filter)
 * @param rightside		The context factory, or Context itself
*/
@SuppressWarnings("unchecked")
	protected void  registerNameSpace(Map listCarts, Object leftside, Object rightside) {
   // Each key maps to a Vector, so repeated registrations add alternatives in call order instead
   // of replacing the earlier one.
   Vector entry = (Vector)listCarts.get(leftside);
		if (entry == null) entry = new Vector(2);	 // at least a new key here
		entry.addElement(rightside);
		listCarts.put(leftside, entry);
}
}
