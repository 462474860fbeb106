package com.jalnotor.jndi.auth;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * An interface that describes contexts of authentication information
 * in other words a "virtual context factory", where the JNDI "context" here may not be a
 * semantically lawful JNDI context, but it is a context for looking up, and performing
 * operations on, local and (imported) remote authorisation and/or authentication information
 * for a subject in the current security context.
 * An IAuthAgent may, or may not, be <span class="strong">logged</span> in
 * to a specific "Accounting"-style directory, or other repository of personal user-profile data.
 * 
 * 
 */
public interface IAuthAgent extends IAuth, Cloneable {

	/**
	 * The name of the context environment property whose value is a reference
	 * to the authentication agent.
	 * <p>The value of this property is an instance of IAuthAgent.
	 */
	public static final String AUTH_AGENT_PROP = "java.naming.auth.agent";

	/**
	 * The name of the URL for the remote resource (such as a directory service) that represents or contains
	 * this authentication agent.
	 */
	public static final String RESOURCE_URL_PROP =
		"java.naming.auth.resource.url";
	/**
	 * The name of the string id of the originating identified
	 * subject who is to authenticate to the target system.
	 * This property is optional; it may be used in addition to a distinguishedName/Name,
	 * for instance to control auto-generation of security context credentials
	 */
	public static final String USER_ID_PROP =
		"java.naming.auth.uid";

	/**
	 * Compares this agent with another object for equality.
	 */
	@Override
	public boolean equals(Object obj);

	/**
	 * Returns a hopefully non-null array of x500 distinguished names representing the names 
	 * of this authentication agent.
	 * @param thisEnvironment IAuthAgent implementations should consult this environment for 
	 * any required contextual information.  This environment belongs to the context that 
	 * chose to dereference this IAuthAgent (also consult AUTH_AGENT_PROP).  If the environment 
	 * contains no relevant information, the implementation should revert to the current embedded 
	 * state of the IAuthAgent as closely as possible.
	 * @return a non-null array (possibly of zero length) of x500 distinguished names 
	 * @throws NamingException if any of (usually) any of the following exceptions are encountered:
	 * <pre>
	 * OperationNotSupportedException - If this IAuthAgent implementation does not support real-world directory operations with JNDI context.
	 * NoInitialContextException 	- If cannot create an initial context.
	 * NamingSecurityException 		- If violation of security is encountered.
	 * AuthenticationException 		- If there is a failure authenticating to the repository.
	 * NoPermissionException 		- If there is insufficient permission for the agent to 
	 * access the authentication repository and retrieve this information.
	 * NameNotFoundException 		- If no subcontext exists for this IAuthAgent implementation.
	 * NamingException 				- For any other non-recoverable naming exceptions.
	 * </pre>
	 * @see #getRoles(Hashtable thisEnvironment, String)
	 * @see #representsName(Hashtable, String)
	 */
	public String[] getNames(Hashtable thisEnvironment) throws NamingException;
	
	/**
	 * Returns a hopefully-non-null array of x500 distinguished names representing the roles 
	 * of this authentication agent.
	 * @param thisEnvironment IAuthAgent implementations should consult this environment for 
	 * any required contextual information.  This environment belongs to the context that 
	 * chose to dereference this IAuthAgent (also consult AUTH_AGENT_PROP).  If the environment 
	 * contains no relevant information, the implementation should revert to the current embedded 
	 * state of the IAuthAgent as closely as possible.
	 * @return a non-null array (possibly of zero length) of x500 distinguished role names 
	 * @throws NamingException if any of (usually) any of the following exceptions are encountered:
	 * <pre>
	 * OperationNotSupportedException - If this IAuthAgent implementation does not support real-world directory operations with JNDI context.
	 * NoInitialContextException 	- If cannot create an initial context.
	 * NamingSecurityException 		- If violation of security is encountered.
	 * AuthenticationException 		- If there is a failure authenticating to the repository.
	 * NoPermissionException 		- If there is insufficient permission for the agent to 
	 * access the authentication repository and retrieve this information.
	 * NameNotFoundException 		- If no subcontext exists for this IAuthAgent implementation.
	 * NamingException 				- For any other non-recoverable naming exceptions.
	 * </pre>
	 * @see #getRoles(Hashtable thisEnvironment, String)
	 * @see #getNames(Hashtable)
	 * @see #performsRole(Hashtable, String)
	 */
	public String[] getRoles(Hashtable thisEnvironment) throws NamingException;
	
	/**
	 * 
	 * <p>
	 * Returns a non-null array of x500 distinguished role names which the given agent
	 * exercises when acting on behalf of this agent.
	 * @param thisEnvironment The environment for this IAuthAgent instance
	 * @param target The other auth agent that this IAuthAgent may act on behalf of. 
	 * @return a non-null array (possibly of zero length) of x500 distinguished role names 
	 * of the given agent who this agent may act as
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
	 * @see #getRoles(Hashtable)
	 * @see #performsRole(Hashtable, String, String)
	 */
	public String[] getRoles(Hashtable thisEnvironment, String target) throws NamingException;
	
