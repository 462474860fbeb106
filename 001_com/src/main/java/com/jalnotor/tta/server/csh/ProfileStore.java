package com.jalnotor.tta.server.csh;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.glue.LoginCtx;
import com.jalnotor.tta.server.login.authenticationtoken.Profile;

import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/** This class provides an easy storage location for a profile for retrieval
 * at any time.
 */
public class ProfileStore {

	public static final String AUTO_LOGIN = "autologin";
	public static final String AUTO_LOGIN_STATE = "autologin_state";
	public static final String MODE = "mode";
	public static final String STATE_DISABLED = "disabled";
	public static final String STATE_READONLY = "readonly";
	public static final String STATE_ENABLED = "enabled";

/*----------------------------------------------------------------------------------------*/
	/** 
	 * storage HashMap containing the profile attributes, indexed by profile name.
	 */
	private Map<String, Attributes> m_profiles = new HashMap<String, Attributes>(1);

	/** Boolean which represents the state of whether we really have profiles or not.
	 */
	private boolean m_haveProfile;

/*----------------------------------------------------------------------------------------*/
	/** Create a new, empty ProfileStore
	 */
	public ProfileStore() {
	}
	
	@SuppressWarnings("unused")
	public void setLoginCtx(LoginCtx lCtx) {
	}

/*----------------------------------------------------------------------------------------*/
	// Public Methods
/*----------------------------------------------------------------------------------------*/


/*----------------------------------------------------------------------------------------*/
	/** Store a profile. If there is an existing profile of that name,
	 * then it will be replaced. Empty profiles are not stored.
	 * @param name is the name of the profile to be stored.
	 * @param attrs are the profile attributes
	 */

	public void addProfile(String name, Attributes attrs) {
		// The autologin state is derived from policy on every read, so a stored copy is dropped
		// here. Because this happens first, a profile holding only that attribute counts as empty
		// and is not stored.
		attrs.remove(AUTO_LOGIN_STATE);
		// If there really are some attrs, then we add in.
		if (attrs.size() > 0) {
			// This stores the caller's Attributes object itself, so later changes the caller makes
			// to it show through.
			m_profiles.put(name , attrs);
		}
	}

/*------------------------------------------------------------------------------*/
	/** Return a profile from the store, loading it if it is not stored,
	 * with the autologin state set from the policy.
	 * @param name is the name of the profile.
	 * @param sessionID the current session ID
	 * @param policy the server policy
	 * @return the profile attributes
	 */

	public Attributes getProfile(String name, String sessionID, IServerPolicy policy) {
		Attributes attrs = m_profiles.get(name);

		if( attrs == null ) {
			// A profile loaded on a miss is not cached here. Each later call for that name loads
			// it again.
			attrs = Profile.getProfile(sessionID,name, policy);
		}
		
		// The state is written into the returned attributes, which for a cached profile is the
		// stored object. A later addProfile strips it again.
		setAutoLoginAttributes(attrs, policy);
		
		return attrs;
	}

	/** Return a profile from the store.
	 * @param name is the name of the profile.
	 * @return the profile specified, or null if there is none by that name in the cache.
	 */
	public Attributes getProfile(String name) {
		return m_profiles.get(name);
	}
	
	public String[] getProfileNames() {
		String[] profileNames = new String[m_profiles.size()];
		int count = 0;
		for (String profileName : m_profiles.keySet()) {
			profileNames[count++] = profileName;
		}
		
		return profileNames;
	}

	public void deleteProfile(String name) {
		m_profiles.remove(name);
	}

	public Attributes appendProfileAttributes(String profName, Attributes attrs) throws NamingException {
		Attributes profAttrs = m_profiles.get(profName);
		if( profAttrs == null ) {
			addProfile(profName,attrs);
			profAttrs = attrs;
		}
		else {
			// For an ID already present, only the first value of the incoming attribute is added,
			// so extra values in a multi-valued attribute are dropped.
			NamingEnumeration attrsEnum = attrs.getAll();
			while( attrsEnum.hasMore() ) {
				Attribute attrX = (Attribute)attrsEnum.next();
				Attribute a = profAttrs.get(attrX.getID());
				if( a == null ) {
					profAttrs.put(attrX);
					continue;
				}
				a.add(attrX.get()); //note that this might not be safe... May need to append to a set...
				profAttrs.put(a);
			}
			addProfile(profName,profAttrs);
		}
		return profAttrs;
	}

