package com.jalnotor.tta.common.jndi.provider.session;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.TerminalContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.sessions.SessionObject;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;

/**
 * This is a generic object that can be referenced without concrete knowledge of its implementation
 * 
 */
public class SessionObjectContext extends SessionContext implements TerminalContext
{

	/**
	 * Subclasses cast this field to their own session type, so it must hold the type each
	 * constructor was given.
	 */
	protected SessionObject sessionObject;

	public SessionObjectContext(Hashtable<?, ?> environment, SessionObject sessionObject, SessionContext parent, String path)
			throws NamingException
	{
		super(environment, parent, path);
		// Stored after the superclass constructor returns, so the field is still unset while that
		// constructor runs.
		this.sessionObject = sessionObject;
	}

	/**
	 * Copy constructor.
	 */
	public SessionObjectContext(SessionObjectContext parentCtx) throws NamingException
	{
		super(parentCtx);
		sessionObject = parentCtx.sessionObject;
	}

	/**
	 * Overriding created leaf operation for retrieval of object's attribute values.
	 */
	@Override
	protected Attributes f_getAttributes(FlatName path, String[] attrIds, Continuation contCtx) throws NamingException
	{
		// if path is non-empty, throw an exception
		if (!isEmpty(path))
		{
			// A leaf has no children, so any remaining name component is reported as not found.
			throw nameNotFound(path, contCtx);
		}
		// get attributes defined for the context.
		Attributes attrs = super.f_getAttributes(path, attrIds, contCtx);

		// add in the attributes defined by custom schema, with cookie added separately.
		attrs.get(AttributeNames.LCOBJECTCLASS).add("scottasession");
		// These values are put into schema-based attributes, so each identifier must exist in the
		// session schema.
		attrs.put("scottasessionid", sessionObject.getSessionID());
		attrs.put("scottasessionowner", sessionObject.getLorranixUser());
		attrs.put("scottasessiontemplateowner", sessionObject.getTemplateOwner());
		attrs.put("scottasessionclientip", sessionObject.getClientIP());
		attrs.put("sgdsessionxforwardclientip", sessionObject.getXForwardClientIP());
		attrs.put("sgdsessiontccclientip", sessionObject.getTCCClientIP());
		attrs.put("scottasessionsecurity", sessionObject.getConnectionSecurity());
		attrs.put("scottasessionpeerdnsname", sessionObject.getPeerDNSName());
		attrs.put("scottasessionexternaldnsname", sessionObject.getExternalDNSName());

		// return remaining attributes requested.
		return stripAttributes(attrs, attrIds);
	}

	/**
	 * Overriding non-compound terminal destroySubcontext().
	 */
	@Override
	protected void f_destroySubcontext(FlatName path, Continuation contCtx) throws NamingException
	{
		// destroy context is just an alias for unbind in our implementation
		f_unbind(path, contCtx);
	}

	/**
	 * Creates an attribute with the given id holding the given values.
	 */
	protected Attribute newAttribute(String id, Object[] vals)
	{
		// vals must not be null; an empty array gives an attribute with no values.
		Attribute attr = new BasicAttribute(id);
		for (int i = 0; i < vals.length; i++)
			attr.add(vals[i]);
		return attr;
	}
}
