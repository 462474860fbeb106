/*
 * Maps a messaging service onto a JNDI context that has no child contexts: each message lives as
 * attributes reached by a name of at most federationDepth components. Lookups and attribute reads
 * go through getMessageAttributes, and binds to the fixed names send, clear and resend run the
 * matching abstract operation. Unbind and attribute changes both end in setMessageAttributes.
 * Subclasses supply storage and delivery through the abstract hooks, while this class turns their
 * ConfigException and DataAccessException into javax.naming exceptions.
 */
package com.jalnotor.tta.common.jndi.provider.messaging;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.PartialCompositeContext;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.data.DataAccessException;

import java.util.Hashtable;

import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
	Base messaging model used by user, array, and server messaging. Messages are
	represented as attributes on the root context; all operations are done on
	attributes. Binding to one of the names 'send', 'clear' or 'resend' initiates
	that operation. There is no modeling of subcontexts to represent messages.
*/
public abstract class MessageContext extends PartialCompositeContext
{
	/**
	 * Operation names for pc_bind, matched against the whole name string without regard to case,
	 * so "SEND" also sends.
	 */
	public static final String SEND		= "send";
	public static final String CLEAR	= "clear";
	public static final String RESEND	= "resend";

	public MessageContext(Hashtable environment) throws NamingException
	{
		super( environment, null );
	}

	/**
	 * There are no links here, so resolving a link is the same as a plain lookup.
	 */
	protected Object pc_lookupLink(CompositeName name, Continuation continuation) throws NamingException
	{
		return( pc_lookup(name, continuation) );
	}

	protected Object pc_lookup(CompositeName name, Continuation continuation) throws NamingException
	{
		// An empty name always passes; a name with more components than federationDepth, such as
		// "a/b" at depth 1, cannot be resolved here.
		if ((!isEmpty(name)) && (name.size() > federationDepth))
		{
			throw( new CannotProceedException() );
		}
		else
		{
			// A lookup yields the message's attribute set, not a bound object, because messages
			// exist only as attributes.
			return pc_getAttributes( name, null, continuation );
		}
	}

	protected NamingEnumeration pc_list(CompositeName name, Continuation continuation) throws NamingException
	{
		throw( new OperationNotSupportedException() );
	}

	protected NamingEnumeration pc_listBindings(CompositeName name, Continuation continuation) throws NamingException
	{
		// Delegates to pc_list, so listing bindings is not supported either.
		return( pc_list(name, continuation) );
	}

	/**
		Returns the attributes of the named message, or of the root message when
		the name is empty.
	*/
	protected Attributes pc_getAttributes(CompositeName name, String[] attrIds, Continuation continuation) throws NamingException
	{
		if (name.size() > federationDepth)
		{
			throw( new CannotProceedException() );
		}
		else
		{
			Attributes retVal = new BasicAttributes();
			try
			{
				// Only the first component picks a message; an empty name reads the root message.
				String subName  = ((name.size() == 0) ? null : name.get(0));
				if (subName != null)
					retVal = getMessageAttributes(subName);
				else
					retVal = getMessageAttributes();
			}
			catch (ConfigException xc)
			{
				// Only the message text of the config error is kept in the ConfigurationException.
				throw( configurationException(xc) );
			}
			catch (DataAccessException dae)
			{
				throw( namingException(dae) );
			}
			return( retVal );
		}
	}

