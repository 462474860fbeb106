package com.jalnotor.jndi.auth;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Interface for delegation from an IAuthAgent
 */
public interface IAuthPolicy extends IAuth {

	/**
	 * Filter for a 'may perform' query.
	 * Note that not all such methods are strictly 'permissions' methods,
	 * since an operation may be intercepted and rejected on grounds of network universe,
	 * cardinality of request, type of request etc.
	 * @param queryOp bitfield of requested operations, especially DELETE, MODIFY, LIST, RENAME, SEARCH.
	 * Can be zero for none.
	 * @param target The target object for the request. Required.
	 * @param ref The reference object of request (such as the target's Binding Object).  Optional.
	 * @param optionalId The agent on whose behalf the method is called, if applicable; can be null.
	 * @param environment The environment for JNDI operations
	 * @return true if the policy chain may allow the whole operation
	 * @throws NamingException  if any of (usually) any of the following exceptions are encountered:
	 * <pre>
	 * OperationNotSupported	- If this IAuthAgent operation does not support authentication.
	 * NoInitialContext			- If cannot create an initial context.
	 * NamingSecurity			- If violation of security is encountered.
	 * AuthenticationException 	- If there is a failure authenticating to the context specified in the environment.
	 * NoPermission				- If there is insufficient permission to list or read the necessary 
	 * invisible information from this authentication agent.
	 * NamingException 			- For any other non-recoverable naming exceptions.
	 * </pre>
	 * @see IAuthAgent#performsRole(Hashtable, String)
	 * @see IAuthAgent#representsName(Hashtable, String)
	 * @see IAuthAgent#supplyFreshCredentials()
	 * @see IAuthAgent#mayPerform(int, ILazyNameClassPair, ILazyNameClassPair, IAuthPolicy, Hashtable)
	 */
	public boolean mayPerform(
		int queryOp,
		ILazyNameClassPair target,
		ILazyNameClassPair ref,
	    IAuthAgent optionalId,
		Hashtable environment) throws NamingException;
}
