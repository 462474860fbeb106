package com.jalnotor.jndi.extensions;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

/**
* The <tt>ContextNameResolver</tt> is an abstraction of an object which, given a
* context, will return a name appropriate for passing intact to other
* contexts.
* <p>
* The environment property
* <blockquote><tt>java.naming.spi.ContextNameResolver</tt></blockquote>
* in a Context is used to find the object (or a text version of its name).
*/

public interface ContextNameResolver {
	/**
	* The JNDI property whose value is the text or object
	*/
	final static String CNR = "java.naming.spi.ContextNameResolver";

	/**
	 * Returns a <tt>Name</tt> suitable for traversing intact the <tt>Context</tt>
	 * from which the <tt>ContextNameResolver</tt> object was obtained.  Any attempt
	 * to parse or otherwise manipulate the contents of the <tt>Name</tt> has
	 * undefined result.
	 * <p>
	* @param ctx  A <tt>Context</tt> to resolve the name within; this may not be
	*             the context from whose environment property this
	*             <tt>ContextNameResolver</tt> was obtained
	*
	* @return A <tt>Name</tt> suitable for use as a name intact in the source context.
	**/

	Name getResolvedName(Context ctx) throws NamingException ;
}
