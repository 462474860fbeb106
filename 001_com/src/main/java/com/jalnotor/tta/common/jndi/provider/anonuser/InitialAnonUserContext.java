package com.jalnotor.tta.common.jndi.provider.anonuser;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Initial context of the anonuser namespace. Its bindings are the
 * anonymous users registered with the <CODE>AnonUserModel</CODE>.
 */
public class 
InitialAnonUserContext
extends
    AnonUserContext {

/**
 * Constructs a context below the given parent.
 * @param home the environment
 * @param parent the parent context
 * @param name the relative name
 * @exception javax.naming.NamingException The context could not be created.
 */
public InitialAnonUserContext(
	final Hashtable         home,
	final AnonUserContext   parent,
	final String            name)
throws
    NamingException
{
    super(home, parent, name);
}

/**
 * Constructs a copy of an existing context.
 * @param contxt the context to copy
 * @exception javax.naming.NamingException The context could not be created.
 */
public InitialAnonUserContext(
    final InitialAnonUserContext contxt)
throws
    NamingException {
    super(contxt);

}

/**
 * @param ausu an AnonUserObject
 * @return a new Binding encapsulating the submitted object
 */
private Binding
getBindingInstance(final AnonUserObject ausu)
throws
    NamingException {

	String n = ausu.getName();

	// The binding's object goes through the object factories, so it is normally an
	// AnonUserObjectContext.
	return new Binding(n, getObjectInstance(ausu, new FlatName(n)));
}

//	Looks up a registered anonymous user by the first name component.
@Override
protected Object 
f_lookupLink(
	final FlatName		name,
	final Continuation	continuation)
throws
    NamingException {
	if (isEmpty(name))
		return copy();

	// Only the first component is looked up; any further components are passed with the name to
	// the factory.
	try
	{	final String s = name.get(0);
		final AnonUserObject ausu
				= AnonUserModel.getInstance().getAnonUser(s);
		if (ausu == null)
		{
			throw nameNotFound(name, continuation);
		}
		return getObjectInstance(ausu, name);
	}
	catch (final IllegalArgumentException badname)
	{
		// An IllegalArgumentException from name handling is reported as an invalid name.
		throw namingException(InvalidNameException.class,
														badname, continuation);
	}
}

/**
 * Lists a binding for each registered anonymous user.
 */
@Override
protected NamingEnumeration
f_listBindings(
    final Continuation  cont)
throws
    NamingException {
    // The enumeration is read lazily, so users added or removed during listing may or may not
    // appear.
    final Enumeration ausers = AnonUserModel.getInstance().listAnonUsers();
    return new NamingEnumeration() {
        @Override
        public boolean hasMore() {
            return ausers.hasMoreElements();
        }
        @Override
        public boolean hasMoreElements() {
            return hasMore();
        }
        @Override
        public Object next() throws NamingException {
            return getBindingInstance((AnonUserObject )ausers.nextElement());
        }
        @Override
        public Object nextElement() {
            // nextElement cannot throw NamingException, so a failed binding comes back as null.
            try {
            return next();
            }
            catch (NamingException nexc) {
            }
            return null;
        }
        @Override
        public void close() {}
    };
}

}
