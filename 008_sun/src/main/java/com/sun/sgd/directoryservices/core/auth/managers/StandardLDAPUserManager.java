package com.sun.sgd.directoryservices.core.auth.managers;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.DirectorySearchResults;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.sgd.directoryservices.core.search.JNDISearchResults;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.Collection;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

public class StandardLDAPUserManager extends UserManager {
	
	
	
	/**
	 * Constructor.
	 * @param gds the directory service
	 * @throws DirectoryServiceException
	 */
	public StandardLDAPUserManager ( GenericDirectoryService gds )
		throws DirectoryServiceException {
		super(gds);
		// Defaults load only with a live connection; the subclass's resource id is used, since
		// getResourceId is overridden.
		if ( gds.isConnected() )
			gds.loadDefaultsFor(this, getResourceId(), "");
	}

	
	/**
	 * Replaces the password attribute with the new password.
	 */
	public ModificationItem[] getPasswordModificationItems ( Credential cred )
	throws DirectoryServiceException {
		DirectoryControls controls = parentService.getControls(null);
		String pwdAttr =  controls.getStringValue("user.PASSWORD_ATTRIBUTE", 0); //$NON-NLS-1$
		// A plain replace with the new password as a string; the old password is not sent.
		return new ModificationItem[] { 
				new ModificationItem (
						DirContext.REPLACE_ATTRIBUTE,
						new BasicAttribute ( pwdAttr, 
								new String(cred.getNewPassword())))		
		};
	}

	
	/**
	 * The resource-id is the same as the service and user-manager.
	 */
	public String getResourceId () {
		return "standardldap"; //$NON-NLS-1$
	}
	


	/**
	 * This method implements a default candidate-search for users based on the 
	 * auth-controls.
	 */
	public Collection<String> findUserObjects ( Credential cred, DirectoryControls controls ) 
	throws DirectoryServiceException {
		ArrayList<String> candidateDNList = new ArrayList<String>();
		try {
			controls = parentService.getControls(controls);
			// Absolute DNs are required, as the candidates are later compared and bound by full
			// DN.
			controls.add("search.FORCE_ABSOLUTE_DN", true); //$NON-NLS-1$

			// create list of candidates ....
			DirectorySearchResults candidates = findCandidates ( cred, new String[0], controls );
			while ( candidates.hasMore() ) {
				// build up candidate dn's ....
				String dn = candidates.next().getNameInNamespace(); 
				candidateDNList.add ( dn );
			}
			return candidateDNList;
		}
		catch ( NamingException  ne) {
			throw DirectoryServiceUtils.getAPIException(ne);
		}
	}
	
	
	
	/**
	 * Searches for candidate user objects, trying each user-id filter in turn 
	 * until one returns results.
	 * 
	 * @param cred the user's credential
	 * @param attrs the attributes to return
	 * @param controls the controls to use
	 * @return the search results of the first filter that found candidates
	 * @throws NamingException
	 */
	private DirectorySearchResults findCandidates ( Credential cred, String[] attrs, 
			DirectoryControls controls )
	throws NamingException {
		String baseDN = null;
		try {
			baseDN = getBaseForCandidateSearch(cred, controls);
		}
		catch ( NameNotFoundException nnfe ) {
			Logger.FINE.log(this, "Invalid base {0} to search for {1}", new Object[] { nnfe.getName(), cred });  //$NON-NLS-1$
			throw new NameNotFoundException( "Unable to find baseDN for user", nnfe, //$NON-NLS-1$
													nnfe.getName());
		}
		 
		
		String[] userFilters = controls.getStringValues("auth.USER_ID_FILTER"); //$NON-NLS-1$
	
		boolean candidatesFound = false;
		DirectorySearchResults candidates = null;
		
		// Filters are tried in order and the first with any result wins; later filters are not
		// run.
		for ( int i=0; i<userFilters.length && ! candidatesFound; i++ ) {
			String filter = userFilters[i];
			
			String searchFilter = UserManager.getSearchFilter(filter, cred, getService().getControls(controls));
			int scope = SearchControls.SUBTREE_SCOPE;
			
			Logger.FINE.log(StandardLDAPUserManager.class, "Searching for auth candidates using filter: {0}", //$NON-NLS-1$
											searchFilter );

			candidates = parentService.search(baseDN, scope, 
					searchFilter, attrs, controls);

			// check if we've... found a possibility 
			if ( candidates.hasMore() )  candidatesFound = true;
		}
		// Results of the last filter are returned even when empty; with no filters an empty result
		// set is returned.
		if ( candidates != null ) return candidates;
		
		return new JNDISearchResults();
	}
	
	
	
	/**
	 * Returns the base DN for the candidate search; subclasses may refine it, 
	 * e.g. to take domains into account.
	 * 
	 * @param cred the user's credential
	 * @return the base DN
	 * @throws DirectoryServiceException   
	 */
	protected String getBaseForCandidateSearch ( Credential cred, DirectoryControls controls ) 
	throws DirectoryServiceException {
		// Empty base means searching from the service's root.
		return "";  //$NON-NLS-1$
	}
	
}