	protected void pc_bind(CompositeName name, Object obj, Attributes attrs,
			Continuation continuation) throws NamingException
	{
		if (name.size() > federationDepth)
		{
			throw( new CannotProceedException() );
		}
		else
		{
			try
			{
				// The whole composite name is compared, so "send" matches but a name like "x/send"
				// falls through to the unknown-operation error.
				String subName  = (name.toString());
				// The unknown-operation NamingException thrown in this try is not caught by the
				// catches below and reaches the caller unchanged; resend ignores attrs.
				if (subName.equalsIgnoreCase(SEND))
					sendMessage( attrs );
				else if (subName.equalsIgnoreCase(CLEAR))
					clearMessage( attrs );
				else if (subName.equalsIgnoreCase(RESEND))
					resendMessage();
				else
					throw( new NamingException("Unknown messaging operation") );
				return;
			}
			catch (ConfigException xc)
			{
				throw( configurationException(xc) );
			}
			catch (DataAccessException dae)
			{
				throw( namingException(dae) );
			}
		}
	}

	protected void pc_unbind(CompositeName name, Continuation continuation) throws NamingException
	{
		if (name.size() > federationDepth)
		{
			throw( new CannotProceedException() );
		}
		else
		{
			try
			{
				Attributes newAttrs = null;
				// An empty name gives null attributes; a name such as "greeting" stores a body of
				// "greeting=".
				String subName = ((name.size() > 0) ? name.toString() : null);
				if (subName == null)
				{	
					newAttrs = null;
				}
				else
				{
					newAttrs = new BasicAttributes();
					newAttrs.put( "body", (subName + "=") );
				}
				setMessageAttributes( newAttrs );
				return;
			}
			catch (ConfigException xc)
			{
				throw( configurationException(xc) );
			}
			catch (DataAccessException dae)
			{
				throw( namingException(dae) );
			}
		}
	}

	protected void pc_modifyAttributes(CompositeName name, int mod_op, Attributes newAttrs,
			Continuation continuation) throws NamingException
	{
		if (name.size() > (federationDepth))
		{
			throw( new CannotProceedException() );
		}
		else
		{
			// mod_op is not consulted: null attributes act as an unbind, and any other set goes to
			// setMessageAttributes whatever the operation.
			if (newAttrs == null)
			{
				pc_unbind( name, continuation );
			}
			else
			{
				try
				{
					setMessageAttributes( newAttrs );
					return;
				}
				catch (ConfigException xc)
				{
					throw( configurationException(xc) );
				}
				catch (DataAccessException dae)
				{
					throw( namingException(dae) );
				}
			}
		}
	}

	/**
		NamingException helper
	*/
	protected static NamingException namingException(Throwable x)
	{
		// An existing NamingException is returned as it is rather than wrapped again.
		if (x instanceof NamingException)
			return( (NamingException)x );
		NamingException retVal	= new javax.naming.NamingException( x.getMessage() );
		retVal.setRootCause(x);
		return( retVal );
	}

	/**
	 * Storage and delivery hooks that subclasses implement; any of them may throw the config or
	 * data errors that callers here convert.
	 */
	protected abstract Attributes getAllMessageAttributes() throws NamingException, ConfigException, DataAccessException;

	protected abstract Attributes getMessageAttributes(String attrId) throws NamingException, ConfigException, DataAccessException;

	protected abstract Attributes getMessageAttributes() throws NamingException, ConfigException, DataAccessException;

	protected abstract void setMessageAttributes(Attributes attrs) throws NamingException, ConfigException, DataAccessException;

	protected abstract void sendMessage(Attributes attrs) throws NamingException, ConfigException, DataAccessException;

	protected abstract void clearMessage(Attributes attrs) throws NamingException, ConfigException, DataAccessException;

	public abstract void resendMessage() throws NamingException, ConfigException, DataAccessException;

	private ConfigurationException configurationException(ConfigException x)
	{
		return new ConfigurationException(x.getMessage());
	}

	/**
	 * Unlike the static helper, this overload always wraps, even when given a NamingException.
	 */
	private NamingException namingException(Exception x)
	{
		NamingException retVal = new NamingException(x.getMessage());
		retVal.setRootCause(x);
		return( retVal );
	}

	/**
	 * Greatest number of name components the context accepts; at 1 only single names such as
	 * "send" pass.
	 */
	protected int federationDepth = 1;
}
