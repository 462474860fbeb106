/*
 * Launch group builder for a client that names its own launch server in dynamic.server.ip. The
 * incoming group must already hold a virtual host, meaning one whose objectClass contains
 * scottavirtualhost. The named server is normalised to a TFN name and matched against the group's
 * hosts. If the virtual host is an SGD broker, the named server must be one of those hosts.
 * Otherwise a matching host is reused, or a new Tier3LaunchHost is built, taking its attributes
 * from the client's dynamic.server.ens entry when one is given. The result is always a new group
 * holding one host.
 */
package com.jalnotor.tta.common.jndi.provider.applaunch.asp;

import com.jalnotor.tta.common.jndi.provider.applaunch.ILaunchObject;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;
import com.jalnotor.tta.server.loadbalancing.common.Tier3LaunchHost;

import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

public class DefinedHostBuilder implements LaunchGroupBuilder
{
    private static final Logger LOG = Logger.getLogger(
        DefinedHostBuilder.class.getName());
    
    private ILaunchObject launchObject;
    private Attributes clientAttributes;
    private DirContext initialTFNContext;

    public DefinedHostBuilder(ILaunchObject launchObject,
                              Attributes clientAttribs,
                              DirContext initialTFNContext)
    {
        LOG.log(Level.FINEST, "Initialized with lo={0} atrr=s{1} ctx={2}",
                              new Object[]
                              {
                                  launchObject,
                                  clientAttribs,
                                  initialTFNContext
                              });

        this.launchObject = launchObject;
        this.clientAttributes = clientAttribs;
        this.initialTFNContext = initialTFNContext;
    }

    /**
     * @return True if the configuration information is complete for the hosts to be defined by the
     *         client.
     */
    public boolean isLaunchGroupComplete()
        throws NamingException
    {
        Attribute host = getOptionDynamicServer();
        LOG.log(Level.FINEST, "Checking complete: host={0}", host);

        // Any non-empty value counts, ENS names included, whereas DefinedENSHostBuilder accepts
        // only .../_ens names.
        return host != null && host.size() > 0;
    }

    /**
     * Report the launch hosts defined by the client.
     */
    @SuppressWarnings("unchecked")
    public LaunchGroup createLaunchGroup(LaunchGroup currentGroup)
        throws NamingException
    {
        LOG.log(Level.FINEST, "Creating launch group current={0}", currentGroup);

        if(!isLaunchGroupComplete())
        {
            // If the client data is incomplete, the group from earlier builders is returned
            // unchanged.
            return currentGroup;
        }

        // Get dynamic host
        LaunchHost dynamicHost = getDynamicHost(currentGroup);

        // A null group, or one without a virtual host, ends the launch with this exception.
        if (dynamicHost == null)
        {
            LOG.finest("No dynamic app server defined");
            throw new NamingException("No Dynamic Application Server defined");
        }

        String hostName = getOptionDynamicServer().get().toString();
        
        // Normalises the name: ENS and DNS names keep their prefix, and a bare name gets
        // .../_dns/, so appsrv1 becomes .../_dns/appsrv1.
        if(!hostName.startsWith(".../_ens/")) 
        {
            LOG.log(Level.FINEST, "Non-ENS host {0}", hostName);
            if(!hostName.startsWith(".../_dns/")) 
            {
                hostName = ".../_dns/" + hostName;
            }
        }
        
        LOG.log(Level.FINEST, "Defined host {0}", hostName);

        // Hosts other than the chosen one are left out of the returned group.
        LaunchGroup possibleHosts = new LaunchGroup();
        
        // Compares the normalised name exactly with each host's TFN name; the first equal host
        // wins, and null means no host matched.
        LaunchHost host = getValidDefinedHost(currentGroup, hostName);
        
        //if this is SGD then qualify client-defined option
        if(isSGDBroker(dynamicHost))
        {
            // Behind an SGD broker, the client may pick only a host already in the group; no host
            // is built from the name.
            LOG.log(Level.FINEST, "Using SGD broker {0}", dynamicHost);

            if (host == null)
            {
                LOG.log(Level.FINEST, "No application server");

                throw new NamingException("No application server available");
            }
            
            LOG.log(Level.FINEST, "Launch host {0} is candidate", host);

            possibleHosts.addLaunchHost(host);
        }
        else //by default we just use the defined hostname
        {
            LOG.log(Level.FINEST, "Using custom broker {0}", dynamicHost);

            // Any other broker accepts any name: a known host is reused with its attributes, and
            // an unknown one is built below.
            if(host != null)
            {
                LOG.log(Level.FINEST, "Launch host {0} is candidate", host);

                possibleHosts.addLaunchHost(host);
            }
            else
            {
                Attributes attrs = null;
                
                // Supplies the attributes for a host not found in the group; without this entry
                // the host gets an empty attribute set.
                Attribute dynamic = 
                    clientAttributes.get("dynamic.server.ens");

                LOG.log(Level.FINEST, "Using dynamic app server {0}", dynamic);

                 if((dynamic != null) && (dynamic.size() > 0))
                 {
                     String ens = dynamic.get().toString();
                     LOG.log(Level.FINEST, "ENS object is {0}", ens);                 
                     
                     // Unlike the host name, the ENS entry always gets the .../_ens/ prefix when
                     // it is missing, and a failed lookup propagates as a NamingException.
                     if(!ens.startsWith(".../_ens/")) 
                     {
                         ens = ".../_ens/" + ens;
                     }

                     attrs = initialTFNContext.getAttributes(ens);
                 }
                 else
                 {
                     attrs = new BasicAttributes();
                 }
                
                LOG.log(Level.FINEST, "Launch host={0} attrs{1}",
                                      new Object[]
                                      {
                                          hostName, attrs
                                      });

                possibleHosts.addLaunchHost(new Tier3LaunchHost(hostName, attrs));
            }
        }

        LOG.log(Level.FINEST, "Possible hosts for launch are {0}", possibleHosts);

        return possibleHosts;
    }
    
