package com.jalnotor.tta.common.jndi.auth;

import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.provider.file.FileArchiveContext;
import com.jalnotor.jndi.provider.file.FileArchiveModel;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Base class for file archive contexts that are protected by a
 * <CODE>PrivatePolicy</CODE>. The policy is taken over from a parent
 * <CODE>PrivateFileArchiveContext</CODE> or, for a root context, created
 * for the context's resource name and permitted role.
 */
    public abstract class 
PrivateFileArchiveContext
extends
    FileArchiveContext {

/**
 * This is the policy that controls the nature of this context and
 * therefore of all of its children. This property has been initialized
 * by the very first context in its derivation tree and is not overridden
 * in a successional <CODE>copy()</CODE> operation.
 */
IAuthPolicy			policy;

//	Constructs a new directory context from an existing one.
//
public PrivateFileArchiveContext( 
    final PrivateFileArchiveContext	context)
    throws
        NamingException {
    // The superclass copy must run first; the policy is then shared by reference, so every copy
    // and child keeps the policy object of the root context.
    super(context);

	// Taking the policy over instead of building a new one keeps copies under the same access
	// rules as their source.
	policy = context.policy;
}

/**
 * Constructs a context whose policy, if not inherited from the parent,
 * permits all operations.
 *
 * @param	home		The environment of the new context.
 * @param	parent		This context's parent.
 * @param	resourceName	The name the policy grants access to.
 * @param	content		The model of the archive.
 * @param	permittedRole	The role the policy grants access to.
 * @throws	NamingException	This context could not be instantiated.
 */
protected
PrivateFileArchiveContext(
    final Hashtable				home,
    final SimplePartialCompositeContext	parent,
    final String				resourceName,
    final FileArchiveModel		content,
    final String				permittedRole)
throws
    NamingException {
    // 511 is nine set bits (0x1ff), the value used throughout this package for "all operations".
    this(home, parent, resourceName, content, permittedRole, 511);
}

/**
 * Constructs a context. If the parent is a
 * <CODE>PrivateFileArchiveContext</CODE>, its policy is shared;
 * otherwise a new <CODE>PrivatePolicy</CODE> is created.
 *
 * @param	home		The environment of the new context.
 * @param	parent		This context's parent.
 * @param	resourceName	The name the policy grants access to.
 * @param	content		The model of the archive.
 * @param	permittedRole	The role the policy grants access to.
 * @param	operations	The operations permitted by a newly created policy.
 * @throws	NamingException	This context could not be instantiated.
 */
protected
PrivateFileArchiveContext(
    final Hashtable				home,
    final SimplePartialCompositeContext	parent,
    final String				resourceName,
    final FileArchiveModel		content,
    final String				permittedRole,
    final int					operations)
throws
    NamingException {
    super(home, parent, resourceName, content);

	// A parent that is not a PrivateFileArchiveContext carries no policy, so this context becomes
	// a root; resourceName, permittedRole and operations only take effect in that case.
	if (parent instanceof PrivateFileArchiveContext)
	{	policy = ((PrivateFileArchiveContext) parent).policy;
	}
	else
	{	policy = new PrivatePolicy(resourceName, permittedRole, operations);
	}
}

//	We override the context's authorisation policy.
//
@Override
protected IAuthPolicy
getAuthPolicy()
throws
    NamingException {
    // Returns the shared policy, so every context in one derivation tree is checked by the same
    // PrivatePolicy instance.
    return policy;
}
}
