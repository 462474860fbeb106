package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.JNDIContextConnection;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.core.util.LdapControl;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;

/**
 * Abstract base class for LDAP AuthAgents.  Provides standard implementation
 * of authenticate(Credential) method.
 * Subclasses must override the authenticateUser(Credential) method.
 * 
 */
public abstract class LDAPAuthAgent extends AuthAgent {
	/**
	 * Constructs the auth agent with the specified service.
	 * 
	 * @param userManager
	 */
	public LDAPAuthAgent(UserManager userManager) {
		super(userManager);
	}

	/**
	 * Authenticates the specified credential
	 * 
	 * @param user info including new password
	 * @return authentication response
	 * @throws NamingException
	 */
	@Override
	public DirectoryResponse authenticate(Credential credential, DirectoryControls controls) throws NamingException {
		DirectoryControls overrides = getControls().merge(controls);

		// an empty password (length == 0) is invalid Credential unless override
		if (!overrides.isSet("auth.ALLOW_EMPTY_PASSWORDS") && ((credential.getPassword() == null) || (credential.getPassword().length == 0))) {
			AuthenticationException ae = new AuthenticationException("Auth with empty password is not allowed",
					null, new DirectoryResponse(Codes.EMPTY_PWD_NOT_ALLOWED, overrides), credential);
			Logger.throwing(this, "Auth of user {0} with empty password is not allowed : {1}",
					new Object[] {credential, ae });
			throw ae;
		}
		
		// collect the candidate user DNs
		ArrayList<String> userDNs = new ArrayList<String>();
		// An explicit DN skips the search, so there is one candidate at most.
		if (!credential.hasDN()) {
			Collection<String> users = userManager.findUserObjects(credential, overrides);
			Logger.FINEST.log(this, "Found {0} user(s) for {1}", new Object[] { users.size(), credential });
			userDNs.addAll(users);
		} else {
			userDNs.add(credential.getDistinguishedName());
		}

		if (userDNs.isEmpty()) {
			Logger.FINER.log(this, "No user found for {0}", credential);
			// No candidates gives code 207, before any bind is tried.
			throw new AuthenticationException("User not found", null,
					new DirectoryResponse(Codes.NO_SUCH_USER, overrides), credential);
		}

		HashMap<String, DirectoryResponse> successes = new HashMap<String, DirectoryResponse>();
		HashMap<String, NamingException> failures = new HashMap<String, NamingException>();

		for (String userDN : userDNs) {
			Logger.FINE.log(this, "Verifying credentials for {0}", userDN);

			// modify the credentials to include this specific userDN
			credential.addSystemAttribute(new BasicAttribute("dn", userDN));
			try {
				DirectoryResponse response = authenticateUser(credential,  overrides);
				successes.put(userDN, response);
			} catch (PasswordChangeRequiredException pcre) {
				if (pcre.getAuthCredential() == null) {
					pcre.setAuthCredential(credential);
				}
				successes.put(userDN, pcre.getDirectoryResponse());
			} catch (AuthenticationException ae) {
				if (ae.getAuthCredential() == null) {
					ae.setAuthCredential(credential);
				}
				Logger.throwing(this, "Authentication of {0} failed : {1}", new Object[] { credential, ae });
				failures.put(userDN, ae);
			} catch (NamingException ne) {
				Logger.throwing(this, "Authentication of {0} failed : {1}", new Object[] { credential, ne });
				failures.put(userDN, ne);
			}
		}

		// if we have no successes, try to determine failure reason
		if (successes.isEmpty()) {
			NamingException cause = null;

			// The specific cause is kept only when exactly one candidate was tried; with several
			// failures the result is a generic code 49.
			if (failures.size() == 1) {
				cause = failures.values().iterator().next();
			}
			// if the cause is an authexception then by all means just throw it
			if (cause instanceof AuthenticationException) {
				throw (AuthenticationException) cause;
			}

			// in all other cases throw an exception.
			AuthenticationException ae = new AuthenticationException("Invalid Credentials", cause,
					new DirectoryResponse(Codes.INV_CREDS, overrides), credential);
			Logger.throwing(this, "Authentication of {0} failed : {1}", new Object[] { credential, ae });
			throw ae;
		}

		// if we have more than one success, throw ambiguous login error
		if (successes.size() > 1) {
			// Two or more candidates accepting the password is refused, not resolved by picking
			// one.
			throw userManager.getAmbiguousLoginException(successes.keySet(), credential, overrides);
		}

		// we must have exactly one success, grab the results from that
		Map.Entry<String, DirectoryResponse> success = successes.entrySet().iterator().next();
		String userDN = success.getKey();
		// add the user dn to credential attributes
		credential.addSystemAttribute(new BasicAttribute("dn", userDN));
		DirectoryResponse response = success.getValue();

		// if the new password is specified, update the password
		DirectoryResponse passwordChangeResponse =
			passwordChangeIfRequired(credential,overrides);
		if (passwordChangeResponse != null ) {
			// if a password change was done, then we need to
			// repeat the authentication process to ensure that
			// the credentials match the new password.   The
			// authentication process will be repeated with
			// CHECK_PWD_POLICY = false.
			overrides.add("auth.CHECK_PWD_POLICY",false);
			response = authenticateUser(credential,overrides);
		}

		// if the response failed (except password required or expired)
		// we need to throw it since it is not a success
		if (!response.isSuccess()) {
			throw DirectoryServiceUtils.getAPIException(response);
		}


		// With this flag the user lookup is skipped, so there is no LOOKUP data and no AUTH_DN in
		// the response.
		if (overrides.isSet("auth.ALLOW_AUTH_WITHOUT_ID")) {
			return response;
		}
		try {
			String[] lookupAttrs = overrides.getStringValues("auth.EXTRA_RESPONSE_ATTRS");
			DirectoryResponse lookupResponse = userManager.getService().lookup(userDN, lookupAttrs, overrides);
			response.addResultData("result.LOOKUP", lookupResponse.getResultData("result.LOOKUP"));
			response.addResultData("result.AUTH_DN", credential.getDistinguishedName());

			Logger.FINEST.log(this, "User {0} exists in directory", credential);
		} catch (NamingException ne) {
			Logger.FINE.log(this, "Failed lookup of authed user {0} for service {1} : {2}",
					new Object[] { credential, getUserManager().getService(), ne.toString() });
			// A bind that succeeded but whose entry cannot be read is still a failure, code 202.
			response.setCode(Codes.AUTH_CANT_IDENTIFY);
			throw new AuthenticationException("Unable to indentify user credentials",
					null, response, credential);
		}

		if (passwordChangeResponse != null) {
			response.addResponse("response.PWDUPDATE", passwordChangeResponse);
		}
		return response;
	}

