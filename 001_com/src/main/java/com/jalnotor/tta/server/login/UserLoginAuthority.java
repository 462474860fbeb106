package com.jalnotor.tta.server.login;

import com.jalnotor.cid.common.Alarm;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadValue;
import com.jalnotor.tta.common.asadutils.ExtendedErrorException;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.glue.ObjectAsadOp;

import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Authority that searches the user namespace to perform authentication
 * checks and hands out candidates in the UNIX user profile.
 */

public class UserLoginAuthority extends BaseLoginAuthority {
	private static final long serialVersionUID = -3882442371274937135L;

	/*
	 * this is the fully qualified name of the unix user profile given to
	 * the candidates of this authority.
	 */
	private String unixUserProfile = ".../_ens/o=Lorranix System Objects/cn=UNIX User Profile";

	/** static constant for building password-derived stuff */
	private static final String PASSWORD_VAL_PREFIX = "{plain}";

	/**
	 * The ResourceBundle
	 */
	private String resourceBundleName = "com.jalnotor.tta.server.login.LoginMessage";

	private static final String[] knownDisambigPrompts = { "scottapassword" };

	private transient volatile ResourceBundle rb;

	public UserLoginAuthority() {
		/**
		 * default for this property
		 */
		this.USER_NAMESPACE_PREFIX = ".../_user/";

	}

	private ResourceBundle getResourceBundle() {
		synchronized (this) {
			if (rb == null)
				rb = ResourceBundle.getBundle(resourceBundleName);
		}
		return rb;
	}

	public String getResourceBundleName() {
		return resourceBundleName;
	}

	public void setResourceBundleName(String n) {
		resourceBundleName = n;
	}

	public String getUserNamespacePrefix() {
		return USER_NAMESPACE_PREFIX;
	}

	public void setUserNamespacePrefix(String p) {
		USER_NAMESPACE_PREFIX = p;
	}

	public String getUnixUserProfile() {
		return unixUserProfile;
	}

	public void setUnixUserProfile(String userProfile) {
		this.unixUserProfile = userProfile;
	}

	public LoginResult authenticate(DirContext ctx, String username,
			String credential, String[] disambigs, IConnectionInformation connInfo, IServerPolicy serverPolicy) {
		if (null == credential) {
			// no credential supplied, so we're unable to go any further
			return new LoginResult();
		}
		return authSearch(applyServerPermissions(ctx, serverPolicy), username,
				credential, disambigs, connInfo);
	}

	public LoginResult getAllMatches(DirContext ctx, String name,
			String credential, String profilesWanted, IConnectionInformation connInfo, IServerPolicy serverPolicy) {
		LoginResult result;
		/**
		 * user authority must return others for an empty profile, 
		 * as well as for the user namespace and its own profile
		 */			
		if (profilesWanted != null && !profilesWanted.equals("")
				&& !USER_NAMESPACE_PREFIX.startsWith(profilesWanted) 
				&& !getUnixUserProfile().startsWith(profilesWanted)) {
			result = new LoginResult();
		} else {
			result = authSearch(ctx, name, credential, null, connInfo);
		}
		return result;
	}