    /**
     * Get the dynamic host, if one exists
     * @return the virtual host in the group, or null if none.
     */
    private LaunchHost getDynamicHost(LaunchGroup group)
        throws NamingException
    {
        // A null here makes createLaunchGroup throw its NamingException.
        if (group == null)
            return null;
        
        for(ListIterator li = group.listIterator(); li.hasNext();)
        {
            LaunchHost host = (LaunchHost) li.next();
            Attributes attrs = host.getAttributes();
            
            // The first host whose objectClass holds scottavirtualhost is returned; hosts with no
            // attributes or no objectClass are skipped.
            if((attrs != null) && (attrs.get("objectClass") != null) && 
               attrs.get("objectClass").
                       contains("scottavirtualhost"))
            {
                return host;
            }
        }
        
        return null;
    }
    
    /**
     * @return True if this is the SGDBroker hostname, false otherwise.
     */
    private boolean isSGDBroker(LaunchHost host)
    {
        if(host == null)
        {
            return false;
        }
        
        Attributes attrs = host.getAttributes();
        
        // A host counts as a broker only when its sgdvsbclass attribute has the broker class name
        // among its values; a null host or attribute set counts as not a broker.
        if(attrs != null && attrs.get("sgdvsbclass") != null 
                && attrs.get("sgdvsbclass").
                       contains("com.lorranix.tta.webservices.vsbim.SGDBroker"))
        {            
            return true;
        }
        
        return false;
    }
    
    /**
     * @return The host in the group whose TFN name matches the given name,
     *         or null if there is none.
     */
    private LaunchHost getValidDefinedHost(LaunchGroup group, String hostName)
    {
        if(group == null || hostName == null)
        {
            return null;
        }
        
        for(ListIterator li = group.listIterator(); li.hasNext();)
        {
            LaunchHost host = (LaunchHost) li.next();
            
            // Calling equals on hostName means a host whose TFN name is null simply fails to
            // match.
            if(hostName.equals(host.getTFNName()))
            {
                return host;
            }
        }
        
        return null;
    }

    /**
     * @return The option dynamic server, or null if not found
     */
    private Attribute getOptionDynamicServer()
    {
        // Returns null when the client sent no dynamic.server.ip; an attribute with no values is
        // caught by the size check in isLaunchGroupComplete.
        return clientAttributes.get("dynamic.server.ip");
    }
}
