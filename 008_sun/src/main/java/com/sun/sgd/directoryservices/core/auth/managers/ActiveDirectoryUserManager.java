package com.sun.sgd.directoryservices.core.auth.managers;

import com.sun.directoryservices.auth.Credential;
import com.sun.directoryservices.auth.PasswordChangeRequiredException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.search.QueryHelper;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.directoryservices.service.NameNotFoundException;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.core.util.ControlTools;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/**
 * UserManager for Active Directory.
 */
public class ActiveDirectoryUserManager extends StandardLDAPUserManager {
	
	/**
	 * Key in the user-suffix map whose mapping applies when the credential's domain has no entry
	 * of its own.
	 */
	public static final String USER_SUFFIX_WILDCARD = "*";
	
	/**
	 * AD takes unicodePwd as the quoted password encoded in little-endian UTF-16, with no
	 * byte-order mark.
	 */
	protected static final String UNICODE_PWD_ENCODING = "UTF-16LE";  //$NON-NLS-1$
	
	protected static final String PWD_LAST_SET = "pwdLastSet";  //$NON-NLS-1$
	protected static final String MAX_PWD_AGE = "maxPwdAge";  //$NON-NLS-1$
	protected static final String USER_ACCOUNT_CONTROL = "UserAccountControl";  //$NON-NLS-1$
	
	/**
	 * UserAccountControl bit meaning the password never expires; tested with a bitwise AND.
	 */
	protected static final int ACC_CONTROL_DONT_EXPIRE_PWD = 0x10000;
	
	private HashMap<String,String> userSuffixMap;
	
	
	
	/**
	 * Constructor.
	 * @param gds the directory service
	 * @throws DirectoryServiceException
	 */
	public ActiveDirectoryUserManager ( GenericDirectoryService gds ) 
	throws DirectoryServiceException {
		super(gds);
		
		// Filled once from the service controls; setDomain builds a fresh map instead when the
		// per-call controls carry their own mapping.
		userSuffixMap = new HashMap<String,String>();
		gds.getControls().getValuesMap("auth.ad.USER_SUFFIX_MAP",  //$NON-NLS-1$
				userSuffixMap);
	}
	

	
	/**
	 * Mod items for AD need to be a specific format.
	 */
	public ModificationItem[] getPasswordModificationItems ( Credential cred )
	throws DirectoryServiceException {
		DirectoryControls controls = parentService.getControls(null);
		String pwdAttr =  controls.getStringValue("user.PASSWORD_ATTRIBUTE", 0); //$NON-NLS-1$
		// AD wants the password wrapped in double quotes before encoding, so "abc" becomes the 5
		// characters "abc" including the quotes.
		String oldPwdString = "\"" + new String(cred.getPassword()) + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		String newPwdString = "\"" + new String(cred.getNewPassword()) + "\""; //$NON-NLS-1$ //$NON-NLS-2$
		byte[] oldPwd = null;
		byte[] newPwd = null;
		try {
			oldPwd = oldPwdString.getBytes(UNICODE_PWD_ENCODING); 
			newPwd = newPwdString.getBytes(UNICODE_PWD_ENCODING);
		}
		catch ( UnsupportedEncodingException uee ) {
			DirectoryResponse res = new DirectoryResponse ( 
					Codes.NO_UTF16LE, 
					parentService.getControls(null));
			throw new DirectoryServiceException (
					"Unsupported encoding exception occurred whilst attempting to encode unicodePwd",  //$NON-NLS-1$
					uee, res);
		}
		
		// Removing the old value and adding the new one in a single modify makes AD treat it as a
		// user password change that must prove the old password, not an administrative reset; the
		// order must stay remove then add.
		return new ModificationItem[] { 
				new ModificationItem (
						DirContext.REMOVE_ATTRIBUTE,
						new BasicAttribute ( pwdAttr, oldPwd ))			
				,
				new ModificationItem (
						DirContext.ADD_ATTRIBUTE,
						new BasicAttribute ( pwdAttr, newPwd ))
		};
	}
	
	
	
