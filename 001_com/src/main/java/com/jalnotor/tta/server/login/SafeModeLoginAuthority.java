package com.jalnotor.tta.server.login;

import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.config.IServerPolicy;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

public class SafeModeLoginAuthority extends BaseLoginAuthority
{
	//
	//		Class Information
	//
	private static final long serialVersionUID = 3601015427047579327L;

	/**
	 * The role authority used to find the global administrators
	 */

	private IRoleAuthority roleauthority;

	private String roleauthorityName =
		".../_service/sco/tta/config/beans/roleauthority.properties";
	/**
	 * This is our alternative login attempt
	 */

	private UserLoginAuthority userloginauthority;

	private String userloginauthorityName =
		".../_beans/com.jalnotor.tta.server.login.UserLoginAuthority";
	
	//
	//		Constructor
	//
	/**
	 * SafeModeLoginAuthority default constructor.
	 *<p>
	 * Enables account status checks by default
	 */


	public SafeModeLoginAuthority()
	{
		super();
		setAccountEnabledChecked(true);
	}
	public NamedBean getRoleauthority()
	{
		return new NamedBean(roleauthority,roleauthorityName);
	}
	public void setRoleauthority(NamedBean nb)
	{
		// A failure leaves the name updated but the authority unchanged; nothing is reported.
		try{roleauthorityName=nb.getName();roleauthority=(IRoleAuthority)nb.getBean();}catch(Exception ig){}
	}
	public NamedBean getUserloginauthority()
	{
		return new NamedBean(userloginauthority,userloginauthorityName);
	}
	public void setUserloginauthority(NamedBean nb)
	{
		try{userloginauthorityName=nb.getName();userloginauthority=(UserLoginAuthority)nb.getBean();}catch(Exception ig){}
	}
	//
	//		Abstract Implementations
	//

	/**
	 * Authenticates a user only if it is one of the fallback
	 * global administrators.
	 * <p>
	 * This implementation delegates to user login processing; if appropriate.
	 */

	public LoginResult authenticate(DirContext root, String user,
									String authentication, String profile[], IConnectionInformation serverAddress,
									IServerPolicy serverPolicy)
	{
		String globalAdmins[] = roleauthority.getFallbackGlobalAdmins();


		//
		// If the userLA doesn't have the prefix, add it...
		//

		String prefix = userloginauthority.USER_NAMESPACE_PREFIX;
		String compare = user;
		if (!user.startsWith(prefix))
		{
			compare = prefix + user;
		}

		//
		// Loop through the list of global admins to see if we
		// can match the incoming user before we bother looking
		// up the user.
		//

		for (int ii=0; ii<globalAdmins.length; ++ii)
		{
			if (compare.equals(globalAdmins[ii]))
			{

				// Match!

				LoginLogPolicy.POLICY.potentialMatch(compare, this);
				LoginResult lr = userloginauthority.authenticate(root,
					user,
					authentication,
					profile,
					serverAddress,
					serverPolicy);

				// Only the first candidate is remapped, to the first enabled occupant of the
				// Global Administrators role. If none is enabled, the event is logged and the
				// result is returned unmapped.
				if (lr.numberOfCandidates()>0)
				{
					try {	// Find a stable user

						boolean ea = false;

						// Map the login to the first enabled
						// member of the global administrators role

						DirContext sm = applyServerPermissions(root, serverPolicy);

						DirContext ctx = (DirContext)sm.lookup(roleauthority.getENSRoot());
						try {
						NamingEnumeration rn = roleauthority.findRole(ctx, "Global Administrators");
						try {
						while ((ea==false) && (rn.hasMore())) {
							NamingEnumeration rm = roleauthority.findRoleOccupants((SearchResult)rn.next());
							try {
							while ((ea==false) && (rm.hasMore())) {
								String ens = ctx.composeName((String)rm.next(), roleauthority.getENSRoot());
								if (isAccountEnabled(root, ens)) {
									ea=true;
									lr.getCandidate(0).setEnsEquivName(ens);
								}
							}
							} finally {
								rm.close();
							}
						} 
						} finally {
							rn.close();
						}
						} finally {
							ctx.close();
						}
						if (ea==false) {
							LoginLogPolicy.POLICY.noEnabledAdministrators();
						}

					} catch (NamingException nx) {}

					return lr;
				}
			}
		}

		// A user who is not a fallback administrator, or who has no candidates, gets an empty
		// result.
		return new LoginResult();

	}


	/**
	 * Returns the matches for a user only if it is one of the fallback
	 * global administrators.
	 * <p>
	 * This implementation delegates to user login processing; if appropriate.
	 */

	public LoginResult getAllMatches(DirContext root, String user,
										String authentication, String profile, IConnectionInformation serverAddress,
										IServerPolicy serverPolicy)
	{
		String globalAdmins[] = roleauthority.getFallbackGlobalAdmins();


		//
		// If the userLA doesn't have the prefix, add it...
		//

		String prefix = userloginauthority.USER_NAMESPACE_PREFIX;
		String compare = user;
		if (!user.startsWith(prefix))
		{
			compare = prefix + user;
		}

		//
		// Loop through the list of global admins to see if we
		// can match the incoming user before we bother looking
		// up the user.
		//

		for (int ii=0; ii<globalAdmins.length; ++ii)
		{
			if (compare.equals(globalAdmins[ii]))
			{

				// Match!

				LoginResult lr = userloginauthority.getAllMatches(root,
					user,
					authentication,
					profile,
					serverAddress,
					serverPolicy);

				if (lr.numberOfCandidates()>0)
				{
					return lr;
				}
			}
		}
		return new LoginResult();
	}


	public java.util.Enumeration getRegisteredProfileNames(javax.naming.directory.DirContext c)
	{
		String globalAdmins[] = roleauthority.getFallbackGlobalAdmins();

		String prefix = userloginauthority.USER_NAMESPACE_PREFIX;

		for (int ii=0; ii<globalAdmins.length; ++ii)
		{
			// Profile names are offered only if at least one fallback administrator is a user in
			// the user namespace.
			if (globalAdmins[ii].startsWith(prefix))
			{
				return userloginauthority.getRegisteredProfileNames(c);
			}
		}
		return new Vector(1).elements();
	}
}
