package com.jalnotor.tta.server.login.authenticationtoken;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.util.ENSAttributeAggregation;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionObject;
import com.jalnotor.tta.server.soapcommands.WebservicesReply;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class Profile {
    /**
     * Name of profile's objectclass.
     */
    public static final String PROFILE_OBJECTCLASS = "sunsgdprofile";

    /**
     * Profile LDAP filter
     */
    private static final String PROFILE_FILTER = "(objectclass=" +
	PROFILE_OBJECTCLASS + ")";

    /**
     * Name of auto login attribute in user profile
     */
    private static final String AUTO_LOGIN = "autologin";

    /*
     *   Returns <i>true</i> if the given attribute list supports auto-login for
     * get session ticket, <i>false</i> if it does not.
     */
    public static boolean isAutoLoginSupported(Attributes attrs) {
	// A missing attribute, a non-"true" value, or any lookup error all give false.
	boolean result = false;
	try {
	    Attribute attr = attrs.get(AUTO_LOGIN);
	    if (attr != null) {
	        String value = attr.get().toString();
	        if (value != null && value.equalsIgnoreCase("true")) {
	            result = true;
	        }
	    }
        } catch (Exception e) {
        }

	return(result);
    }

    /**
     * Get a profile for a given name
     *
     * @param preproxyGroup  Third-party auth group to use for non-defined
     *                           profile
     * @param name           Name of profile
     * @param policy         Server configuration policy object
     * @return Profile attributes
     */
    public static Attributes getProfile (String preproxyGroup, String name, IServerPolicy policy) {
	Attributes result = null;
	DirContext super_ctx = null;

	// Attempt to get the initial admin context.
	try {
	    super_ctx = policy.getInitialTFNContext ();
	}
	catch (ConfigException e) {
	    return (null);
	}
	catch (NamingException e) {
	    return (null);
	}

	// Look through all of the profile repositories and try to find
	// the profile we're looking for.
	result = getNonUserProfile (preproxyGroup, name, super_ctx);
	if (result != null) {
	    return (result);
	}
	if (! name.equals ("Default")) {
	    // If we have not found our profile under the "preproxyGroup"
	    // repository, then let's look for the "Default" profile there.
	    // Note that if we were looking for the "Default" profile
	    // in the first place, we exclude this case from our searches
	    // (hence the test above).
	    result = getNonUserProfile (preproxyGroup, "Default", super_ctx);
	    if (result != null) {
		return (result);
	    }
	}
	// Try to get the default raw global profile
	result = getDefaultProfile (super_ctx);
	return (result);
    }

    /**
     * Get the session's profile
     *
     * @param name           Name of profile
     * @param preproxyGroup  Third-party auth group to use for non-defined profile
     * @param sessionId      Session ID
     * @param policy         Server configuration policy object
     * @return Profile attributes
     */
    public static Attributes getProfile (String name, String preproxyGroup, String sessionId, IServerPolicy policy) {
	Attributes result = null;
	DirContext super_ctx = null;

	// Attempt to get the initial admin context.
	try {
	    super_ctx = policy.getInitialTFNContext ();
	}
	catch (ConfigException e) {
	    return (result);
	}
	catch (NamingException e) {
	    return (result);
	}

	// Try to find the profile's app server name in the session info.
	String appServerHint = getProfileName (sessionId);
	if (appServerHint != null) {
	    // Try to get the hinted profile under the end user profiles.
	    result = lookupProfile (name, appServerHint, super_ctx);
	    if (result != null) {
		return (result);
	    }
	    // Try to get the hinted profile under the raw global profiles.
	    result = getNonUserProfile (preproxyGroup, appServerHint, super_ctx);
	    if (result != null) {
		return (result);
	    }
	}
	// Try to get the default raw global profile
	result = getDefaultProfile (super_ctx);
	return (result);
    }

    /**
     * Get XML for the list of profile entries
     *
     * @param name           Node to query for profiles
     * @param preproxyGroup  AML to the aggregation to query
     * @param policy         Server configuration policy object
     * @param ctx            Directory context to use, or NULL for the initial admin context
     * @return Array of XML elements
     */
    public static ArrayList getAllProfiles(String name, String preproxyGroup,
                                           IServerPolicy policy, DirContext ctx) {
        HashMap result = new HashMap();

        DirContext local_ctx = ctx;
        try {
            if(local_ctx==null) {
                local_ctx = policy.getInitialTFNContext();
            }
        } catch (ConfigException e) {
            return (new ArrayList(0));
        } catch (NamingException e) {
            return (new ArrayList(0));
        }

        // Add the profiles under the given node first
        addProfiles(getProfiles(name, local_ctx), result);

        // Try to find all profiles under the eTN named in "preProxyGroup" node
        try {
            CompositeName attr_name = new CompositeName(preproxyGroup);
            CompositeName base = new CompositeName(".../_ens");
            NamingEnumeration names = new ENSAttributeAggregation(local_ctx, "dn",
                                                                  attr_name, base);

            for (; names.hasMore();) {
                // preproxyGroup is expected to start with ".../_ens/". The substring strips that
                // prefix, so the comparison is against the group's own relative name.
                String value = names.next().toString();
                // skip the group's own entry unless it is a system object
                if (value.startsWith("o=Lorranix System Objects") ||
                    !value.equals(preproxyGroup.substring(
                                                          ".../_ens".length() + 1))) {
                    addProfiles(getProfiles(value, local_ctx), result);
                }
            }
        } catch (Exception e) {
        }

        // find out if there's a Default profile defined on the server
        Attributes default_profile =
            lookupProfile(".../_ens/o=Lorranix System Objects", "Default", local_ctx);
        // The system "Default" profile is added only if no earlier source already supplied one
        // named "Default".
        if (default_profile != null)
            addIfNotIncluded(result, "Default", default_profile);

        // Return the profiles encoded as XML
        return (buildProfilesXML(result));
    }

    /**
     * Get XML for the specified Profile.
     *
     * @param dn        AML to profile directory or service
     * @param aml       AML to the aggregation to query profiles
     * @param policy    Server configuration policy object
     * @return Array of XML elements or NULL if error or profile not found
     */
    public static ArrayList getProfileXML(String dn, String aml,
                                          IServerPolicy policy) {
        // Split the dn into its node and the profile name
        String service = dn.substring(dn.indexOf("/_service/sco/tta/resources/") + "/_service/sco/tta/resources/".length());
        String newDN = dn.substring(0, dn.indexOf("/_service/sco/tta/resources/"));

        try {
            // Attempt to get the initial admin context.
            DirContext super_ctx = policy.getInitialTFNContext();

            // If the profile's node is not the queried aggregation, earlier aggregations are
            // checked first. A profile of the same name there shadows this one, so null is
            // returned.
            if (!newDN.equals(aml)) {
                // find out if profile under group (or under NONE)
                CompositeName attr_name = new CompositeName(aml);
                CompositeName base = new CompositeName(".../_ens");
                NamingEnumeration names = new ENSAttributeAggregation(super_ctx, "dn",
                                                                      attr_name, base);
                for (; names.hasMore();) {
                    StringBuilder v1 = new StringBuilder(".../_ens");

                    v1.append("/");
                    v1.append(names.next().toString());
                    String value = v1.toString();
                    // Aggregations are walked in order, stopping once the profile's own node is
                    // reached.
                    if (value.equals(newDN))
                        break; // don't search other user aggregations
                    Enumeration list = getProfiles(value, super_ctx);
                    for (; list.hasMoreElements(); ) {
                        SearchResult result = (SearchResult)list.nextElement();
                        if (result.getName().equals(service))
                            return null;
                    }
                }
            }

            // Try to get the profile under the end user profile.
            Attributes profile = super_ctx.getAttributes(dn, null);
            HashMap profiles = new HashMap();
            profiles.put(service, profile);

            // Return the profiles encoded as XML
            return (buildProfilesXML(profiles));
        } catch (Exception e) {
            return (null);
        }
    }

    /**
     * Get XML for the specified Profile.
     *
     * @param name       Name associated with profile
     * @param profile    Attributes of profile
     * @return           Array of XML with a single profile element
     */
    public static ArrayList buildProfileXML(String name, Attributes profile) {
        HashMap profiles = new HashMap();
        profiles.put(name, profile);

        // Return the profile encoded as XML
        return (buildProfilesXML(profiles));
    }

    /**
     * Get the implicit raw global profile.
     */
    protected static Attributes getNonUserProfile (String preproxyGroup,
                                                   String appServerName,
                                                   DirContext super_ctx) {
        Attributes result = null;

        NamingEnumeration names = null;
        // Try to find the profile under the eTN named in "preproxyGroup" node.
        try {
            CompositeName attrs = new CompositeName (preproxyGroup);
            CompositeName base = new CompositeName (".../_ens");
            names = new ENSAttributeAggregation (super_ctx, "dn", attrs, base);
            while (names.hasMore ()) {
                String value = names.next ().toString ();

                // The group's own entry is skipped unless it lies under the system objects,
                // matching the rule in getAllProfiles.
                if (! value.startsWith ("o=Lorranix System Objects") &&
                    value.equals (preproxyGroup.substring (".../_ens".length () + 1))) {
                    // skip the group's own entry unless it is a system object
                    continue;
                }

                result = lookupProfile (value, appServerName, super_ctx);
                if (result != null) {
                    return (result);
                }
            }
        }
        catch (Exception e) {
        }
        return (result);
    }

    /**
     * Get the default raw global profile.
     */
    protected static Attributes getDefaultProfile (DirContext super_ctx) {
        Attributes result = null;

        String defaultProfileNode = ".../_ens/o=Lorranix System Objects";
        result = lookupProfile (defaultProfileNode, "Default", super_ctx);
        if (result != null) {
            return (result);
        }
        else {
            // Empty attributes, not null, signal that no default profile is defined.
            result = new BasicAttributes ();
            return (result);
        }
    }

    protected static void addProfiles (Enumeration to_add, HashMap to_add_to) {
	if (to_add == null) {
	    return;
	}

	for (; to_add.hasMoreElements ();) {
	    SearchResult res = (SearchResult) to_add.nextElement ();
	    addIfNotIncluded (to_add_to, res.getName (), res.getAttributes ());
	}
    }
    protected static void addIfNotIncluded (HashMap to_add_to, String key,
                                            Attributes value) {
	if (! to_add_to.containsKey (key)) {
	    to_add_to.put (key, value);
	}
    }
    /**
     * Each map entry becomes one XML string. Entries that fail to serialise are dropped after the
     * stack trace is printed, so the list may be shorter than the map.
     */
    protected static ArrayList buildProfilesXML (HashMap<String, Attributes> profiles) {
	ArrayList buffers = new ArrayList ();

	for (Iterator iter = profiles.entrySet ().iterator (); iter.hasNext ();) {
	    Map.Entry cur = (Map.Entry) iter.next ();
	    String name = (String) cur.getKey ();
	    Attributes attribs = (Attributes) cur.getValue ();

	    WebservicesReply reply = new WebservicesReply (false);
	    try {
	    	reply.startElement ("profile");
	    	reply.attribute ("name", name);

	    	for (NamingEnumeration allAttributes = attribs.getAll (); allAttributes.hasMoreElements ();) {
	    	    Attribute cur_attrib = (Attribute) allAttributes.next ();

	    	    // Display each attribute value
	    	    for (int i = 0; i < cur_attrib.size (); i++) {

                        // Null values are written as empty elements, so each value still produces
                        // an element.
                        if (cur_attrib.get(i) != null)
	                    reply.element (cur_attrib.getID (), cur_attrib.get(i).toString());
                        else
                            reply.element (cur_attrib.getID (), "");
	    	    }
	    	}
	    	reply.endElement ("profile");

	    	buffers.add (reply.toString ());
	    }
	    catch (Exception e) {
                e.printStackTrace();
	    }
	}
	return (buffers);
    }
    /**
     * Relative node names are placed under ".../_ens". For example, "o=x" with profile "P" gives
     * ".../_ens/o=x/_service/sco/tta/resources/P". Any failure returns null.
     */
    protected static Attributes lookupProfile (String nodeName,
                                               String profileName,
                                               DirContext super_ctx) {
	Attributes result = null;

	try {
	    StringBuilder resourceName = new StringBuilder ();
	    if (! nodeName.startsWith ("...")) {
		resourceName.append (".../_ens");
		resourceName.append ('/');
	    }
	    resourceName.append (nodeName);
	    resourceName.append ("/_service/sco/tta/resources/");
	    if (profileName != null) {
		resourceName.append (profileName);
	    }

	    result = super_ctx.getAttributes (resourceName.toString (), null);
	}
	catch (Exception e) {
	}

	return (result);
    }
    protected static Enumeration getProfiles (String nodeName,
                                              DirContext super_ctx) {
	try {
	    StringBuilder resourceName = new StringBuilder ();
	    if (! nodeName.startsWith ("...")) {
		resourceName.append (".../_ens");
		resourceName.append ('/');
	    }
	    resourceName.append (nodeName);
	    resourceName.append ("/_service/sco/tta/resources/");

	    // Only the direct children of the resources node that have the profile objectclass are
	    // matched. Failure returns null, which addProfiles accepts.
	    SearchControls cons =
		new SearchControls (SearchControls.ONELEVEL_SCOPE, 0, 0, null,
                                    false, false);
	    Enumeration en = super_ctx.search (resourceName.toString (),
                                               PROFILE_FILTER, cons);
	    return (en);
	}
	catch (Exception e) {
	    return (null);
	}
    }

    /**
     * Get the name of the profile stored in the session provided.
     *
     * @param sessionId   unique session id associated with client
     * @return Name of profile
     */
    protected static String getProfileName (String sessionId) {
	String result = null;

	try {
	    if (sessionId != null) {
                IWebtopSessionModel wtsm = WebtopSessionModel.getInstance();

                // This assumes the model stores WebtopSessionObject instances. A wrong type or a
                // broken chain of calls below is swallowed, and the method returns null.
                WebtopSessionObject session = (WebtopSessionObject) wtsm.getSession(sessionId);
		if (session != null) {
		    result = session.getGlobalSessionObject ().getClientSessionObject ().getApplicationAttribute ("profilename");
		}
	    }
	}
	catch (Exception e) {
	}
	return (result);
    }
}
