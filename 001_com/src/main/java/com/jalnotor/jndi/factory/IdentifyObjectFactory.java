package com.jalnotor.jndi.factory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Factory whose references carry the target object itself rather than data to rebuild it, so
 * dereferencing hands back the same instance.
 */
public class IdentifyObjectFactory implements ObjectFactory {
/**
* <p> Null Object Factory
* <p> This ObjectFactory returns a reference to the original Object.
* <p> Of limited use for ordinary namespaces, as the implicit Factory is <i>not</i> included in
* the reference
* @see ObjectFactory
*/
	static final String  REFADDR_TYPE = "Object";

/**
* Returns a Reference for the Object provided.  Currently does not invoke any other factories.
* @param target The Object to be returned
* @return <tt>Reference</tt> which when dereferenced returns the Object passed as the argument.
*/
	@SuppressWarnings("unchecked")
	public Reference  getReference (Object target) {

		RefAddr	 refAddr = new RefAddr(REFADDR_TYPE) {
			public Object getContent() {
				return target;
			}
		};
		// The factory location is null, so this class must already be loadable by whoever
		// dereferences the reference; target must not be null here.
		return new Reference(target.getClass().getName(), refAddr, this.getClass().getName(), null);
	}
/**
* The corresponding static Factory.  If the reference has an address of type "Object",
* then the content of that address is returned.  Currently, does
* not invoke any other factories.  If the Address type is not of the expected form,
* returns null.
*/
	@SuppressWarnings("unchecked")
	public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env)
	// obj: the object to convert
	// name: the name of this object relative to ctx, or null if no name
	// ctx: the context relative to which the name parameter is specified, or null if name relative to default initial context
	// env: the possibly null environment that is used in creating this object
				throws Exception {

		// Anything that is not a Reference, or lacks an "Object" address, yields null so that
		// other factories may be tried.
		if (obj instanceof Reference) {
			RefAddr target = ((Reference)obj).get(REFADDR_TYPE);
			if (target != null)
				return target.getContent();
			}
		return null;		// no return Object
	}
}
