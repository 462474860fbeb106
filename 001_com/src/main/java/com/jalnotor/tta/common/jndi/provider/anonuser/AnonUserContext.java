package com.jalnotor.tta.common.jndi.provider.anonuser;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * This class provides access to the anonuser namespace.
 * <p>
 * Different subclasses of this are used to implement different
 * facades to the anonuser namespace.
 */
    public class 
AnonUserContext
extends
    SimplePartialCompositeContext {
/**
 * Also the protocol name, since PROTOCOLNAME is set from this value.
 */
private final static String NAMESPACEID = "anon";

//	Constructs a new directory context from an existing one.
//
public AnonUserContext(
    final AnonUserContext   ctx)
throws
    NamingException {
    super(ctx);
}

/**
 * Constructs a context below the given parent.
 */
public AnonUserContext(
	final Hashtable				environment,
	final AnonUserContext	parentContext,
	final String				relativeName
)
throws
    NamingException
{
    super(environment, parentContext, relativeName);
}

/**
 * @return the namespace identifier of anonuser internal JNDI namespaces
 */
@Override
public final String
getNameSpaceID()
{
    return NAMESPACEID;
}
//	for the empty name, returns attributes holding only the object class
//
@Override
protected Attributes 
f_getAttributes(
	final FlatName				name,
	final String[]				attrIds,
	final Continuation			cont
)
throws
    NamingException {
	// A non-empty name is resolved first and asked for its own attributes; in this class
	// f_lookupLink rejects every non-empty name, so only subclasses reach here.
	if (!isEmpty(name))
	{	return ((DirContext) f_lookupLink(name, cont))
                                                .getAttributes("", attrIds);
	}

    // The empty name denotes the namespace itself, which carries only an object class with no
    // values.
    Attributes attrs = new SchemaBasedAttributes(getSchema(""));

    attrs.put(simpleObjectclass(new String[0]));

	return stripAttributes(attrs, attrIds);
}

/**
 * @return the protocol name required for JNDI provider properties in
 *				anonuser namespaces
 */
@Override
protected String
getPropertyProtocolName() {
    return PROTOCOLNAME;
}
/**
 * @return a copy of this context; any non-empty name is not found
 */
@Override
protected Object
f_lookupLink(
	final FlatName		name,
	final Continuation	cont) throws
        NamingException {
    // This base context binds nothing; only the empty name resolves, to a copy of this context.
    if (!isEmpty(name))    
        throw  nameNotFound(name, cont);

    return copy();
}

/**
 * Static initialisation order: NAMESPACEID is declared above, so this constant is already set when
 * used.
 */
private final static String PROTOCOLNAME = NAMESPACEID;
}
