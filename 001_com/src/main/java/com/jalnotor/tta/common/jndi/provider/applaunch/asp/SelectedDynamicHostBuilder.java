/*
 * Narrows a launch group to the one host whose TFN name matches the value of the client's
 * multiplequerystringserver attribute. createLaunchGroup first calls isLaunchGroupComplete, which
 * reads that same attribute through getMultipleQueryStringAttribute. If the attribute is absent or
 * has no values, the input group is returned unchanged. Otherwise the group is scanned in
 * enumeration order and the first matching host is placed in a new single-host group; if nothing
 * matches, a NamingException is thrown.
 */
package com.jalnotor.tta.common.jndi.provider.applaunch.asp;

import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;

import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Builds a LaunchGroup consisting of a single host where
 * the selected Dynamic Host is held in the multiplequerystringserver attribute.
 */
public class SelectedDynamicHostBuilder implements LaunchGroupBuilder {
    private static final Logger LOG = Logger.getLogger(SelectedDynamicHostBuilder.class.getName());

    /**
     * Held by reference and read again on every call, so later changes to the client's attributes
     * are seen.
     */
    private Attributes clientAttributes;

    /**
     * Creates a new SelectedDynamicHostBuilder
     * @param clientAttributes the attributes from the client
     */
    public SelectedDynamicHostBuilder(Attributes clientAttributes) {
        LOG.log(Level.FINEST, "Initialized with {0}", clientAttributes);

        this.clientAttributes = clientAttributes;
    }

    @Override
    public boolean isLaunchGroupComplete() throws NamingException {
        Attribute multipleQueryStringAttribute = getMultipleQueryStringAttribute();

        LOG.log(Level.FINEST, "Multiple querystring attribute {0}", multipleQueryStringAttribute);

        // An attribute that is present but has no values counts as incomplete, so
        // createLaunchGroup returns the group as it was given.
        return multipleQueryStringAttribute != null && multipleQueryStringAttribute.size() > 0;
    }

    @Override
    public LaunchGroup createLaunchGroup(LaunchGroup launchGroup) throws NamingException {
        if (!isLaunchGroupComplete()) {
            LOG.finest("Cannot process incomplete group");
            return launchGroup;
        }

        // Only the attribute's first value is used as the host name; any other values are ignored.
        String selectedHostName = getMultipleQueryStringAttribute().get().toString();
        LaunchHost selectedHost = null;
        // Needed because selectedHost still holds the last enumerated host when no name matched,
        // so that variable alone cannot show success.
        boolean foundSelectedHost = false;

        LOG.log(Level.FINEST, "Selected host is {0}", selectedHostName);

        // Find the host in the list based on the name
        for (Enumeration enumeration = launchGroup.enumeration(); enumeration.hasMoreElements();) {
            selectedHost = (LaunchHost) enumeration.nextElement();

            // Exact, case-sensitive String.equals; the loop stops at the first match.
            if (selectedHost.getTFNName().equals(selectedHostName)) {
                LOG.log(Level.FINEST, "Found selected host {0}", selectedHost);

                foundSelectedHost = true;
                break;
            }
        }

        if (!foundSelectedHost) {
            LOG.log(Level.FINEST, "Selected host {0} not found", selectedHostName);

            throw new NamingException("Selected host is not available");
        }

        LOG.log(Level.FINEST, "Using selected host {0}", selectedHost);

        // A fresh group is returned and the caller's group is left as it was.
        LaunchGroup newGroup = new LaunchGroup();

        newGroup.addLaunchHost(selectedHost);

        return newGroup;
    }

    private Attribute getMultipleQueryStringAttribute() {
        return clientAttributes.get("multiplequerystringserver");
    }
}
