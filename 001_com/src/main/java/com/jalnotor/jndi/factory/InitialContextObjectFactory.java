package com.jalnotor.jndi.factory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.LinkException;
import javax.naming.LinkRef;
import javax.naming.MalformedLinkException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ObjectFactory;

/**
* <p> InitialContext ObjectFactory
* <p> Looks up an absolute name through an InitialContext, or a relative name
* in the given context.<br>
* Relative names are those of the form "./..."
* </p>
* @see ObjectFactory
* @see LinkRef
*/
public class InitialContextObjectFactory implements ObjectFactory {

	/**
	 * Address type under which getReference stores the link name and getObjectInstance reads it
	 * back.
	 */
	static final String  REFADDR_TYPE = "LinkAddress";
	final static String  OBJECT_CLASS_NAME = Object.class.getName();

/**
* Create a <tt>Reference</tt> for a <tt>Context</tt> object.
* @param linkName  a <tt>String</tt> pointer to the object.
* @param className The class name of the referenced object.<br>
*					This can be null.
*/
	@SuppressWarnings("unchecked")
	public Reference  getReference (String linkName, String className) {
		// The link name is stored as plain text and interpreted only when dereferenced: "./x" is
		// relative, anything else absolute.
		RefAddr	 refAddr = new StringRefAddr(REFADDR_TYPE, linkName);
		return new Reference(className, refAddr, this.getClass().getName(), null);
	}
/**
* Resolves the link name carried by the object.
*
* @param obj  a String, Name, LinkRef or Reference holding an absolute name, or a name like "./..."
*			relative to the given context.
*
* @return the object found through an InitialContext for absolute names, or through the
*			given context for relative names.
*
* @see ObjectFactory
*/
	@SuppressWarnings("unchecked")
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
// obj: the object to convert
// name: the name of this object relative to nameCtx, or null if no name
// nameCtx: the context relative to which the name parameter is specified, or null if name relative to default initial context
// environment: the possibly null environment that is used in creating this object
				throws Exception {

// Generate Link Name, for InitialContext or relative Context
		String linkName = null;
		// Strings, Names, LinkRefs and References are all turned into one link name; any other
		// type returns null.
		if (obj instanceof String)
			linkName = (String)obj;
		else if (obj instanceof javax.naming.Name)
			linkName = obj.toString();
		else if (obj instanceof LinkRef)
			linkName = ((LinkRef)obj).getLinkName();
		else if (obj instanceof Reference) {
			RefAddr target = ((Reference)obj).get(REFADDR_TYPE);
			if (target == null)
				return null;
			else
			linkName = (String)target.getContent();
			}
		else			// nothing can be done
			return null;

		try {
			// Absolute names go through a fresh initial context built from getEnvironment, so
			// subclasses can change the environment used.
			if (!linkName.startsWith("./")) {		// fully Initial Context
				Context initCtx = NamingManager.getInitialContext(getEnvironment(environment));
				try {
					return initCtx.lookup(linkName);
					}
				finally {
					initCtx.close();
					}
				}
			else {
				// With no context a relative name has no base to resolve against, so null is
				// returned instead of an error.
				if (nameCtx == null)
					return null;			// relative names can only be resolved in the current context
				// For example "./printers/lp0" is looked up as "printers/lp0" in nameCtx.
				linkName = linkName.substring(2);	// remove the "./" portion
				return nameCtx.lookup(linkName);
				}
			}
		catch (LinkException e) {
			// Link failures are rethrown unchanged so they do not get wrapped as malformed links
			// below.
			throw e;
			}
		catch (NamingException e) {			// add the additional context info about the link
			if (e.getRemainingName() == null)
				throw e;
			// When the whole link name remained unresolved, the link target itself was not found,
			// so it is reported as a malformed link naming this entry.
			if (e.getRemainingName().toString().equals(linkName)) {
				NamingException mle = new MalformedLinkException();
				mle.setRootCause(e);
				mle.setRemainingName(name);
				mle.setResolvedObj(obj);
				throw mle;
				}
			else
				throw e;
			}
		}

	@SuppressWarnings("unchecked")
	protected Hashtable getEnvironment(Hashtable env) {
// Returns environment to use, given environment specified
		return env;
		}
}