	/**
	 * Override to work out the correct domain-name and get the base for that domain.
	 * 
	 * @param cred the user's credential
	 * @return the base DN to search for the user
	 * @throws DirectoryServiceException
	 */
	protected String getBaseForCandidateSearch ( Credential cred, DirectoryControls controls ) 
	throws DirectoryServiceException {
		// An explicit user domain overrides the inherited base, but the result must still be one
		// of the service's delegated bases.
		String base = super.getBaseForCandidateSearch(cred, controls);
		String userDomain = getUserDomain(cred, controls);
		// if the auth-domain is specified we can infer the BaseDN
		if ( userDomain != null && ! userDomain.equals("")) //$NON-NLS-1$
			base = DirectoryServiceUtils.domainNameToDN(userDomain);
		
		// now check baseDN is in the server's delegate set
		if ( parentService.isValidBase(base) ) {
			// A base DN in the service URI wins over the inferred domain base once that base has
			// passed validation.
			if ( ! parentService.getServiceUri().getBaseDN().isEmpty())
				return parentService.getServiceUri().getBaseDN();
			return base;
		}
		
		// baseDN isnt in our list of delegated bases for this service
		throw new NameNotFoundException("Unable to find domain for user " + cred.toString(), null, userDomain);
	}
	
	
	/**
	 * Override the resource-id.
	 */
	public String getResourceId () {
		return "activedirectory"; //$NON-NLS-1$
	}
	
	
	
	// In AD it the domain is important !!
	// Check for the domain attr, else work it out.
	public void prepareCredential ( Credential cred, DirectoryControls controls )
	throws DirectoryServiceException {
		// A domain attribute already present, even an empty one, is kept as it is and no lookup is
		// done.
		if ( ! cred.containsSystemAttribute("domain")) {  //$NON-NLS-1$
			Logger.FINEST.log(this, "Setting AD domain for {0}", cred); //$NON-NLS-1$
			setDomain(cred, controls);
		}
		Logger.FINEST.log(this, "AD Domain for {0} is {1}", new Object[] { cred, cred.getDomain() }); //$NON-NLS-1$
	}	
		
	
	
	/**
	 * Sets the domain name for this credential.
	 * If the credential names a domain, it is mapped through the user-suffix map;
	 * otherwise, or if no usable mapping exists, the user's domain is looked up.
	 * 
	 * @param cred the user's credential
	 */
	protected void setDomain ( Credential cred, DirectoryControls controls ) 
	throws DirectoryServiceException {
		String domain = cred.getDomain();
		if ( domain == null) {
			domain = getUserDomain(cred, controls);
		}
		else {
			// hmmm ... maybe user specified a suffix rather than the full domain-name ?
			// lets check for a user-suffix mapping ...
		HashMap<String,String> suffixMap = userSuffixMap;
			// Per-call controls take precedence over the map loaded at construction.
			if ( controls.contains("auth.ad.USER_SUFFIX_MAP")) { //$NON-NLS-1$
				suffixMap = new HashMap<String, String>();
				controls.getValuesMap("auth.ad.USER_SUFFIX_MAP", //$NON-NLS-1$
						suffixMap);
			}
			
			String mapping = null;
			// An exact suffix entry wins; otherwise the wildcard entry applies, so with {"*" ->
			// "corp.example.com"} any named suffix maps to that domain.
			if ( suffixMap.containsKey(domain))
				mapping = suffixMap.get(domain);
			else
				mapping = suffixMap.get (USER_SUFFIX_WILDCARD);
			if ( mapping != null) {
				// got a mapping, now check that there's a real domain name
				if ( mapping.length() > 0 ) 
					domain = mapping;
				else { 
					// the system attribute specified "" as the mapped name so we'll go searching ...
					cred.addSystemAttribute ( new BasicAttribute ( "domain", ""));  //$NON-NLS-1$ //$NON-NLS-2$
					// The empty domain attribute is added before the lookup, so getUserDomain sees
					// a domain attribute that is present but empty.
					domain = getUserDomain(cred, controls);
				}
			}
			else
				domain = getUserDomain(cred, controls);
		}
		// Always stored, even when null, so a later prepareCredential finds the attribute and
		// skips this work.
		cred.addSystemAttribute( new BasicAttribute ( "domain", domain ));  //$NON-NLS-1$
	}
		
	
	
