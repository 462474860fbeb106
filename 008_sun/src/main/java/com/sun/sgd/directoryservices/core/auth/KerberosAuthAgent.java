package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.auth.AuthenticationException;
import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.connect.Connection;
import com.sun.sgd.directoryservices.core.connect.KerberizedConnection;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;

/**
 * Kerberos LDAP AuthAgent.  Uses a kerberos login to verify credentials
 * against the authentication service.
 */
public class KerberosAuthAgent extends AuthAgent {
	/**
	 * Constructs the auth agent with the specified service.
	 * 
	 * @param userManager
	 */
	public KerberosAuthAgent(UserManager userManager)
	throws DirectoryServiceException {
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
		// Merging gives a fresh map for this call, so the additions below act only on this
		// authentication.
		DirectoryControls overrides = getControls().merge(controls);

		// if the new password is specified, update the password
		DirectoryResponse passwordChangeResponse = 
			passwordChangeIfRequired(credential, overrides);

		// Use the LoginOnly application by default, otherwise use overrides
		if (!overrides.contains("auth.krb.APP_NAME")) {
			overrides.add("auth.krb.APP_NAME", "LoginOnly");
		}
		// If for Kerberos authentication, must have Kerberos connection method
		overrides.add(AUTH_MODE_OVERRIDE, AUTH_KERBEROS);

		// create a context connection with the credential
		Connection connection = userManager.createConnectionAs(credential, overrides);
		// A non-Kerberos connection is only logged, and authentication still goes on.
		if (!(connection instanceof KerberizedConnection)) {
			// not necessarily an abort, it is a bit odd.
			Logger.FINE.log(this, "Kerberos authenticate on non-kerberos connection {0}", connection);
		}

		// test for connection success
		String userDN = null;
		// The flag covers just the connect test and is removed afterwards so the lookups below run
		// normally; if connect throws, it is never removed, but overrides is then discarded.
		overrides.add("service.KRB_AUTH_ONLY", true);
		try {
			connection.connect(overrides);
			connection.disconnect();
		} catch (Exception e) {
			userManager.handleException(credential, e);
			// Any connect failure, network errors included, is reported as code 49, invalid
			// credentials.
			DirectoryResponse res = new DirectoryResponse(Codes.INV_CREDS, controls);
			throw new AuthenticationException("Authentication Failed [" + e.getMessage() + "]",
					e, res, credential);
		}
		overrides.remove("service.KRB_AUTH_ONLY");

		Logger.FINE.log(this, "Authenticated {0} with Kerberos", credential);

		// must return a DN for consistency.
		userDN = userManager.findUserObject(credential, overrides);
		if (userDN == null) {
			if (!overrides.isSet("auth.ALLOW_AUTH_WITHOUT_ID")) {
				Logger.FINE.log(this, "Unable to identify user {0} for service {1}",
						new Object[] { credential, userManager.getService() });
				DirectoryResponse res = new DirectoryResponse(Codes.AUTH_CANT_IDENTIFY, controls);
				throw new AuthenticationException("Unable to identify user credentials", null, res, credential);
			} else {
				Logger.FINER.log(this, "Successfully authenticated {0} as DN", credential);
				DirectoryResponse response = new DirectoryResponse(controls);
				// This DN comes from the credential itself and can be null.
				response.addResultData("result.AUTH_DN", credential.getDistinguishedName());
				return response;
			}
		}

		DirectoryResponse response = new DirectoryResponse(controls);
		String[] attrs = new String[0];
		// With no extra attributes configured, the lookup gets an empty array, not null.
		if (overrides.contains("auth.EXTRA_RESPONSE_ATTRS")) {
			attrs = overrides.getStringValues("auth.EXTRA_RESPONSE_ATTRS"); 
		}

		try {
			DirectoryResponse lookupResponse = userManager.getService().lookup(userDN, attrs, overrides);
			response.addResultData("result.LOOKUP", lookupResponse.getResultData("result.LOOKUP"));
		} catch (NamingException ne) {
			Logger.throwing(this, "Failed lookup of user object {0} : {1}", new Object[] { userDN, ne });
			throw ne;
		}

		// add the user dn to credential attributes and response data
		response.addResultData("result.AUTH_DN", userDN);
		
		credential.addSystemAttribute(new BasicAttribute("dn", userDN));

		if (passwordChangeResponse != null) {
			response.addResponse("response.PWDUPDATE", passwordChangeResponse);
		}

		return response;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public String getAuthMode() {
		return AUTH_KERBEROS;
	}
}
