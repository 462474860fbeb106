/*
 * Decides whether the profile behind a directory name may be edited. It first checks the
 * server-wide edit-profile switch. Names outside the ENS tree are mapped to one of a fixed set of
 * login-profile objects. It then walks the ENS entries reached from that object and reads each
 * entry's "sunsgdeditprofile" value, which is OFF, ON or INHERIT. The first entry that gives a
 * decision wins; if every entry inherits, the server policy decides.
 */
package com.jalnotor.tta.common.jndi.provider.resources;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.util.ENSAttributeAggregation;
import com.jalnotor.tta.server.config.IServerPolicy;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class ProfileModifier
{

	/**
	 * Values of the "sunsgdeditprofile" attribute; INHERIT is also used when the attribute is
	 * absent or unreadable.
	 */
	private static final int			PROFILE_OFF											= 0;
	private static final int			PROFILE_ON											= 1;
	private static final int			PROFILE_INHERIT										= 2;

	/**
	 * Each prefix maps to the login profile at the same index in loginProfiles, so the two arrays
	 * must stay the same length and order.
	 */
	private static final String[]		userPrefixes										= new String[]
		{
		    ".../_user",
		    ".../_service/sco/tta/ldapcache",
		    ".../_service/sco/tta/ntauth",
		    ".../_service/sco/tta/securid",
		    ".../_service/sco/tta/thirdparty",
		    ".../_ldapmulti/forest"									};

	private static final String[]		loginProfiles										= new String[]
		{
		    ".../_ens/o=Lorranix System Objects/cn=UNIX User Profile",
		    ".../_ens/o=Lorranix System Objects/cn=LDAP Profile",
		    ".../_ens/o=Lorranix System Objects/cn=NT User Profile",
		    ".../_ens/o=Lorranix System Objects/cn=SecurID User Profile",
		    ".../_ens/o=Lorranix System Objects/cn=Third Party Profile",
		    ".../_ens/o=Lorranix System Objects/cn=LDAP Profile"		};

	/**
	 * Not allowed to modify Profile if<br>
	 * - User is not allowed to edit any attributes<br>
	 * - ENS variable "EditProfile" is not set to ON or INHERIT
	 */
	public boolean mayModifyProfiles(String strName, IServerPolicy serverPolicy, DirContext initialContext)
	{
		// If the server-wide switch is off, no ENS lookup is done.
		if (serverPolicy.getEditProfile() == false)
			return false;

		try
		{
			String strObjName = strName;
			if (!strName.startsWith(".../_ens"))
			{
				// For example, ".../_user/x" becomes the UNIX User Profile object; an unmatched
				// name throws NoPermissionException, which yields false below.
				strObjName = mapToLoginProfileObject(strName);
			}

			// otherwise not allowed modifying profile!
			checkEnsObject(strObjName, serverPolicy, initialContext);
		}
		catch (Exception e)
		{
			// Any failure, including a denial, naming error or config error, counts as not
			// allowed.
			return false;
		}
		return true;
	}

	protected void checkEnsObject(String strObjName, IServerPolicy serverPolicy, DirContext initialContext)
	        throws NamingException, ConfigException, NoPermissionException

	{
		DirContext context = initialContext;
		// Falls back to the server's initial context when the caller passes none.
		if (initialContext == null)
			context = serverPolicy.getInitialTFNContext();
		CompositeName objName = new CompositeName(strObjName);
		CompositeName ensName = new CompositeName(".../_ens");

		// Stays INHERIT when the aggregation yields no entries, so the server policy is used.
		int profileProp = PROFILE_INHERIT;
		NamingEnumeration ne = new ENSAttributeAggregation(context, "dn", objName, ensName);
		while (ne.hasMore())
		{
			profileProp = getEditProfile(context, ne.next().toString());
			// OFF denies and ON allows at once; any value outside 0..2 also denies.
			if (profileProp == PROFILE_OFF)
				throw new NoPermissionException();

			if (profileProp == PROFILE_ON)
				return;

			if (profileProp != PROFILE_INHERIT)
				throw new NoPermissionException();
		}

		if (profileProp == PROFILE_INHERIT)
		{
			// Every entry inherited, so the server-wide setting decides.
			if (serverPolicy.getEditProfile() == false)
				throw new NoPermissionException();
		}
	}

	protected String mapToLoginProfileObject(String strName) throws NoPermissionException
	{
		String strCanonofiedObj = null;
		for (int i = 0; i < userPrefixes.length; i++)
		{
			// There is no break, so when several prefixes match, the last match in the array wins.
			if (strName.startsWith(userPrefixes[i]))
				strCanonofiedObj = loginProfiles[i];
		}
		if (strCanonofiedObj == null)
			throw new NoPermissionException();
		return strCanonofiedObj;
	}

	protected int getEditProfile(DirContext ctx, String strName) throws NamingException
	{
		int profileProp = PROFILE_INHERIT;
		try
		{
			// Entry names without the ENS root get ".../_ens/" in front.
			if (!strName.startsWith(".../_ens"))
				strName = addEnsPrefix(strName);
			Attributes objAttrs = ((DirContext) ctx.lookup(strName)).getAttributes("");
			Attribute profileAttr = objAttrs.get("sunsgdeditprofile");
			if (profileAttr != null)
			{
				// The attribute value must be a Long; a value of 1 gives ON.
				Long result = (Long) profileAttr.get();
				profileProp = result.intValue();
			}
		}
		catch (Exception e)
		{
			// ignore
		}
		// Any lookup or cast failure is swallowed and gives INHERIT.
		return profileProp;
	}

	protected String addEnsPrefix(String strObjectName)
	{
		StringBuilder builder = new StringBuilder(".../_ens");
		builder.append("/");
		builder.append(strObjectName);
		return builder.toString();
	}

}