	/**
	 * Changes AD specific authentication behaviour. 
	 * 
	 * If "auth.CHECK_PWD_POLICY" is set, the time remaining on the user's password 
	 * is checked: a password change is required once it is within the 
	 * "auth.PWD_EXPIRY_FAILURE_THRESHOLD", and a warning is added to the 
	 * response once it is within the "auth.PWD_EXPIRY_WARNING_THRESHOLD".
	 * 
	 * The user's domain is added to the response.
	 */
	public DirectoryResponse authenticate ( Credential credential, DirectoryControls overrides )
		throws NamingException {
		DirectoryControls controls = getService().getControls(overrides);
		
		// Read before authenticating so the policy flag comes from the same controls as the rest
		// of the call.
		boolean checkPwdPolicy = controls.getBooleanValue("auth.CHECK_PWD_POLICY", 0); //$NON-NLS-1$
		
		// call the normal authenticate stuff
		DirectoryResponse authResponse = super.authenticate(credential, overrides);
		
		if ( checkPwdPolicy ) {
			try {
				// Runs only after a successful bind; a required password change still fails the
				// whole call.
				checkPwdTimeRemaining(credential, authResponse, overrides);
			}
			catch ( PasswordChangeRequiredException pcre) {
				Logger.FINEST.log(this, "User {0} requires a password change", credential); //$NON-NLS-1$
				throw pcre;
			}
			// fail gracefully if there was an exception,  
			// we're checking optional things so the AuthN has already succeeded.
			catch ( DirectoryServiceException dse ) {
				// Other directory errors are logged and swallowed, since the user has already
				// authenticated.
				Logger.FINE.log(this, "Unable to check pwd expiry for {0} : {1}", new Object[] { credential, dse }); //$NON-NLS-1$
			}
		}
		// add the user-domain (required for change-password).
		String domain = credential.getDomain();
		// Falls back to the domain taken from the user's DN, so the result always carries a domain
		// for password change.
		if ( domain == null )
			domain = DirectoryServiceUtils.domainNameFromObjectDN(credential.getDistinguishedName());
		Logger.FINEST.log(this, "User {0} domain is {1}", new Object[] { credential.getDistinguishedName() , domain }); //$NON-NLS-1$
		authResponse.addResultData("result.USER_DOMAIN", domain); //$NON-NLS-1$
		return authResponse;
	}

	
	
	/**
	 * We may, if there are more than 1 matching DN's we must try to choose correct one.
	 * 
	 * If auth.ad.DOMAIN_USER_ID_FILTER filter is defined, then firstly use that 
	 * to try to unambiguously choose a user.
	 * 
	 * If the above fails, then try to choose the user that belongs to the domain 
	 * specified by the username.
	 * 
	 * This assumes that the username specifies the domain-name in some form; either the usual 
	 * domain\\username or username@domain format.
	 * 
	 * Failing that, null is returned.
	 *   
	 */
	public String disambiguateUsers ( Credential credentials, 
			Collection<String> userDNs, DirectoryControls overrides ) 
		throws NamingException {
		// A single candidate needs no disambiguation; an empty collection goes on to the filters
		// and ends up null.
		if ( userDNs.size() == 1 ) return userDNs.iterator().next();
		
		DirectoryControls controls = getService().getControls(overrides);
		
		// First try to fire a user-filters specified in the control 
		// auth.ad.DOMAIN_USER_ID_FILTER
		String domainIdFilter = controls.getStringValue("auth.ad.DOMAIN_USER_ID_FILTER", 0); //$NON-NLS-1$
		if ( domainIdFilter != null ) {
			QueryHelper jsh = ControlTools.getQueryHelper(getService().getControls());
			String matched = null;
			for ( String userDN : userDNs ) {
				// A second match clears the result, so an ambiguous filter falls through to the
				// domain check rather than guessing.
				String filter = UserManager.getSearchFilter(domainIdFilter, credentials, controls);
				if ( jsh.matches(userDN, filter)) {
					if ( matched != null ) { 
						matched = null;
						break;
					}
					matched = userDN;
				}
			}
			if ( matched != null ) return matched;
		}
		
		// else fallback to try to get the domain specified in the auth-name and 
		// successfully find the user in that domain   
		String authDomain = getUserDomain(credentials, overrides);
		String match = null;
		for ( String userDN : userDNs ) {
			String userDomain = DirectoryServiceUtils.domainNameFromObjectDN(userDN);
			// Domain comparison ignores case; two matches in the same domain again yield null.
			if ( userDomain.equalsIgnoreCase(authDomain)) {
				if ( match != null ) {
					match = null;
					break;
				}
				match = userDN;
			}
		}
		if ( match != null ) return match;
		return null;
	}

	
	
