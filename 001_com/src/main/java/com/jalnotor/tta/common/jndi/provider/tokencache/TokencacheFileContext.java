package com.jalnotor.tta.common.jndi.provider.tokencache;

import com.jalnotor.jndi.provider.file.FileArchiveModel;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;
import com.jalnotor.tta.common.config.PermissiveLocalServerAuthAgent;
import com.jalnotor.tta.common.jndi.auth.PrivateFileArchiveContext;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SchemaViolationException;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingListener;

public class TokencacheFileContext
	extends PrivateFileArchiveContext
{


	boolean readable = false;

	public TokencacheFileContext(TokencacheFileContext source)
		throws NamingException
	{
		super(source);
		readable = source.readable;
	}

	protected TokencacheFileContext(
		Hashtable theEnv, SimplePartialCompositeContext theEker, String theRoot, FileArchiveModel theMaster)
		throws NamingException
	{
		super(theEnv, theEker, theRoot, theMaster, "Tokenword Cache Administrators");
		if (theEker instanceof TokencacheFileContext)
		{
			// If the parent context is a TokencacheFileContext, it has already
			// determined the read status, so inherit it.
			readable = ((TokencacheFileContext)theEker).readable;
		}
		else
		{
			// togging readability using dot config in root entry
			readable =
					theEnv.containsKey(TokencacheCrypto.CONFIG_KEY1_PROP)
						&&
					theEnv.containsKey(TokencacheCrypto.CONFIG_KEY2_PROP);

			readable |= (!theEnv.containsKey("java.naming.auth.agent")
						 || theEnv.get("java.naming.auth.agent") instanceof PermissiveLocalServerAuthAgent);
		}
	}


	// Inherit javadoc
	protected int simpleAttributeType(
			Attribute key, Attribute oldVal, Attribute newVal)
	{
		String aname = oldVal.getID();
		if (aname.equalsIgnoreCase(AttributeNames.LCOBJECTCLASS))
		{
			return 56;
		}

		for (int c = 0; c < TokencacheFileModel.REQUIRED_COUNT; c++)
		{
			if (aname.equalsIgnoreCase(TokencacheFileModel.getRequiredAttr(c)))
			{
				return 28;
			}
		}

		for (int c = 0; c < TokencacheFileModel.ALLOWED_COUNT; c++)
		{
			if (aname.equalsIgnoreCase(TokencacheFileModel.getAllowedAttr(c)))
			{
				return 12;
			}
		}

		return 2;
	}
	
	protected void f_bind(FlatName name, Object obj, Attributes attrs, Continuation cont)
		throws NamingException
	{
		Attributes ma = checkNewAttributes(obj, attrs);
		super.f_bind(name, obj, ma, cont);
	}

	
	protected void f_rebind(FlatName name, Object obj, Attributes attrs, Continuation cont)
		throws NamingException
	{
		Attributes ma = checkNewAttributes(obj, attrs);
		super.f_rebind(name, obj, ma, cont);
	}


	/**
		Ensures that the attributes for the Tokenword Cache file context are respected.
		@param obj the object being added.
		@param attrs the attributes of the object.
		@return an <code>Attributes</code> object with the attributes modified to
			respect this contexts constraints.

		@throws NamingException if one or more of the rules found in the schema are violated.
	*/

	protected Attributes checkNewAttributes(Object obj, Attributes attrs)
		throws NamingException
	{
		Attributes ma = attrs;
		if (attrs == null && obj instanceof DirContext)
		{	ma = ((DirContext)obj).getAttributes("");
		}

		Attributes na = SchemaBasedAttributes.newInstance(ma, getSchema(""));

		for (int c = 0; c < TokencacheFileModel.REQUIRED_COUNT; c++)
		{
			if (null == na.get(TokencacheFileModel.getRequiredAttr(c)))
			{
				throw new SchemaViolationException("Missing compulsory attribute: " + TokencacheFileModel.getRequiredAttr(c));
			}
		}

		return na;
	}

	/**
		Retrieves the attributes held within this context.  When the context is not
		readable, the token attribute is removed from the result.

		@param attrs the attributes passed on to the superclass.
		@param cont the continuation of this operation.

		@return the attributes of the object.
		@throws NamingException if processing this method fails.
	*/
	protected Attributes getAttributes(Attributes attrs, Continuation cont)
		throws NamingException
	{
		Attributes ma = super.getAttributes(attrs, cont);

		if (!readable)
		{
			ma.remove("scottatokencachetoken");
		}

		return ma;
	}


	public void addNamingListener(
		Name name, String filter, Object[] filterArgs, SearchControls controls, NamingListener nl)
		throws NamingException
	{
		if (readable)
		{
		    super.addNamingListener(name, filter, filterArgs, controls, nl);
		}
		else
		{
			throw namingException(NoPermissionException.class, null);
		}
	}
};