	public Attributes replaceProfileAttributes(String profName, Attributes attrs) throws NamingException {
		Attributes profAttrs = m_profiles.get(profName);
		if( profAttrs == null ) {
			addProfile(profName,attrs);
			profAttrs = attrs;
		}
		else {
			NamingEnumeration attrsEnum = attrs.getAll();
			while( attrsEnum.hasMore() ) {
				Attribute attrX = (Attribute)attrsEnum.next();
				profAttrs.put(attrX);
			}
			addProfile(profName,profAttrs);
		}
		return profAttrs;
	}

	public Attributes removeProfileAttributes(String profName, Attributes attrs) throws NamingException {
		Attributes profAttrs = m_profiles.get(profName);
		if( profAttrs == null ) {
			return null;
		}
		else {
			// An empty removal set deletes the whole profile rather than nothing.
			if( attrs.size() == 0 ) {
				m_profiles.remove(profName);
		        return null;
			}
			NamingEnumeration attrsEnum = attrs.getIDs();
			while( attrsEnum.hasMore() ) {
				profAttrs.remove(attrsEnum.next().toString());
			}
			// A profile left with no attributes is dropped from the store, yet the emptied
			// attributes are still returned.
			if( profAttrs.size() > 0 ) {
				addProfile(profName,profAttrs);
			}
			else {
				m_profiles.remove(profName);
			}
		}
		return profAttrs;
	}

	public boolean haveProfiles() {
		// Once set, the flag forces true even when the store is empty. Clearing it falls back to
		// the size of the store.
		if( m_haveProfile ) {
			return m_haveProfile;
		}
		else {
			if (m_profiles.size() == 0) {
				return false;
			} else {
				return true;
			}
		}
	}

	public void setHaveProfile(boolean haveProfile) {
		m_haveProfile = haveProfile;
	}

	protected void setAutoLoginAttributes(Attributes attrs, IServerPolicy policy) {
		// Set the autologin state attribute based upon policy for AutoLogin.
		String autoLoginT = null;
		boolean policyAutoLoginEnabled = policy.getAutoLoginEnabled();
		boolean policyTokenGenEnabled = policy.getAutoLoginTokenGenerationEnabled();
		boolean autoLoginTokenGenEnabled = getAutoLoginValue(attrs);

		// Policy precedence: autologin disabled by policy wins; policy token generation enables
		// it; otherwise the profile's own autologin value chooses between enabled and readonly.
		if( !policyAutoLoginEnabled ) {
			autoLoginT = STATE_DISABLED;
		}
		else if( policyTokenGenEnabled ) {
			autoLoginT = STATE_ENABLED;
		}
		else if( autoLoginTokenGenEnabled ) {
			autoLoginT = STATE_ENABLED;
		}
		else {
			autoLoginT = STATE_READONLY;
		}

		attrs.put(AUTO_LOGIN_STATE, autoLoginT);
	}

	public boolean getAutoLoginValue(Attributes profileAttrs) {
		// Return the actual value of the autologin attribute that is attached
		// to this profile, or false if it is not set.
		boolean ret = false;

		Attribute autoLoginA = profileAttrs.get(AUTO_LOGIN);
		try {
			if (autoLoginA != null) {
				// Anything other than a case-insensitive "true" parses as false.
				ret = Boolean.parseBoolean(autoLoginA.get().toString());
			}
		} catch (NamingException ne) {
		}

		return ret;
	}

	public String getModeValue(Attributes profileAttrs) {
		String mode = null;

		Attribute modeA = profileAttrs.get(MODE);
		try {
			if (modeA != null) {
				mode = modeA.get().toString();
			}
		} catch (NamingException e) {
		}

		return mode;
	}

}