	/**
	 * Check for the time remaining on the user's password and failure or 
	 * warn if required.
	 */
	protected void checkPwdTimeRemaining ( Credential credential, 
			DirectoryResponse authResponse, DirectoryControls overrides ) 
		throws DirectoryServiceException {
		// Without the bound DN there is nothing to look up, so the check is skipped instead of
		// failing.
		String userDN = (String)authResponse.getResultData("result.AUTH_DN"); //$NON-NLS-1$
		if ( userDN == null ) {
			Logger.FINEST.log(this, "User DN is null, cannot check pwd time remaining"); //$NON-NLS-1$
			return;
		}
		// dont bother pwd-age check if password doesnt expire
		if ( isAccountControlSet(userDN, ACC_CONTROL_DONT_EXPIRE_PWD)) {
			Logger.FINEST.log(this, "User {0} password does not expire, skipping pwd policy checks", userDN); //$NON-NLS-1$
			return;
		}	
		
		long maxPwdAge = getMaxPwdAge(credential);
		long pwdLastSet = getPwdLastSet(credential, userDN);
		// if we couldnt check pwd-age for some reason we just return authN ok 
		if ( ( maxPwdAge == -1 ) || ( pwdLastSet == -1 )) {
			Logger.FINER.log(this, "Failed to check pwd age for {0}", credential); //$NON-NLS-1$
			return;
		}
		
		long remaining = pwdTimeRemaining(maxPwdAge, pwdLastSet);
		Logger.FINEST.log(this, "User {0} has {1} seconds remaining on pwd", new Object[] { userDN, remaining }); //$NON-NLS-1$
		
		// have we exceeded the failure threshold ?
		DirectoryControls controls = getService().getControls(overrides);
		Number failure = controls.getNumberValue("auth.PWD_EXPIRY_FAILURE_THRESHOLD", 0); //$NON-NLS-1$
		// Thresholds are in seconds and apply only when positive; a remaining time of zero or less
		// means expired and always trips a positive threshold.
		if ( (failure != null && failure.longValue() > 0) && remaining <= failure.longValue()) {
			Logger.FINEST.log(this, "Password older than threshold for {0}", credential); //$NON-NLS-1$
			authResponse.setCode(Codes.PWD_EXCEEDED_THRESHOLD);
			throw new PasswordChangeRequiredException(authResponse, credential, null, "Password exceeded threshold"); //$NON-NLS-1$
		}
	
		// check for warning threshold
		Number warning = controls.getNumberValue("auth.PWD_EXPIRY_WARNING_THRESHOLD", 0); //$NON-NLS-1$
		// Reached only when the failure threshold did not trip; the warning is attached as a
		// nested response rather than failing.
		if ( (warning != null && warning.longValue() > 0) && remaining <= warning.longValue()) {
			DirectoryResponse pwdResponse = new DirectoryResponse (controls);
			pwdResponse.addResultData("response.PWDPOLICY", remaining); //$NON-NLS-1$
			authResponse.addResponse("response.PWDPOLICY", pwdResponse ); //$NON-NLS-1$
			Logger.FINEST.log(this, "Password for {0} will expire in {1} seconds", new Object[] { credential, remaining }); //$NON-NLS-1$
		}
	}
	
	
	
	/**
	 * Check for the user-account flag is set.
	 * 
	 * @param accountDN the account to check
	 * @param control the UserAccountControl flag(s) to test
	 * @return true if all the given flags are set
	 */
	protected boolean isAccountControlSet ( String accountDN, int control ) 
		throws DirectoryServiceException {
		// Empty controls here, so the lookup does not use the caller's overrides.
		DirectoryResponse lookupResponse = parentService.lookup(accountDN, new String[] { USER_ACCOUNT_CONTROL }, new DirectoryControls());
		Attributes attrs = (Attributes)lookupResponse.getResultData("result.LOOKUP"); //$NON-NLS-1$
		if ( attrs != null ) {
			try {
				Attribute controlAttr = attrs.get(USER_ACCOUNT_CONTROL);
				if ( controlAttr != null && ( controlAttr.size() > 0 )) {
					String valStr = controlAttr.get().toString();
					int value = Integer.parseInt(valStr);
					// All requested bits must be set; an unreadable attribute counts as not set,
					// so password checks continue.
					boolean set = ( value & control ) == control;
					Logger.FINEST.log(this, "User {0} control {1} set? {2} ({3})", new Object [] { accountDN, control, set, value }); //$NON-NLS-1$
					return set;
				}
			}
			catch ( NamingException ne ) {
				Logger.FINEST.log(this, "Failed to parse UserAccountControl for {0} : {1}", new Object[] { accountDN, ne }); //$NON-NLS-1$
			}
		}
		Logger.FINE.log(this, "Unable to read UserAccountControl for {0}", accountDN ); //$NON-NLS-1$
		return false;
	}
	
	
	