	/**
	 * Perform a search.
	 * 
	 * @param ctx
	 *            the authentication server DirContext
	 * 
	 * @param username
	 *            the username to search for
	 * 
	 * @param plainPassword
	 *            the password to match this entry by, or if it is null, this is
	 *            a read-only getAllMatches request
	 * 
	 * @param disambigs
	 *            any required disambigs, or null
	 * 
	 * @param connInfo
	 *            the connection information
	 * 
	 * @return a result holding the matching candidate, if any
	 */
	protected LoginResult authSearch(DirContext ctx, String username,
			String plainPassword, String[] disambigs, IConnectionInformation connInfo) { 
		LoginResult result = new LoginResult();
		int passwordState = 0;
		String warningMessage = null;
		MyPasswordChanger pwChanger = null;
		String user = null;
		if (username.startsWith(USER_NAMESPACE_PREFIX)) {
			// now if logged in with privileged credentials, allow access
			// by returning the queried name directly.

			if (connInfo.getWholeConnectionIsPrivileged()) {
				result.add(new Candidate(username, getUnixUserProfile()));
				return result;
			} else {
				// not permitted, this was a username login
				username = username
						.substring(USER_NAMESPACE_PREFIX.length());
			}
		} else if (username.startsWith(".../")) {
			// other namespaces are not handled by this authority
			return result;
		}

		if (disambigs != null) {
			/*
			 * no support for disambig stuff - but we DO want to serve a request
			 * which provides either nothing, or the known password prompt
			 */
			for (int i = 0; i < disambigs.length; i = i + 2) {
				boolean known = false;
				for (int j = 0; j < knownDisambigPrompts.length; j++) {
					if (disambigs[i].equals(knownDisambigPrompts[j])) {
						known = true;
						break; // from for j
					}
				}
				if (known == false) {
					// no support for disambiguation, non-empty was provided
					return result;
				}
			}
		}

		String filter;
		String[] filterParams;

		String realm = USER_NAMESPACE_PREFIX;
		String accountName = username;

		if (plainPassword == null) {
			try {
				// subnodes only - go find the user node, and no searching...
				Context unixUserContext = (Context) ctx.lookup(realm
						+ accountName);
				user = unixUserContext.getNameInNamespace();
			} catch (NamingException ne) {
				// forget it, nothing
			} catch (ClassCastException cce) {
			}
		} else {
			// plaintext match required
			SearchControls ctrls = new SearchControls(
					SearchControls.SUBTREE_SCOPE, 0, 0, null, true, true);
			// filter field - parameterized...
			filter = "(&(uid={0})(userPassword={1}))";
			// filter Params
			filterParams = new String[] {
					accountName,
					PASSWORD_VAL_PREFIX + plainPassword };

			NamingEnumeration results = null;
			try {
				Alarm alarm = null;
				try {
					alarm = Alarm.setAlarm(30000);
					results = ctx.search(realm, filter, filterParams, ctrls);
				} finally {
					if (alarm != null) {
						alarm.cancel();
					}
				}
				if (results.hasMore()) {
					/* Authenticated username=>password... check attributes. */
					SearchResult result1 = (SearchResult) results.next();

					user = result1.getName();

					Attributes attrs = result1.getAttributes();
					Attribute shadowExpire = attrs.get("shadowExpire"); // account expiry,
															// in days since the epoch
					Attribute pamUnknownError = (attrs.get("pam_unknownError")); // unknown error
					Attribute pamNewAuthToken = (attrs.get("pam_newAuthToken")); // password expired
					Attribute pamAccountExpired = (attrs.get("pam_accountExpired")); // account expired
					Attribute pamInfoMessage = (attrs.get("pam_infoMessage")); // information, maybe
													// running out of grace logins
					if (!connInfo.isPeerConnection()) {
						/*
						 * If shadow* are not provided then authenticated is OK.
						 */
						if (shadowExpire != null) {
							long currentDays = System.currentTimeMillis()
									/ (24 * 60 * 60 * 1000);
							if (((Number) shadowExpire.get()).longValue() < currentDays) {
								// account expired, no change allowed
								passwordState = 2;
								warningMessage = getResourceBundle().getString(
										"account.expired");
							} else {
								/* now check password close */
								/* shadowLastChange = last change in days */
								long shadowLastChange = ((Number) attrs.get(
										"shadowLastChange").get()).longValue();
								/* shadowMax = max change period (days) */
								long shadowMax = ((Number) attrs.get("shadowMax")
										.get()).longValue();
								/* shadowWarning = warning date in days */
								long shadowWarning = ((Number) attrs.get(
										"shadowWarning").get()).longValue();
								if (shadowLastChange == 0
										|| shadowLastChange + shadowMax < currentDays) {
									// password expired
									passwordState = 1;
								} else if (shadowMax != 0
										&& shadowMax != 0xffffffffL
										&& shadowLastChange + shadowMax
												- shadowWarning <= currentDays) {
									// password expiring
									warningMessage = getResourceBundle()
											.getString("password.runningout");
								}
							}
						}

						/*
						 * If pam* are not provided then authenticated is OK.
						 */
						if (pamUnknownError != null) {
							passwordState = 2;
							// unknown error reported by PAM
							warningMessage = getResourceBundle().getString(
									"unknown.error");
						} else if (pamAccountExpired != null) {
							passwordState = 2;
							// account expired reported by PAM
							warningMessage = getResourceBundle().getString(
									"account.expired");
						} else if (pamNewAuthToken != null) {
							// password expired reported by PAM
							passwordState = 1;
						} else if (pamInfoMessage != null) {
							// password expiring
							warningMessage = getResourceBundle().getString(
									"password.runningout");
						}
						if (passwordState == 1) {
							warningMessage = getResourceBundle().getString(
									"password.expired");
							if (disambigs != null) {
								String absoluteName;
								if (result1.isRelative()) {
									absoluteName = USER_NAMESPACE_PREFIX
											+ result1.getName();
								} else {
									absoluteName = result1.getName();
								}
								pwChanger = new MyPasswordChanger(ctx,
										accountName, plainPassword, disambigs,
										absoluteName);
							}
						}
					}
				}
			} catch (NamingException ne) {
			} catch (ClassCastException cce) {
			} finally {
				if (results != null) {
					try {
						results.close();
					} catch (NamingException ne) {
					}
				}
			}
		} // end plaintext - ELSE

		String candidateName = null;
		if (null != user) {
			// resolve name
			try {
				NameParser ensParser = ctx.getNameParser("");
				// then create fully-qualified name and check it
				candidateName = ObjectAsadOp.fixUpName(ensParser.parse(realm), ensParser, ctx,
						user);
			} catch (NamingException ne) {
				// swallow - can't use this login name
			}
		}
		if (null != candidateName) {
			LogEvent passwordChecked = LoginLogPolicy.POLICY
					.passwordCheckedEvent();
			if (passwordChecked.test()) {
				passwordChecked.log(LoginLogPolicy.POLICY
						.passwordCheckedMessage(candidateName, this));
			}

			Candidate candidate = new Candidate(candidateName,
					getUnixUserProfile());
			candidate.setPasswordState(passwordState);
			if (passwordState == 1) {
				candidate.setPasswordPrompt(warningMessage);
			} else {
				candidate.setWarningMessage(warningMessage);
			}	
			candidate.setPasswordChanger(pwChanger);
			result.add(candidate);
		}
		return result;
	}

