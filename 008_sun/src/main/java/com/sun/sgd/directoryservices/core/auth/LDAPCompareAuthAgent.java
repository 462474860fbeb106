package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.CompareRequest;
import com.sun.sgd.directoryservices.core.util.LdapControl;

import javax.naming.NamingException;

/**
 * AuthAgent which uses a simple compare to authenticate a user based on 
 * the password attribute.  
 * For use where it is not possible to "bind".
 * 
 */
public class LDAPCompareAuthAgent extends LDAPAuthAgent {

	/**
	 * Constructs the auth agent with the specified service.
	 *
	 * @param userManager
	 */
	public LDAPCompareAuthAgent(UserManager manager) {
		super(manager);
	}

	/**
	 * Authenticates the specified user.
	 *
	 * @param user credential
	 * @return authentication response
	 * @throws NamingException
	 */
	@Override
	protected DirectoryResponse authenticateUser(Credential credential, DirectoryControls overrides) throws NamingException {
		// The pass-through controls were already merged by authenticate, so merging again changes
		// nothing except lookup order.
		DirectoryControls authControls = getControls().merge(overrides);

		// now process the compare
		String pwdField = authControls.getStringValue("user.PASSWORD_ATTRIBUTE", 0);
		try {
			// A null password here throws NullPointerException, and that is wrapped like any other
			// failure.
			CompareRequest request = new CompareRequest(credential.getDistinguishedName(), pwdField, new String(credential.getPassword()), 
			    new LdapControl[] {} );
			return userManager.getService().getConnector().processRequest(request, overrides);
		} catch (Exception e) {
			// Every failure, wrong password included, surfaces as a DirectoryServiceException and
			// not an AuthenticationException, so the caller records it under generic code 49.
			throw new DirectoryServiceException("BOOM",e);
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public String getAuthMode() {
		return AUTH_COMPARE;
	}
}
