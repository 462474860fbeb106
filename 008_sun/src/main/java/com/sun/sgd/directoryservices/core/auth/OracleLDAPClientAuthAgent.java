package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.control.OIDPasswordPolicyControl;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.JNDIContextConnection;
import com.sun.sgd.directoryservices.core.connect.OracleLDAPClient;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import oracle.ldap.util.AuthFailureException;
import oracle.ldap.util.User;
import oracle.ldap.util.UtilException;

/**
 * Auth agent which uses the oracle LDAP client to perform authentication.
 * 
 */
public class OracleLDAPClientAuthAgent extends SimpleBindAuthAgent {

	private OracleLDAPClient oldapc = null;

	/**
	 * Constructs the auth agent with the specified service.
	 * 
	 * @param userManager
	 */
	public OracleLDAPClientAuthAgent(UserManager manager)
	throws DirectoryServiceException {
		super(manager);
	}

	// Sets the oracle LDAP client used for authentication
	public void setOLDAPC(OracleLDAPClient oldapc) {
		this.oldapc = oldapc;
	}

	/**
	 * Authenticates the specified user.
	 * 
	 * @param user credential
	 * @return authentication response
	 * @throws NamingException
	 */
	@Override
	protected DirectoryResponse authenticateUser(final Credential credential, final DirectoryControls controls) throws NamingException {
		// The response starts as success, code 0, and stays that way unless control processing
		// changes it.
		final DirectoryResponse authResponse = new DirectoryResponse(DirectoryResponse.SUCCESS, controls);
		LdapContext context = null;
		
		// The controls are built once here and used on the failure path; the success path builds a
		// fresh set.
		LdapControl[] ldapControls = getAuthControls(controls);

		// authenticate the user
		try {
			// setOLDAPC must be called before authentication; oldapc starts as null.
			User userObject = oldapc.getUser(credential.getDistinguishedName());
			context = oldapc.getContext();
			userObject.authenticateUser(context, User.CREDTYPE_PASSWD, 
					new String(credential.getPassword()));
			JNDIContextConnection.processControlResponses(
					authResponse,
					context.getResponseControls(),
					getAuthControls(controls),
					controls);
		} catch (UtilException ue) {
			// if there are password policy control responses, process them
			if (context != null) {
				JNDIContextConnection.processControlResponses(
						authResponse,
						context.getResponseControls(), 
						ldapControls, 
						controls); 
			}
			// if there additional processing passwords, continue
			if (authResponse.getResponse("response.PWDPOLICY") != null) 
				return authResponse;

			// otherwise, throw the authentication exception
			throw handleAuthFailure(credential,ue, ldapControls, controls);
		} finally {
			try {
				// The context is always closed, on success or failure; a failed close is only
				// logged.
				if (context != null) context.close();
			} catch (NamingException ne) {
				Logger.FINE.log(this, "Failed to close context after auth", ne);
			}
		}
		return authResponse; 

	}
	/**
	 * Initialise and return any controls needed for the authentication 
	 * 
	 * @param controls
	 * @return controls needed on authentication
	 * @throws DirectoryServiceException 
	 */
	@Override
	public LdapControl[] getAuthControls(DirectoryControls controls) throws DirectoryServiceException {
		
		ArrayList<LdapControl> ldapControls = new ArrayList<LdapControl>();
		if (controls.isSet("auth.CHECK_PWD_POLICY")) {
			// This uses the OID password-policy control in place of the one the user manager
			// supplies.
			ldapControls.add(new OIDPasswordPolicyControl());		
		}
		return ldapControls.toArray(new LdapControl[ldapControls.size()]);
	}
	
	/**
	 * Utility method to determines if specified exception signifies 
	 * an authentication failure.  For the oracle ldap client, an 
	 * AuthFailureException or a UtilException wrapping an authentication 
	 * naming exception counts as an auth exception. 
	 * 
	 * @param e
	 * @return true if this is an authentication exception
	 */
	@Override
	public boolean isAuthException(Exception e) {
		if (e instanceof AuthFailureException) return true;
		if (e instanceof UtilException) {
			// A UtilException counts only when it wraps a JNDI AuthenticationException; other
			// wrapped errors give code 201.
			return (((UtilException) e).isNamingException() &&
					(((UtilException) e).returnNamingException() instanceof
							AuthenticationException));
		}
		return false;
	}
	
}
