package com.jalnotor.tta.server.endpoint;

import com.jalnotor.tta.server.security.cfgtools.SecurityMethod;

/**
 * Return a POJO used to hold the information about an endpoint that is sent to a web client for
 * establishing a connection.
 *
 */
public class EndPointInfo {

    private final boolean usingGateway;
    private final ConnectionPoint connectionPoint;
    private final String endPointInfoString;
    private final String gatewayTokenHost;

    /**
     * Direct connection: the endpoint string is just the host.
     */
    public EndPointInfo(ConnectionPoint connectionPoint) {
        this(false, connectionPoint, null);
    }

    public EndPointInfo(boolean usingGateway, ConnectionPoint connectionPoint, String gatewayTokenHost) {
        this.usingGateway = usingGateway;
        this.connectionPoint = connectionPoint;
        this.gatewayTokenHost = gatewayTokenHost;

        if (!this.usingGateway) {
            endPointInfoString = this.connectionPoint.getHost();
        } else {
            StringBuilder sb = new StringBuilder("sgdg://");
            sb.append(this.connectionPoint.getHost());
            sb.append(":");
            sb.append(this.connectionPoint.getPort());
            // getUri must be non-null here or this throws NullPointerException.
            if (!this.connectionPoint.getUri().isEmpty()) {
                sb.append(this.connectionPoint.getUri());
            }
            endPointInfoString = sb.toString();
        }
    }

    public boolean isUsingGateway() {
        return usingGateway;
    }

    public ConnectionPoint getConnectionPoint() {
        return connectionPoint;
    }

    /**
     * The security level of the end point
     *
     * @return "ssl" or "std"
     */
    public String getSecurityLevel() {
        String level = SecurityMethod.SSLMETHOD.getSecurityString();

        // Only an exact lowercase "http" gives std; any other scheme, including "HTTP", gives ssl.
        if (connectionPoint.getScheme().equals("http")) {
            level = SecurityMethod.STDMETHOD.getSecurityString();
        }
        return level;
    }

    /**
     * The websocket protocol to use in the overall URL. The endpoint security scheme is converted
     * to the proper protocol and returned.
     *
     * @return "wss://" or "ws://"
     */
    public String getWebsocketProtocol() {
        String wsProtocol = "wss://";

        if (connectionPoint.getScheme().equals("http")) {
            wsProtocol = "ws://";
        }
        return wsProtocol;
    }

    /**
     * Return the best client connection host. If we're using a gateway the SGDG URL is returned
     * with the host embedded. Otherwise just the host from the connection point is returned.
     *
     * @return the host
     */
    public String getClientConnectionHost() {
        if (usingGateway) {
            return endPointInfoString;
        }
        return connectionPoint.getHost();
    }

    public String getGatewayTokenHost() {
        return this.gatewayTokenHost;
    }
}
