package com.jalnotor.tta.common.jndi.provider.applaunch.asp;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.csh.GlobalSessionObject;
import com.jalnotor.tta.server.directoryservices.DSUtils;
import com.jalnotor.tta.server.launch.ClientOverrides;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;
import com.jalnotor.tta.server.loadbalancing.common.Tier3LaunchHost;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionObject;

import java.util.Enumeration;
import java.util.HashMap;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * Utility methods shared across the builders.
 */
public class BuilderUtils
{

    /**
     * @return true if the application launch is enabled on this host.  False
     *         otherwise
     */
    public static boolean isHostAvailable(Attributes hostEntryAttrs)
        throws NamingException
    {
        // check if server is available for launching on
        boolean hostAvailable = true;

        Attribute hostAvailableAttr = hostEntryAttrs.get("scottahostavailable");

        // A missing attribute counts as available.
        if (hostAvailableAttr != null)
        {
            // The value must be a Long; any other type throws ClassCastException. Only zero
            // disables the host, so for example 1 or -1 both mean available.
            int val = ((Long) hostAvailableAttr.get()).intValue();
            hostAvailable = val != 0;
        }

        return hostAvailable;
    }

    /**
     * Combine two launch groups together.
     *
     * @return the first argument but with the contents of the second added.
     */
    public static LaunchGroup combineLaunchGroups(LaunchGroup first,
            LaunchGroup second)
    {
        // add the second group's hosts to the existing hosts
        for (Enumeration en= second.enumeration(); en.hasMoreElements();)
        {
            // The first group is changed in place and also returned; the second group is left as
            // it was.
            first.addLaunchHost((LaunchHost) en.nextElement());
        }

        return first;
    }

    /**
     * @return true if Dynamic TFN overwrite is allowed, for various situations
     */
    public static boolean clientOverridesAllowed()
    {
        boolean overridesAllowed = false;
        ClientOverrides overrideController = ClientOverrides.getInstance();
        ClientOverrides.ClientOverrideType coType = null;
        // With no controller instance the type stays null and overrides are refused.
        if (overrideController != null)
        {
            coType = overrideController.getType();
        }
        if (coType == ClientOverrides.ClientOverrideType.ID_FULLYALLOWED ||
            coType == ClientOverrides.ClientOverrideType.ID_DYNAMIC ||
            coType == ClientOverrides.ClientOverrideType.ID_DYNAMICSELECTIVE)
        {
            overridesAllowed = true;
        }

        return overridesAllowed;
    }

    public static GlobalSessionObject getGlobalSessionObject(Attributes clientAttribs)
        throws NamingException
    {
        // Each null along the chain below (attribute, value, session) gives a null result, not an
        // exception.
        IWebtopSessionModel manager = WebtopSessionModel.getInstance();

        Object webtopSessionId = null;
        GlobalSessionObject gso = null;

        Attribute webtopSessionIdAttribute = clientAttribs
            .get("scottawebtopsessionid");

        if (webtopSessionIdAttribute != null)
        {
            webtopSessionId = webtopSessionIdAttribute.get();

            if (webtopSessionId != null)
            {
                WebtopSessionObject session = (WebtopSessionObject)manager.getSession(webtopSessionId
                    .toString());

                if (session != null) {
                    gso = session.getGlobalSessionObject();
                }
            }
        }

        return (gso);
    }

    /**
     * Apply the URL query string to the provided launch group via the user
     * searches and return the result.
     *
     * @param in the launch group to apply the query string to.
     * @param queryStringAttributes the query string attributes from the URL.
     * @param searchNamespace the search namespace retrieved from the client
     *                        attributes.
     */
    public static LaunchGroup applyUserSearchAttribs(LaunchGroup in,
            HashMap<String, Attribute> queryStringAttributes,
            String searchNamespace, IServerPolicy config,
            DirContext initialTFNContext,
            LaunchGroup<Tier3LaunchHost> lorranixServerHostsL3,
            LaunchGroup<Tier3LaunchHost> lorranixServerHostsDS,
            Attributes clientAttribs) throws NamingException
    {
        // The global session object may be null when the client has no webtop session.
        return DSUtils.lookupUserSearches(in, queryStringAttributes,
                searchNamespace, config, initialTFNContext,
                lorranixServerHostsL3, lorranixServerHostsDS,
                getGlobalSessionObject(clientAttribs));
    }
}
