package com.sun.sgd.directoryservices.core.auth.managers;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.OracleLDAPClientAuthAgent;
import com.sun.sgd.directoryservices.core.auth.password.OLDAPCPasswordUpdater;
import com.sun.sgd.directoryservices.core.auth.password.PasswordUpdater;
import com.sun.sgd.directoryservices.core.connect.OracleLDAPClient;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import javax.naming.NamingException;

/**
 * UserManager for Oracle Internet Directory.
 */
public class OIDUserManager extends StandardLDAPUserManager {
	
	/**
	 * Setting this system property to true disables the Oracle client even when the library is
	 * present.
	 */
	public static final String FORCE_NO_OLDAPC = "oracle.sgd.ds.oldapc.off"; //$NON-NLS-1$
	
	/**
	 * If true then we have the Oracle Java LDAP Client library 
	 * deployed and available.
	 */
	public static final boolean OLDAPC_AVAILABLE = detectOLDAPC();
	
	private OracleLDAPClient oldapc=null;
	

	
	public OIDUserManager ( GenericDirectoryService service )
	throws DirectoryServiceException {
		super(service);
		
		if ( OLDAPC_AVAILABLE ) {
			DirectoryControls controls = new DirectoryControls();
			String authMethod = parentService.getServiceUri().getAuthMethod();
			// Forces the oldapc auth method only when the service URI names none; an explicit
			// method is kept.
			if ( authMethod.length() == 0 ) {
				String scheme = parentService.getServiceUri().getScheme();
				controls.add("scheme." + scheme + "." + //$NON-NLS-1$ //$NON-NLS-2$
						"AUTH_METHOD", "oldapc"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			super.initAuthAgent(controls);
			try {
				oldapc = new OracleLDAPClient(service);
			}
			catch ( NamingException ne ) {
				Logger.INFO.log(OIDUserManager.class, "Failed to create oldapc connection", ne ); //$NON-NLS-1$
				throw DirectoryServiceUtils.getAPIException(ne);
			}
			// The shared client is handed to the auth agent only if the agent initialised is the
			// Oracle one.
			if ( this.authAgent instanceof OracleLDAPClientAuthAgent ) 
				((OracleLDAPClientAuthAgent)this.authAgent).setOLDAPC(oldapc);
		}
	}
	
	
	/**
	 * Uses OLDAPC for password management when it is available and 
	 * no password update mode is forced.
	 */
	public PasswordUpdater getPasswordUpdater(final DirectoryControls overrides) {
		try {
			// do we support OLDAPC ?
			if ( OLDAPC_AVAILABLE ) {
				DirectoryControls controls = parentService.getControls(overrides);
				// if the update mode isn't forced, use OLDAPC
				if ( ! controls.contains ( "auth.PASSWORD_UPDATE_MODE" )) { //$NON-NLS-1$
					OLDAPCPasswordUpdater uup = new OLDAPCPasswordUpdater(this);
					uup.setOLDAPC(oldapc);
					return uup;
				}
			}
			return super.getPasswordUpdater(overrides);
		}
		catch ( Exception e ) {
			Logger.FINE.log(this, "Failed to create password updater", e); //$NON-NLS-1$
		}
		return null;
	}
	
	
	/**
	 * Verify whether or not OLDAPC is on the classpath.
	 */
	private static boolean detectOLDAPC () {
		if ( Boolean.getBoolean(FORCE_NO_OLDAPC)) {
			Logger.INFO.log(OIDUserManager.class, "System property forcing OLDAPC to be switched off"); //$NON-NLS-1$
			return false;
		}
		try {
			// Loads without initialising the class, only to test that the library is on the
			// classpath.
			Class.forName("oracle.ldap.util.RootOracleContext", false,  //$NON-NLS-1$
								OIDUserManager.class.getClassLoader());
		}
		catch ( ClassNotFoundException cnfe  ) {
			Logger.INFO.log(OIDUserManager.class, "Oracle Java LDAP Client is not available." ); //$NON-NLS-1$
			return false;
		}
		Logger.FINE.log(OIDUserManager.class, "Oracle Java LDAP Client detected." ); //$NON-NLS-1$
		return true;
	}

}