	/**
	 * Returns approximate time remaining in seconds for the user's password.
	 * Return type is long but it may have a -ve value if the password has expired.
	 *  
	 * @param maxAge the maximum password age, as a Windows duration
	 * @param lastSet the time the password was last set, as a Windows file time
	 * @return seconds remaining
	 */
	public static long pwdTimeRemaining ( final long maxAge, final long lastSet ) {
		long now = System.currentTimeMillis();
		// Example: maxPwdAge -864000000000 (24 hours) and a password set 20 hours ago gives 14400
		// seconds remaining.
		return ( toJavaDuration(maxAge) - (now - toJavaTime(lastSet)))/1000;
	}
	
	
	
	/**
	 * Conversion utility to convert windows file time to java file time.
	 */
	public static long toJavaTime ( final long winTime ) {
		// milliseconds between 1601-01-01 and 1970-01-01
		return winTime / 10000 - 11644473600000L;
	}
	
	
	
	/**
	 * Conversion utility to convert a windows duration (stored as a negative 
	 * count of 100-nanosecond intervals) to milliseconds.
	 */
	public static long toJavaDuration ( final long winDuration ) {
		// Dividing by a negative value turns AD's negative interval count into positive
		// milliseconds; -10000 interval units are 1 ms.
		return winDuration / -10000;
	}
	
	
	
	/**
	 * Bypasses the directory cache so a password just changed is seen at once; returns -1 when
	 * unknown.
	 */
	protected long getPwdLastSet ( Credential credential, String userDN ) {
		DirectoryControls overrides = new DirectoryControls();
		// Restricts the lookup to the user's own domain in a forest.
		overrides.add("service.ad.forest.DOMAIN_SCOPE", true); //$NON-NLS-1$
		overrides.add("dir-cache.CACHE_NO_RESULTS", true); //$NON-NLS-1$
		overrides.add("dir-cache.SKIP_CACHE", true); //$NON-NLS-1$
		try {
			DirectoryResponse lookupResponse = 
				parentService.lookup(userDN, new String[] { PWD_LAST_SET }, overrides);
			Attributes attrs = (Attributes)lookupResponse.getResultData("result.LOOKUP"); //$NON-NLS-1$
			if ( attrs == null ) 
				return -1;
			Attribute att = attrs.get(PWD_LAST_SET);
			if ( att == null || att.size() <= 0 )
				return -1;
			return Long.valueOf(att.get().toString()).longValue();
		}
		catch ( NamingException ne ) {
			Logger.throwing(this, "Failed to get pwdLastSet for {0} : {1}", new Object[] { credential, ne }); //$NON-NLS-1$
		}
		return -1;
	}
	
	
	
	/**
	 * Get the max-pwd-age specific to this user's domain.
	 */
	protected long getMaxPwdAge ( Credential credential ) {
		String domainDN = null;
		try {
			// try to get the user's domain-name,
			// firstly check the auth-system attrs
			String userDomain = credential.getDomain();
			if ( userDomain != null )
				domainDN = DirectoryServiceUtils.domainNameToDN(userDomain);
			else {
				// check the auth-id
			String dn = credential.getDistinguishedName();
				if ( dn != null )
					domainDN = DirectoryServiceUtils.domainDNfromObjDN(dn);
			}
			// if still cant get ANY idea about domain then ...
			if ( domainDN == null )
				return -1;
			DirectoryControls lookupControls = new DirectoryControls();
			lookupControls.add("service.ad.forest.DOMAIN_SCOPE", true); //$NON-NLS-1$
			DirectoryResponse response = parentService.lookup(domainDN, new String[] { MAX_PWD_AGE }, lookupControls);
			Attributes results = (Attributes)response.getResultData("result.LOOKUP"); //$NON-NLS-1$
			if ( results == null )
				return -1;
			Attribute att = results.get(MAX_PWD_AGE);
			if ( att == null || att.size() <= 0 ) return -1;
			String value = att.get().toString();
			return Long.parseLong(value);
		}
		catch ( NamingException nne ) {
			Logger.throwing(this, "Failed to get maxPwdAge for {0} : {1}", new Object[] { domainDN, nne }); //$NON-NLS-1$
		}	
		return -1;
	}
}