	/**
	 * 
	 * <p>
	 * Returns a boolean indicating whether this authentication agent represents, in other words
	 * may issue a JNDI call to, a named context in another directory whose repository
	 * tags it with a given domain name.
	 * @param thisEnvironment Environment containing any relevant information for this auth agent 
	 * @param target name of the context for which the caller of this method seeks a target name
	 * @return true if this agent has given name, otherwise false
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
	 * @see #getNames(Hashtable)
	 * @see #getRoles(Hashtable)
	 */
	public boolean representsName(Hashtable thisEnvironment, String target) throws NamingException;
	
	/**
	 * 
	 * <p>
	 * Returns a boolean indicating whether this authentication agent performs the 
	 * given role, in other words represents the minimal set of privileges embodied 
	 * by the given role (relative to this agent)-- as opposed to mere exercise of that role.
	 * @param thisEnvironment environment for this IAuthAgent instance
	 * @param role name of the role for which the caller of this method seeks
	 * to determine whether the agent assumes that role
	 * @return true if this agent actually represents the given role, otherwise false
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
	 * @see #getRoles(Hashtable)
	 * @see #representsName(Hashtable, String)
	 * @see #performsRole(Hashtable, String, String)
	 */
	public boolean performsRole(Hashtable thisEnvironment, String role) throws NamingException;
	
	/**
	 * 
	 * <p>
	 * Returns a boolean indicating whether this authentication agent performs the 
	 * given role when it acts on behalf of the given agent, 
	 * in other words represents and exercises the minimal set of privileges embodied 
	 * by the given role in relation to the other agent.
	 * @param thisEnvironment environment for this IAuthAgent instance
	 * @param otherAgent identification (name, id, or other) of the target this agent may act on behalf of
	 * @param role name of the role for which the caller of this method seeks
	 * to determine whether the agent assumes that role in relation to the given identification
	 * @return true if this agent actually represents the given role, otherwise false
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
	 * @see #performsRole(Hashtable, String)
	 * @see #getRoles(Hashtable, String)
	 */
	public boolean performsRole(Hashtable thisEnvironment, String otherAgent, String role) throws NamingException;
	
	/**
	 * 
	 * <p>
	 * Returns an object holding the credentials this agent uses for the given resource provider.
	 * @param thisEnvironment The environment for this IAuthAgent instance
	 * @param securityQualifier Can be a principal name, id, auth agent instance, JAAS principal or credential, or
	 * nominally any other qualifer for the security access requested
	 * @param securityContextId An identifier of the security context
	 * @param resourceProviderId The ID or name of the resource provider to obtain the security token for
	 * @return an object which contains security token information
	 * @throws NamingException  if any of the following exceptions are encountered:
	 * <pre>
	 * OperationNotSupported	- If this IAuthAgent operation does not support authentication.
	 * NoInitialContext			- If cannot create an initial context.
	 * NamingSecurity			- If violation of security is encountered.
	 * AuthenticationException 	- If there is a failure authenticating to the context specified in the environment.
	 * NoPermission				- If there is insufficient permission to list or read the necessary
	 * invisible information from this authentication agent.
	 * NamingException 			- For any other non-recoverable naming exceptions.
	 * </pre>
	 * @see #representsName(Hashtable, String)
	 * @see #performsRole(Hashtable, String)
	 */
	public Object getCredentials(String resourceProviderId, String securityContextId, Object securityQualifier, Hashtable thisEnvironment) throws NamingException;

	/**
	 * Returns true if the current operation may perform the operation on the target
	 * (with an optional reference) allowing for identifier aliases 
	 * (such as a group) and other forms of delegation.<p>
	 * This returns true if the operation may perform the operation on the target.
	 * The IAuthAgent is not responsible for anything other than delegating to an IAuthPolicy
	 * to enforce it.
	 * @param op A valid integer constant
	 * @param target The target object for operation op.  Required.
	 * @param ref A reference object for operation op (such as a Binding Object).  Optional.
	 * @param policy the IAuthPolicy to delegate to to implement a policy/access decision
	 * @param thisEnv The environment for this invocation: a calling context should always supply its
	 * own environment.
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
	 * @see #performsRole(Hashtable, String)
	 * @see #representsName(Hashtable, String)
	 * @see #supplyFreshCredentials()
	 * @see IAuthPolicy#mayPerform(int, ILazyNameClassPair, ILazyNameClassPair, IAuthAgent, Hashtable)
	 */
	public boolean mayPerform(int op, ILazyNameClassPair target, ILazyNameClassPair ref, IAuthPolicy policy, Hashtable thisEnv) throws NamingException;

	/**
	 * Indicates that the current operation failed due to lack of credentials for the resource.
	 */
	public void supplyFreshCredentials();

	/**
	 * <p>
	 * Registers a Closeable so that it can be closed later by {@link #logout()}.
	 * @param ctx a new Closeable JNDI context belonging to one of the associated resources.
	 * @param label an (optional) label for the entry such that multiple closeables
	 * can be indexed by associated resources.
	 */
	public void login(Closeable ctx, String label);

	/**
	 * <p>
	 * Disassociates the agent from server-side resources.
	 * <p>
	 * This operation indicates that the client no longer needs to work with a specific 
	 * set of remote directory or other resources.  The IAuthAgent should thus drop 
	 * any open connections associated with these servers.
	 */
	public void logout();
}
