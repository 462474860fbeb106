package com.jalnotor.tta.server.server.rest;

import com.jalnotor.tta.server.endpoint.ConnectionPoint;
import com.jalnotor.tta.server.endpoint.ForwardedConnectionInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SameOrigin {
    
    public static final String HOST_HEADER = "Host";
    public static final String FORWARDED_HEADER = "Forwarded";
    public static final String X_FWD_HOST_HEADER = "X-Forwarded-Host";
    public static final String X_FWD_PORT_HEADER = "X-Forwarded-Port";
    public static final String X_FWD_PROTO_HEADER = "X-Forwarded-Proto";
    
    private static final Logger LOG = Logger.getLogger(SameOrigin.class.getName());
    
    private final String origin;
    private final String host;
    private final String forwarded;
    private final String xForwardedHost;
    private final String xForwardedPort;
    private final String xForwardedProto;

    public SameOrigin(String origin, String host, String forwarded, String xForwardedHost, String xForwardedPort, String xForwardedProto) {
        this.origin = origin;
        this.host = host;
        this.forwarded = forwarded;
        this.xForwardedHost = xForwardedHost;
        this.xForwardedPort = xForwardedPort;
        this.xForwardedProto = xForwardedProto;
    }
    
    public boolean isSameOrigin() {
        URL originUrl = null;
        try {
            originUrl = new URL(origin);
        } catch (MalformedURLException ex) {
            LOG.log(Level.FINEST, "Invalid Origin header: {0}", origin);
            return false;
        }
        
        ConnectionPoint hostData = populateHostData();
        if (hostData == null || hostData.getHost() == null) {
            return false;
        }
        
        if (!originUrl.getHost().equals(hostData.getHost())) {
            return false;
        }
        
        if (!comparePorts(originUrl.getPort(), hostData.getPort(), hostData.getScheme(), originUrl.getProtocol())) {
            return false;
        }
        
        if (hostData.getScheme() != null) {
            return hostData.getScheme().equalsIgnoreCase(originUrl.getProtocol());
        }
        
        return true;
    }
    
    private boolean comparePorts(int originPort, int hostPort, String hostScheme, String originScheme) {
        if (originPort < 0 && hostPort < 0) {
            //both default ports
            return true;
        } else if (originPort > 0 && hostPort > 0) {
            //both set - compare
            return originPort == hostPort;
        } else {
            if (hostPort > 0) {
                //host is non-default, Origin is default
                LOG.log(Level.FINEST, "Checking host port against default origin");
                return hostPort == getDefaultPort(originScheme);
            } else {
                //the host is default but we need to know what the default is...
                if (hostScheme != null) {
                    LOG.log(Level.FINEST, "Checking origin port matches the host default");
                    //host did not provide a port but the scheme defines the default port
                    return originPort == getDefaultPort(hostScheme);
                } else {
                    LOG.log(Level.FINEST, "Checking origin port is the default for its scheme");
                    //host did not provide a port or a scheme so we must rely on the orgin being using the default port for that scheme
                    return originPort == getDefaultPort(originScheme);
                }
            }
        }
    }

    private ConnectionPoint populateHostData() {
        ConnectionPoint localResult = null;
        
        //process Forwarded
        if (forwarded != null) {
            localResult = ForwardedConnectionInfo.getConnectionPoint(forwarded);
            LOG.log(Level.FINEST, "Data from Forwarded: {0}", localResult);
        } else if (xForwardedHost != null && !xForwardedHost.isEmpty()) {
            localResult = ForwardedConnectionInfo.getConnectionPoint(xForwardedHost.split(",")[0], xForwardedProto, xForwardedPort);
            LOG.log(Level.FINEST, "Data from X-Forwarded: {0}", localResult);
        }
        
        if (localResult != null && localResult.getHost() != null) {
            //forwarded header, and/or the X-Forwarded headers, have provided us with our host data
            return localResult;
        } else {
            if (host != null && !host.isEmpty()) {
                LOG.log(Level.FINEST, "No host data forwarded. Using Host header: {0}", host);
                //no forwarded info - parse the host header
                String[] hostElements = host.split(":");
                
                int port = -1;
                //get the port
                if (hostElements.length > 1) {
                    //there is a port - use it
                    try {
                        port = Integer.parseInt(hostElements[1]);
                    } catch (NumberFormatException ex) {
                        LOG.log(Level.FINEST, "Unable to parse Host header: ", host);
                        return localResult;
                    }
                }

                String scheme = null;
                if (localResult != null) {
                    //keep any scheme that was forwarded
                    scheme = localResult.getScheme();
                }
                
                //combine the data from the Host header with the forwarded scheme. Note that the port from
                //the Host will override a forwarded port.
                localResult = new ConnectionPoint(hostElements[0], scheme, port);
                LOG.log(Level.FINEST, "Combined forwarded and Host: {0}", localResult);
            }
        }

        return localResult;
    }

    private int getDefaultPort(String scheme) {
        if (scheme == null) {
            //scheme not supplied - all bets are off
            return -1;
        } else if (scheme.equalsIgnoreCase("https")) {
            //default port for https
            return 443;
        }
        
        //must be http
        return 80;
    }
    
}
