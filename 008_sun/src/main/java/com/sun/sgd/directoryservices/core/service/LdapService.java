package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.control.ControlConfigException;
import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.directory.Attribute;

/**
 * Service provider for <a href="http://www.ietf.org/rfc/rfc2255.txt">
 * RFC 2255</a> LDAP directory services.
 *
 */
public class LdapService extends GenericDirectoryService {

    /** Regular expression used for breaking down multi hostname specs */
    private final static Pattern MULTISERVER_PORT_REGEX = Pattern.compile("(.+)\\[(.+)\\]");
    /** int to denote the index of hostname in the regular expression */
    private final static int REGEX_HOST_GROUP = 1;
    /** int to denote the index of port in the regular expression */
    private final static int REGEX_PORT_GROUP = 2;
    private ArrayList<String> servers = new ArrayList<String>();

    /**
     * Constructs a new service object from the given directory service URL.
     *
     * @param globalControls directory controls for the service
     * @param serviceUri target service to be used for the request
     * @throws DirectoryServiceException if the serviceUrl cannot be used to
     * construct and LDAP service.
     */
    public LdapService(DirectoryControls globalControls, ServiceURI serviceUri) throws DirectoryServiceException {
        this(serviceUri.toString(), globalControls, serviceUri);
    }

    /**
     * Constructs a new service object from the given directory service URL.
     *
     * @param id a unique id for the service
     * @param globalControls directory controls for the service
     * @param serviceUri target service to be used for the request
     * @throws DirectoryServiceException if the serviceUrl cannot be used to
     * construct and LDAP service.
     */
    public LdapService(String id, DirectoryControls globalControls, ServiceURI serviceUri) throws DirectoryServiceException {
        super(id, globalControls, serviceUri);
        initLdapService();
    }

    /**
     * Builds the server list and per-host config only once per service id; a later instance with
     * the same id finds the shared state and keeps its own servers list empty.
     */
    protected final void initLdapService() throws DirectoryServiceException {

        String hostname = serviceUri.getHostname();
        ServiceState fromServiceMap = ServiceMap.getInstance().getState(serviceId);

        /* check if the service list is available, if so no need to create new list */
        if (fromServiceMap != null) {
            return;
        }

        int port = serviceUri.getPort();

        // Zero or negative means the URI gave no port, so the scheme default becomes the
        // service-wide port used for hosts without their own.
        if (port <= 0) {
            port = this.getDefaultPort(serviceUri.getScheme());
        }

        /* create list hashmap for the servers and store ports */
        HashMap<String, HostedServiceConfig> configMap = new HashMap<String, HostedServiceConfig>();
        // Hosts are comma separated, each optionally suffixed with a bracketed port, for example
        // "a,b[3890]" gives host a on the default port and host b on 3890.
        String[] hosts = hostname.split(",");

        for (String host : hosts) {

            Matcher m = MULTISERVER_PORT_REGEX.matcher(host);

            if (m.matches()) {
                int serverSpecificPort;
                String portStr = m.group(REGEX_PORT_GROUP);
                try {
                    serverSpecificPort = Integer.parseInt(portStr);
                } catch (NumberFormatException nfe) {
                    // A non-numeric bracket port fails the whole service, reported against the
                    // service URLs control with a 404 response.
                    Attribute serviceUrlsControl = getControls().get("service.SERVICE_URLS");
                    DirectoryResponse res = new DirectoryResponse(Codes.NON_NUM_PORT, getControls());
                    ControlConfigException cce = new ControlConfigException("Server URL ports must be a numeric value", nfe, serviceUrlsControl);
                    cce.setDirectoryResponse(res);
                    Logger.throwing(this, "None numeric server url port {0} : {1}", new Object[]{portStr, cce});

                    throw cce;
                }

                host = m.group(REGEX_HOST_GROUP);

                // A repeated host name overwrites its earlier config but is still added to the
                // server list again.
                configMap.put(host, new HostedServiceConfig(host, 0, 0, serverSpecificPort));

                servers.add(host);
            } else {
                /* use default port for server */
                configMap.put(host, new HostedServiceConfig(host, 0, 0, -1));
                servers.add(host);
            }
        }

        // The state copies the list and map; putIfAbsent keeps any state another thread registered
        // first.
        ServiceState state = new ServiceState(serviceId, port, getServerList(), configMap);
        ServiceMap.getInstance().putIfAbsent(serviceId, state);
    }

    @Override
    protected ArrayList<String> getServerList() throws DirectoryServiceException {
        return servers;
    }

}