	public Enumeration getRegisteredProfileNames(DirContext ctx) {
		Vector v = new Vector(1);
		v.addElement(unixUserProfile);
		return v.elements();
	}

	class MyPasswordChanger implements IPasswordChange {
		final DirContext m_ctx;

		final String m_username;

		final String m_password;

		final String[] m_disambigs;

		final String m_name;

		/**
		 * Constructor for MyPasswordChanger.
		 * 
		 * @param ctx
		 *            DirContext
		 * @param username
		 *            String
		 * @param pw
		 *            String
		 * @param disambigs
		 *            String[]
		 * @param name
		 *            String
		 */
		public MyPasswordChanger(DirContext ctx, String username, String pw,
				String[] disambigs, String name) {
			super();
			this.m_ctx = ctx;
			this.m_username = username;
			this.m_password = pw;
			this.m_disambigs = disambigs;
			this.m_name = name;
		}

		/**
		 * @see com.jalnotor.tta.server.login.IPasswordChange#changePassword(Candidate
		 *      c)
		 */
		public void changePassword(Candidate c) {
			/*
			 * Then it was passwordExpired - add an "extra" feature to request a
			 * password twice.
			 */
			StringBuilder x = new StringBuilder("encoded");
			x.append("=true;");
			x.append("type");
			x.append("=password;");
			x.append("confirm");
			x.append("=true;");
			x.append("prompt");
			x.append("=New Password");

			SimpleLoginFeature extra = new SimpleLoginFeature(
					"scottapassword", x);
			c.getFeatureList().add(extra);
			String newPassword = null;
			for (int i = 0; i < m_disambigs.length; i = i + 2) {
				if (m_disambigs[i].equals("scottapassword")) {
					newPassword = m_disambigs[i + 1];
				}
			}
			if (newPassword == null) {
				// maybe they are still working on the form
				return;
			}
			if (newPassword.equals(m_password)) {
				// PASSWORD CHANGE FAILURE - SAME AS OLD
				c.setPasswordPrompt(getResourceBundle().getString(
						"password.same"));
				return;
			}

			if (newPassword.length() < 6) {
				// PASSWORD CHANGE FAILURE - TOO SHORT (< 6)
				c.setPasswordPrompt(getResourceBundle().getString(
						"password.tooshort"));
				return;
			}

			// ok, try to change it
			Attributes store = new BasicAttributes();
			store.put("uid", m_username);
			store.put("userPassword", "{plain}" + newPassword);
			store.put("oldPassword", "{plain}" + m_password);
			try {
				m_ctx.modifyAttributes(m_name, DirContext.REPLACE_ATTRIBUTE,
						store);
				// no change needed any more
				c.setPasswordState(0);
				c.setExtendedInfo("changed password", newPassword);
			} catch (ExtendedErrorException eee) {
				// extract any message to an associated candidate
				AsadList asadl = eee.getAsadList();
				boolean asadFatalError = false;
				String newPasswordPrompt;
				AsadValue asadv = null;
				for (Enumeration aenum = asadl.enumerator(); aenum
						.hasMoreElements();) {
					AsadAttribute aa = (AsadAttribute) aenum.nextElement();
					if (aa.name().toUTF8String().equals(
							"PAMFATALERROR")) {
						asadFatalError = true;
						asadv = (AsadValue) aa.values().elementAt(0);
						/* and keep looking for other attributes to update */
					} else if ((!asadFatalError)
							&& aa.name().toUTF8String().equals(
									"PAM")) {
						/*
						 * this one can be overriden by other attribs and is
						 * only used if no AsadFatalError is present
						 */
						asadv = (AsadValue) aa.values().elementAt(0);
					}
				}
				if (asadv != null) {
					newPasswordPrompt = asadv.value().toUTF8String();
				} else {
					newPasswordPrompt = getResourceBundle().getString(
							"password.noeeattrib");
					asadFatalError = true;
				}
				if (!asadFatalError) {
					c.setPasswordPrompt(newPasswordPrompt
							+ ". "
							+ getResourceBundle()
									.getString("password.expired"));
				} else {
					// expired, no change allowed
					c.setPasswordState(2);
					c.setWarningMessage(newPasswordPrompt);
				}
			} catch (NamingException ne) {
			}
		}
	}

}
