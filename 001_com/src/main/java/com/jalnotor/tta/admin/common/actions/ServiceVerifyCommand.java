/*
 * Checks that a directory service can be used with the settings given in the command arguments, by
 * passing them to ServiceProvider.verifyService. url is required. security-mode and auth-mode are
 * optional but must hold an accepted value if present. user and passwd are read only when client
 * certificates are not used. A failure whose message holds NUL characters is rethrown as a
 * ConfigurationException with those characters turned into blanks.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.server.directoryservices.ServiceProvider;

import javax.naming.ConfigurationException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InvalidAttributeValueException;

// for Verify
public class ServiceVerifyCommand extends ServiceBaseCommand
{
	private static final String BASE_DOMAIN = "base-domain";
	private static final String DEFAULT_DOMAIN = "default-domain";
	private static final String SECURITY_MODE = "security-mode";
	private static final String AUTH_MODE = "auth-mode";

	public void execute() throws Exception
	{
		makeAttributes();

		// Extract the url from the command arguments
		Attribute urlAttr = attributes.get("url");
		if( urlAttr == null ) {
			throw new InvalidAttributeValueException("url");
		}
		String url = urlAttr.get().toString();

		// Extract the arguments for verifying configuration
		String baseDomain = null;
		Attribute attr = attributes.get(BASE_DOMAIN);
		if( attr != null ) {
			baseDomain = attr.get().toString();
		}

		String defaultDomain = null;
		attr = attributes.get(DEFAULT_DOMAIN);
		if( attr != null ) {
			defaultDomain = attr.get().toString();
		}

		boolean useSSL = false;
		attr = attributes.get(SECURITY_MODE);
		if( attr != null ) {
			String securityMode = attr.get().toString();
			// "ssl" matches in any case, while the only other accepted value is the empty string.
			if( securityMode.equalsIgnoreCase( "ssl" ) ) {
				useSSL = true;
			}
			else if( securityMode.equals( "" ) ) {
				useSSL = false;
			}
			else {
				throw new InvalidAttributeValueException(SECURITY_MODE);
			}
		}

		boolean useCertificates = false;
		attr = attributes.get(AUTH_MODE);
		if( attr != null ) {
			String authMode = attr.get().toString();
			if( authMode.equalsIgnoreCase( "clientcerts" ) ) {
				useCertificates = true;
			}
			else if( authMode.equals( "kerberos" ) ) {
				useCertificates = false;
			}
			else {
				throw new InvalidAttributeValueException(AUTH_MODE);
			}
		}

		String user = null;
		String passwd = null;
		// With client certificates, user and passwd stay null even if they were supplied.
		if( !useCertificates ) {
			attr = attributes.get("user");
			if( attr != null ) {
				user = attr.get().toString();
			}

			attr = attributes.get("passwd");
			if( attr != null ) {
				passwd = attr.get().toString();
			}
		}

		try {
			// Run verification of directory service
			ServiceProvider.verifyService(url, user, passwd, defaultDomain,
					baseDomain, useSSL, useCertificates);
		}
		catch( Exception e ) {

			// replace any embedded ASCII zeros with a blank
			if( e.getMessage() != null && e.getMessage().contains( "\0" ) ) {

				// For example, "bad\0host" becomes "bad host"; the new exception carries only this
				// cleaned message.
				String msg = e.getMessage().replace( '\0', ' ' );
				throw new ConfigurationException( msg );
			}
			else {
				// Failures with no NUL in the message, or with no message, propagate unchanged.
				throw e;
			}
		}
	}
}
