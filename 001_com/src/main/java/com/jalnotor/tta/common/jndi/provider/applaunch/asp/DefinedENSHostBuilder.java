/*
 * Launch group builder for a client that names an ENS object as its launch server. When the
 * client's dynamic.server.ip value starts with .../_ens, it reads that entry's attributes from the
 * TFN context and returns a new group holding just that host. Otherwise the incoming group passes
 * through untouched. A host with launching disabled makes the build throw rather than fall back.
 */
package com.jalnotor.tta.common.jndi.provider.applaunch.asp;

import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.Tier3LaunchHost;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class DefinedENSHostBuilder implements LaunchGroupBuilder
{
    private static final Logger LOG = Logger.getLogger(
        DefinedENSHostBuilder.class.getName());

    private Attributes clientAttributes;
    private DirContext initialTFNContext;
    
    public DefinedENSHostBuilder(Attributes clientAttribs,
                                 DirContext initialTFNContext)
    {
        LOG.log(Level.FINEST, "Initialized with attrs={0} ctx={1}",
                              new Object[]
                              {
                                  clientAttribs,
                                  initialTFNContext
                              });

        this.clientAttributes = clientAttribs;
        this.initialTFNContext = initialTFNContext;
    }

    /**
     * @return True if the configuration information is complete for the hosts to be defined by
     *         the client.
     */
    public boolean isLaunchGroupComplete()
        throws NamingException
    {
        Attribute host = getOptionDynamicServer();
        LOG.log(Level.FINEST, "Checking complete: host={0}", host);

        // Only the first value counts, and the prefix is matched without a trailing slash. For
        // example, .../_ens/apps passes, while a bare name such as appsrv1 does not.
        return host != null && host.size() > 0 &&
               host.get().toString().startsWith(".../_ens");
    }

    /**
     * Report the launch hosts defined by the client.
     */
    @SuppressWarnings("unchecked")
    public LaunchGroup createLaunchGroup(LaunchGroup currentGroup)
        throws NamingException
    {
        if(!isLaunchGroupComplete())
        {
            return currentGroup;
        }

        String hostName = getOptionDynamicServer().get().toString();
        LOG.log(Level.FINEST, "Creating launch group for {0}", hostName);

        // The name is looked up exactly as the client gave it, and a failed lookup propagates to
        // the caller as a NamingException.
        Attributes attrs = initialTFNContext.getAttributes(hostName);
        if(!BuilderUtils.isHostAvailable(attrs))
        {
            LOG.log(Level.FINEST, "Host {0} is disabled", hostName);
            throw new NamingException("The selected host has application launch disabled.");
        }

        LOG.log(Level.FINEST, "Using launch host {0} attrs={1}",
                              new Object[]
                              {
                                  hostName, attrs
                              });
        Tier3LaunchHost host = new Tier3LaunchHost(hostName, attrs);
        // A fresh group replaces the incoming one, so hosts gathered earlier are discarded rather
        // than merged.
        currentGroup = new LaunchGroup();
        currentGroup.addLaunchHost(host);

        return currentGroup;
    }

    /**
     * @return The option dynamic server, or null if not found
     */
    private Attribute getOptionDynamicServer()
    {
        return clientAttributes.get("dynamic.server.ip");
    }
}
