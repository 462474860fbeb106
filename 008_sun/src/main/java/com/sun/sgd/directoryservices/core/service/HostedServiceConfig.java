package com.sun.sgd.directoryservices.core.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents configuration for hosted service instances
 * 
 */
public class HostedServiceConfig {

    private String serverName;
    private int priority;
    private int weight;
    /**
     * A negative port, as LdapService stores -1, means the service default port applies.
     */
    private int port;
    private List<String> supportedControls = new ArrayList<String>();

    /**
     * Constructs a service config
     * @param serverName name of the server the service is hosted by
     * @param priority priority DNS service config weighting
     * @param weight DNS service config weighting
     * @param port port that the hosted service is accessible via, if the server
     * has multiple hosted services that MINUS one indicates that the service is using
     * the default service port
     */
    public HostedServiceConfig(String serverName, int priority, int weight, int port) {
        this.serverName = serverName;
        this.priority = priority;
        this.weight = weight;
        this.port = port;
    }

    /**
     * Returns the port the hosted service is availible on.
     * @return host service port, asume service default port if less than
     * zero
     */
    public int getPort() {
        return port;
    }

    /**
     * Returns the DNS service priority.
     * @return DNS service priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Returns the DNS service weight preference.
     * @return DNS service weight
     */
    public int getWeight() {
        return weight;
    }

    /**
     * Returns the server name for the server hosting the service,
     * @return name of server
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * Replaces the whole list; Arrays.asList yields a fixed-size view backed by the given array,
     * so later changes to that array show through and add or remove on the list throw.
     */
    public void setSupportedControls(String[] controls) {
        supportedControls = Arrays.asList(controls);
    }

    /**
     * Exact, case-sensitive match; with no controls set the list is empty and every id is
     * unsupported.
     */
    public boolean supportsControl(String id) {
        return supportedControls.contains(id);
    }
}
