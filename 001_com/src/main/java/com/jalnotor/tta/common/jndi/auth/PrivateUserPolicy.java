package com.jalnotor.tta.common.jndi.auth;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.auth.ILazyNameClassPair;

import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * Access is tied to the user named in an attribute of the binding itself, so each user may handle
 * only their own entry.
 */
public class 
PrivateUserPolicy 
implements 
    IAuthPolicy {
/**
 * Name of the attribute holding the user name in a binding.
 */
String			usridAttName;
String			permittedRole;
/**
 * Bit mask of operations open to role holders and owners; global administrators are not bound by
 * it.
 */
int 			permittedOpers;
/**
 * Constructs a policy that grants administration permissions to entities
 * with ApplicationServer administration privilege and in case of successful
 * authentification only to that user instance that is held in the
 * binding.
 *
 * @param	usridAttName
 */
public PrivateUserPolicy(
	final String	usridAttName)
{
	// 511 sets all nine operation bits.
	this(usridAttName, null, 511);
}

/**
 * Constructs a policy that grants entities with the permissions of the
 * named role and entities holding ApplicationServer administration
 * privilege any operation. In case of successful authentification only
 * that user instance may access its binding that is represented by the
 * binding's <CODE>usridAttName</CODE> field.
 *
 * @param	usridAttName
 * @param	role
 */
public PrivateUserPolicy(
	final String	usridAttName,
	final String	role)
{
	this(usridAttName, role, 511);
}

/**
 * Constructs a policy that grants entities with the permissions of the
 * named role permitted operations and entities holding ApplicationServer
 * administration privilege any operation. In case of successful
 * authentification only that user instance may perform permitted
 * operations on its binding that is represented by the binding's
 * <CODE>usridAttName</CODE> field.
 *
 * @param	usridAttName
 *
 * @param	role
 * @param	permittedOpers
 *							Any combination concatenated by OR of
 *							permitted operation bits.
 */
public PrivateUserPolicy(
	final String	usridAttName,
	final String	role,
	final int				permittedOpers)
{
	super();

	this.usridAttName	= usridAttName;
	this.permittedRole		= role;
	this.permittedOpers	= permittedOpers;
}

/**
 * This policy grants to entities with ApplicationServer administration
 * privilege any operation. Within the permitted operations, it grants
 * entities performing the role, and otherwise entities that represent the
 * user names held in the respective attribute of the old and new bindings.
 */
@Override
public boolean
mayPerform(
	final int					oper,
	final ILazyNameClassPair	oldBinding,
	final ILazyNameClassPair	newBinding,
	final IAuthAgent			user,
	final Hashtable				environment)
throws
    NamingException {
	// Global administrators are checked first, so the operation mask below never restricts them.
	if (GlobalAdminPolicy.GLOBALADMIN_POLICY.mayPerform(oper, oldBinding,
                                                                            newBinding, user, environment)
	)
	{	return true;	// ApplicationServer admin is always allowed to...
	}
	// Requests with any bit outside the mask are denied, unlike PrivatePolicy, which defers them.
	if (0 != (oper & ~permittedOpers))
	{	return false;
	}


	if ((permittedRole != null)
		&& (user.performsRole(environment, permittedRole))
	)
	{	return true;
	}
	String user_name = null;
	// Both bindings are checked so a user can neither change nor create an entry naming someone
	// else; a null binding (for example on create or delete) is skipped.
	if (null != oldBinding)
	{	try
		{	if ((null != (user_name = getUsrName(oldBinding)))
				&& !user.representsName(environment, user_name)
			)
			{	return false;
			}
		}
		catch (final NameNotFoundException exception)
		{}
		catch (final NoSuchElementException exception)
		{}
	}
	if (null != newBinding)
	{	try
		{	if ((null != (user_name = getUsrName(newBinding)))
				&& !user.representsName(environment, user_name)
			)
			{	return false;
			}
		}
		catch (final NameNotFoundException exception)
		{}
		catch (final NoSuchElementException exception)
		{}
	}
	// Reached when no binding named another user, including when neither binding carries the
	// attribute.
	return true;
}

private String
getUsrName(
    final ILazyNameClassPair   binding)
throws
    NamingException {

	// A binding that is not a SearchResult throws ClassCastException, which is not caught; a
	// missing attribute or attribute set ends in the NullPointerException caught below.
	try
	{	return ((String) ((SearchResult) binding.getNameClassPair())
                             .getAttributes().get(usridAttName).get());
	}
	catch (final NullPointerException exception)
	{	return null;
	}
}
}
