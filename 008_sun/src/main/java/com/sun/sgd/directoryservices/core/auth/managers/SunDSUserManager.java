package com.sun.sgd.directoryservices.core.auth.managers;

import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.auth.control.PasswordPolicyControl;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.core.util.LdapControl;

/**
 * UserManager for Sun Directory Server.
 */
public class SunDSUserManager extends StandardLDAPUserManager {
	
	
	
	public SunDSUserManager ( GenericDirectoryService gds )
	throws DirectoryServiceException {
		super(gds);
	}


	/**
	 * Returns the password policy control used with Sun Directory Server.
	 */
	public LdapControl getPasswordPolicyControl ( ) {
		// Each call returns a new control instance.
		return new PasswordPolicyControl();
	}
}
