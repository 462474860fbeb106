/*
 * Accepts a credential whenever the UserManager can find at least one matching user object,
 * without checking any password. authenticate fails with a NameNotFoundException when the search
 * finds nothing; otherwise it returns a response carrying every matching DN under
 * result.USERSEARCH_DN.
 */
package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Collection;

import javax.naming.NamingException;

/**
 * Authenticator that succeeds for any credential whose user can be found.
 * 
 */
public class PermissiveAuthAgent extends AuthAgent {

	/**
	 * Constructs the auth agent with the specified service.
	 * 
	 * @param userManager
	 */
	public PermissiveAuthAgent(UserManager userManager)
			throws DirectoryServiceException {
		super(userManager);
	}

	/**
	 * Authenticates the specified credential
	 * 
	 * return authentication response
	 * 
	 * @throws NamingException
	 */
	@Override
	public DirectoryResponse authenticate(Credential credential, DirectoryControls controls)
			throws NamingException {
		// Unlike the LDAP and Kerberos agents, the caller's controls go to the search as given,
		// not merged with getControls().
		Collection<String> userObjects = userManager.findUserObjects(credential,controls);
		if (userObjects.size() == 0) {
			NameNotFoundException nnfe = new NameNotFoundException("Failed to find user",
					null, credential.getName());
			Logger.throwing(this, "Failed to find user {0} : {1}",
					new Object[] { credential, nnfe });
			throw nnfe;
		}
		DirectoryResponse res = new DirectoryResponse(controls);
		// Every match is returned and several matches are not treated as ambiguous; two found
		// users give a two-element DN array.
		res.addResultData("result.USERSEARCH_DN",
				userObjects.toArray(new String[userObjects.size()]));
		return res;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public String getAuthMode() {
		return AUTH_PERMISSIVE;
	}
}