	/**
	 * Authenticates the specified user.
	 * 
	 * @param user credential
	 * @param controls that override existing controls
	 * @return authentication response
	 * @throws NamingException
	 */
	protected abstract DirectoryResponse authenticateUser(Credential credential, DirectoryControls controls) throws NamingException;

	/**
	 * Determines the controls needed for an LDAP authentication
	 * 
	 * @param overrides controls that override directory controls
	 * @return the LdapControl[] of controls to add
	 * @throws DirectoryServiceException
	 */
	public LdapControl[] getAuthControls(DirectoryControls overrides) throws DirectoryServiceException {
		ArrayList<LdapControl> ldapControls = new ArrayList<LdapControl>();

		// With no policy control available the bind goes ahead without one; it does not fail.
		if (overrides.isSet("auth.CHECK_PWD_POLICY")) {
			// try to determine password policy
			LdapControl pwdPolCtl = userManager.getPasswordPolicyControl();
			if (pwdPolCtl != null) {
				Logger.FINE.log(this, "Added {0} for password policy checks", pwdPolCtl);
				ldapControls.add(pwdPolCtl);
			} else {
				Logger.FINE.log(this, "Unable to find control for password policy checks");
			}
		}

		return ldapControls.toArray(new LdapControl[ldapControls.size()]);
	}
	
	/**
	 * Builds the exception to report for a failed authentication.
	 * 
	 * @param credential
	 * @param e
	 * @param authControls
	 * @param overrides
	 * @return the authentication exception to throw
	 * @throws DirectoryServiceException
	 */
	protected DirectoryServiceException handleAuthFailure(Credential credential, Exception e,
			LdapControl[] authControls, DirectoryControls overrides) throws DirectoryServiceException {
		// adds control processing info to the directory controls
		if (e instanceof NamingException) {
			// Control responses are read from the failure first, so policy details reach overrides
			// before the exception is built.
			JNDIContextConnection.processControlResponses((NamingException) e, authControls, overrides);
		}

		// handle the exception as an error condition
		userManager.handleException(credential, e);
		// Only a real credential rejection maps to 49; any other error maps to 201.
		if (isAuthException(e)) {
			DirectoryResponse res = new DirectoryResponse(Codes.INV_CREDS, overrides);
			return new AuthenticationException("Invalid Credentials", e, res, credential);
		}

		DirectoryResponse res = new DirectoryResponse(Codes.AUTH_UNKNOWN_EX, overrides);
		return new AuthenticationException("Authentication Failed [" + e.getMessage() + "]", e, res, credential);
	}

	/**
	 * Utility method to determines if specified exception signifies
	 * an authentication failure.
	 * 
	 * @param e
	 * @return true if this is an authentication exception
	 */
	public boolean isAuthException(Exception e) {
		return (e instanceof javax.naming.AuthenticationException);
	}
}
