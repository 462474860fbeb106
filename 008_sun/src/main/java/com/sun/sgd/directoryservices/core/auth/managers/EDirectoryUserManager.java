/*
 * Adds nothing to StandardLDAPUserManager, so user searches, password replacement and the
 * "standardldap" resource-id all come from that class.
 */
package com.sun.sgd.directoryservices.core.auth.managers;

import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;

public class EDirectoryUserManager extends StandardLDAPUserManager {
	
	
	
	public EDirectoryUserManager ( GenericDirectoryService gds ) 
	throws DirectoryServiceException {
		// Defaults are loaded here only when the service is already connected.
		super(gds);
	}
	
}
