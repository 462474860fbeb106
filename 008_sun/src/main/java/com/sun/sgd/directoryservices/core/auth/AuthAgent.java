package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordUpdateException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.DirectoryConnector;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.core.service.ServiceURI;

import javax.naming.NamingException;

/**
 * AuthAgent is the base abstract class for all auth agents.
 * AuthAgents authenticate users against their directories in whatever
 * manner is supported.
 * 
 */
public abstract class AuthAgent {

	// control property names for auth modes
	public static final String AUTH_METHOD = "AUTH_METHOD";
	public static final String AUTH_BIND = "bind";
	public static final String AUTH_COMPARE = "compare";
	public static final String AUTH_OLDAPC = "oldapc";
	public static final String AUTH_KERBEROS = "kerb";
	public static final String AUTH_CERTIFICATE = "cert";
	public static final String AUTH_PERMISSIVE = "permissive";
	public static final String AUTH_MODE_OVERRIDE = "core.auth.MODE_OVERRIDE";
	public static final String AUTH_CREDENTIAL = "core.auth.AUTH_CREDENTIAL";
	
	protected UserManager userManager;

	/**
	 * Constructs the AuthAgent with the specified UserManager
	 * 
	 * @param userManager
	 *            the UserManager client
	 */
	public AuthAgent(UserManager userManager) {
		this.userManager = userManager;
	}

	/**
	 * Authenticates the specified user credentails
	 * 
	 * @param user
	 *            the credentials to authenticate
	 * @return the response
	 * @throws NamingException
	 */
	public abstract DirectoryResponse authenticate(Credential user, DirectoryControls controls) throws NamingException;

	/**
	 * Gets the authMode this agent implements
	 * 
	 * @return the authMode
	 */
	public abstract String getAuthMode();

	/**
	 * Gets the UserManager client for this auth agent
	 * 
	 * @return the UserManager client
	 */
	public UserManager getUserManager() {
		return userManager;
	}
	
	/**
	 * Gets the directory controls of the service used by the UserManager
	 * 
	 * @return the directory controls
	 * @throws DirectoryServiceException
	 */
	public DirectoryControls getControls() throws DirectoryServiceException {
		return userManager.getService().getControls();
	}

	/* Executes password modify transaction if the new password is specified
	 * and the password needs to be changed
	 * 
	 *  @param credential
	 *  @param overrides
	 *  @return DirectoryResponse
	 *  @throws DirectoryServiceException
	 */
	protected DirectoryResponse passwordChangeIfRequired(Credential credential, DirectoryControls overrides) 
	throws DirectoryServiceException {
		DirectoryResponse response = null;
		// The block runs only when the flag is set; otherwise null is returned and callers read
		// null as "no password change happened".
		if (overrides.isSet("auth.PASSWORD_CHANGE_REQUIRED")) {
			// A required change with no new password fails with code 314 before anything reaches
			// the directory.
			if (credential.getNewPassword() == null) {
				response = new DirectoryResponse(Codes.CRED_NEWPWD_MISSING, overrides);
				throw new PasswordUpdateException(response, credential,
						null, "New password missing from Credential");
			}
			// A request-level update mode wins; the service's mode is copied in only when the
			// request gave none.
			if (!overrides.contains("auth.PASSWORD_UPDATE_MODE")) {
				if (getControls().contains("auth.PASSWORD_UPDATE_MODE")) {
					overrides.add("auth.PASSWORD_UPDATE_MODE", 
							getControls().getValue("auth.PASSWORD_UPDATE_MODE", 0));
				}
			}
			// This mutates the caller's overrides map, so the added update mode is still there for
			// later steps of the same authentication.
			response = userManager.updatePassword(credential, overrides);
			if (!response.isSuccess()) {
				throw new PasswordUpdateException(response, credential,
						null, "Update failed.");
			} else {
				// The new password is promoted only after a successful update, so a
				// re-authentication afterwards uses the new password.
				credential.promoteNewPassword();
			}
		}
		return response;		
	}

	/**
	 *  Utility method to determine authentication method
	 *  
	 * @param serviceUri
	 * @param controls
	 * @return the authentication method
	 * @throws DirectoryServiceException
	 */
	public static String getAuthModeForScheme(ServiceURI serviceUri, DirectoryControls controls)
	throws DirectoryServiceException {
		// Request controls are merged over the connector's default schemes, so a request can
		// replace a scheme default.
		DirectoryControls merged = DirectoryConnector.getDefaultSchemes().merge(controls);

		String scheme = serviceUri.getScheme();
		String authMethod;

		// Precedence: request override, then the service URI's auth method, then the scheme
		// default "scheme.<scheme>.AUTH_METHOD", e.g. "scheme.ldap.AUTH_METHOD".
		if (merged.contains(AUTH_MODE_OVERRIDE)) {
			// 1. try override at request level first.
			authMethod = merged.getStringValue(AUTH_MODE_OVERRIDE, 0);
		} else {
			// 2. try override specified at the service level
			authMethod = serviceUri.getAuthMethod();
		}

		// 3. try specified default for its scheme
		if (authMethod == null||authMethod.length()==0) {
			authMethod = merged.getStringValue("scheme." + scheme + "." + AUTH_METHOD, 0);
		}

		// This may still be null when no level supplies a method.
		return authMethod;
	}
}
