/*
 * Works out which hosts can run one tier 2 launch request, from the directory context, client
 * attributes, launch object, fully qualified user name and local host given at construction.
 * getPossibleLaunchHosts does four things in order. It reads the client's security level. It takes
 * the object classes from the application's attributes or, for a service launch, from the service
 * configuration entry, and reduces them to one class name through the schema. It asks the shared
 * connection-and-app support cache for servers matching that class and level. It then drops,
 * through checkHostConnections, peers whose monitor reports another status. The first result is
 * kept in launchhosts and returned on later calls, whatever server policy they pass.
 */
package com.jalnotor.tta.server.loadbalancing.tier2;

import com.jalnotor.jndi.toolkit.utils.Schema;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.provider.applaunch.ILaunchObject;
import com.jalnotor.tta.server.array.monitor.IPeerConnectionMonitor;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.ConnectionAndAppSupportCache;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.LaunchHost;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;

import java.util.Iterator;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * @exclude Exclude from JavaDocs.
 * Internal use only.
 */
public class BaseTier2LoadBalancingInfo implements ITier2LoadBalancingInfo {

    private DirContext initialcontext;
    private Attributes clientattribs;
    private ILaunchObject app;
    private String fqusername;
    private String localhost;
    /**
     * Null until getPossibleLaunchHosts completes; a call that throws leaves it null, so the next
     * call runs the whole lookup again.
     */
    private LaunchGroup launchhosts;
    
    public BaseTier2LoadBalancingInfo(DirContext initialcontext, Attributes  clientattribs, ILaunchObject app, String fqusername, String localhost) {
        this.initialcontext = initialcontext; 
        this.clientattribs = clientattribs;
        this.app = app;
        this.fqusername = fqusername;
        this.localhost = localhost;
    }
    
    public DirContext getInitialContext() {
        return initialcontext;
    }
    public Attributes getClientAttributes() {
        return clientattribs;
    }
    public Attributes getAppAttributes() {
        return app.getAttributes();
    }
    public String getAppName() {
        return app.toString();
    }
    public String getfqUsername() {
        return fqusername;
    }
    
    public String getLocalHost() {
        return localhost;
    }

    public LaunchGroup getPossibleLaunchHosts(IServerPolicy serverPolicy) throws Tier2LaunchException {
        if (launchhosts != null)
            return launchhosts;

        // check for a security level
        Attribute sec = getClientAttributes().get("scottawebtopsessionemulatorsecurity");
        // Defaults to std when the attribute is missing or its value cannot be read; a read value
        // is lowercased, so Std and STD both become std.
        String secLevel = "std";
        if (sec != null) {
            try {
                secLevel = ((String)sec.get()).toLowerCase();
            } catch (NamingException e) {
                // ignore, assume standard security
            }
        }

        Attribute applicationClass = null;
        if (getAppAttributes() != null) {
            applicationClass = getAppAttributes().get("objectClass");
        } else {
            // might be service launch
            Attribute service = getClientAttributes().get("scottaservicesessiontype");
            // Without application attributes the request must name a service session type, or the
            // launch is refused.
            if (service == null) {
                throw new Tier2LaunchException("not a service or an application");
            }

            // look up service, resolve class of service
            try {
                DirContext initialTFNContext = serverPolicy.getInitialTFNContext();

                SearchControls sctls = null;
                SearchResult searchResult = null;

                // The service name is passed as filter argument {0}, so JNDI escapes it rather
                // than pasting it into the filter text; null SearchControls means the default
                // controls.
                NamingEnumeration results = initialTFNContext.search(".../_service/sco/tta/config",
                                                                "(lorranix-config-name={0})",
                                                                new Object[] { service.get() },
                                                                sctls);

                while (results.hasMoreElements()) {
                    searchResult = (SearchResult) results.next();
                    Attributes attrs = searchResult.getAttributes();

                    // WARNING, this assumes only one service with the same name
                    // can exists, else we pick the wrong "appclass" attribute
                    String attribName = "appclass";
                    // Matches any attribute whose ID ends in appclass, ignoring case: for an ID of
                    // myAppClass the last 8 characters equal appclass. The break only leaves this
                    // inner loop, so a later search result replaces a class taken from an earlier
                    // one.
                    for (NamingEnumeration ne = attrs.getAll();
                         ne.hasMore();) {
                        Attribute attr = (Attribute)ne.next();
                        String attrID = attr.getID();
                        if ((attrID.length() >= attribName.length()) &&
                            (attrID.substring(attrID.length()-attribName.length()).equalsIgnoreCase(attribName))) {
                            // Cloned so the kept attribute does not depend on the search result it
                            // came from.
                            applicationClass = (Attribute)attr.clone();
                            break;
                        }
                    }
                }

            } catch (NamingException e) {
                // Only the cause's text is carried into the Tier2LaunchException.
                throw new Tier2LaunchException(e.toString());
            } catch (ConfigException e) {
                throw new Tier2LaunchException(e.toString());
            }
        }

        // Reached when the service search found nothing or had no "appclass" attribute;
        // NamingException and ConfigException above are reported with their cause instead.
        if (applicationClass == null) {
            throw new Tier2LaunchException("Could not identify service class");
        }

        // turn applicationClass into something we can actually use, aka a single class name
        String objectClass;
        try {
            // The schema is fetched under the launch object's name in both the application and the
            // service case.
            DirContext schemaroot = getInitialContext().getSchema(app.toString());
            DirContext classdef = (DirContext) schemaroot.lookup("ClassDefinition");
            objectClass = Schema.mostDerivedObjectclass(classdef, applicationClass);
        } catch (NamingException e) {
            throw new Tier2LaunchException(e.toString());
        }

        // The cache is keyed by the single object class and the security level; its hosts are then
        // filtered by connection state.
        launchhosts = ConnectionAndAppSupportCache.getInstance().getServers(objectClass, secLevel);
        launchhosts = checkHostConnections(launchhosts);

        return launchhosts;
    }
    /**
     * Returns the given group itself when no replication manager can be had. Otherwise it builds a
     * new group that keeps each host whose peer is this server, whose monitor could not be
     * obtained, or whose monitor reports status 1.
     */
    private LaunchGroup checkHostConnections(LaunchGroup possibles) {
        IPeerConnectionMonitor monitor;
        LaunchGroup info = new LaunchGroup();
        IReplicationManager replicationmgr = ReplicationManager.getInstance();
        try {
            if (replicationmgr==null) {
                // Falls back to creating the manager from the initial context; a NamingException
                // is ignored and leaves it null.
                replicationmgr = ReplicationManager.getInstance(getInitialContext());
            }
        } catch (NamingException e) {
        }
        if (null==replicationmgr) {
            return(possibles);
        }
        for (Iterator hostiterator = possibles.iterator(); hostiterator.hasNext(); ) {
            LaunchHost host = (LaunchHost)hostiterator.next();
            monitor = null;
            try {
                // No monitor is fetched for this server's own peer, so the local host is always
                // kept; a ClassCastException or NamingException also leaves monitor null and keeps
                // the host.
                if (!host.getPeername().equalsIgnoreCase(
                        ((ReplicationManager)replicationmgr).getPeerName())) {
                    monitor = replicationmgr.getPeerConnectionMonitor(host.getPeername());
                }
            } catch (ClassCastException e) {
            } catch (NamingException e) {
            }
            // status 1: peer is connected
            if ((monitor==null)||(monitor.getStatus() == 1)) {
                info.addLaunchHost(host);
            }
        }
        return(info);
    }
}
