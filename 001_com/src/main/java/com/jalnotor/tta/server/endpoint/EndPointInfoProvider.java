package com.jalnotor.tta.server.endpoint;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.connection.SecureGatewayAccess;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.replication.IArrayAuthority;
import com.jalnotor.tta.server.security.cfgtools.SecurityMethod;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Computes the endpoint information used by clients to connect.
 *
 */
public class EndPointInfoProvider {

    private static final Logger LOG = Logger.getLogger(EndPointInfoProvider.class.getName());

    /**
     * Gateway data host:port splits into exactly two parts on ':'.
     */
    private static final int GATEWAY_COMPONENTS = 2;

    /**
     * Shared by all threads; null until setConfiguration runs, and then replaced whole on each
     * config change.
     */
    private static AtomicReference<ServerInfo> serverInfo = new AtomicReference<>();

    /**
     * Return the client connection URL based on the passed client info and the server configuration
     *
     * @param clientInfo
     * @return an endpoint
     * @throws EndPointInfoException
     */
    public static EndPointInfo getClientEndPoint(ClientInfo clientInfo)
            throws EndPointInfoException {
        // Read once so the whole computation uses one consistent snapshot even if the listener
        // swaps it meanwhile.
        ServerInfo serverData = serverInfo.get();

        if (serverData == null) {
            // Reached before any configuration has been set.
            throw new EndPointInfoException("No server data available");
        }

        ArrayList<String> wcReferenceKeys = new ArrayList<>();
        String gatewayData = SecureGatewayAccess.getGateway(
                serverData.getSecurityGateway(),
                clientInfo.getClientIP(),
                wcReferenceKeys);
        // Gateway data starting with sgdg:// is handled the same way as gateway content
        if (SecureGatewayAccess.isUsingSGDGateway(gatewayData)) {
            // A gateway configuration takes precedence over the external DNS and client URL rules
            // below.
            return getEndPointInfoFromGatewayData(gatewayData, clientInfo, serverData);
        }

        String host = clientInfo.getExternalDNS();

        // Only a standalone server (not in a server array) may trust the client's host data.
        boolean isArray = serverData.isInArray();

        // If array, allow config entry to override client.
        if (serverData.getAllowClientUrl() && !isArray) {
            // Only the host is taken from the client; scheme and port still come from server
            // configuration.
            if (clientInfo.getEntryPoint() != null && clientInfo.getEntryPoint().getHost() != null) {
                host = clientInfo.getEntryPoint().getHost();
                LOG.log(Level.FINEST, "Overriding SGD data with client host data: {0}",
                        clientInfo.getEntryPoint().getHost());
            } else {
                LOG.log(Level.FINE, "No client data provided. Using external");
            }
        }

        ConnectionPoint connectionPoint;
        // Defaults to https unless the server is configured for std security
        String scheme = "https";
        // Any security level other than exactly "std" keeps https.
        if (SecurityMethod.STDMETHOD.getSecurityString().equals(serverData.getSecurityLevel())) {
            scheme = "http";
        }
        connectionPoint = new ConnectionPoint(host, scheme, serverData.getExternalPort());

        LOG.log(Level.FINEST, "Using SGD external data: {0}", connectionPoint);

        return new EndPointInfo(connectionPoint);
    }

    /**
     * Store information about server connectivity and configuration.
     *
     * @param serverInfo
     */
    public static void setConfiguration(ServerInfo serverInfo) {
        LOG.log(Level.FINEST, "Setting configuration: {0}", serverInfo);
        EndPointInfoProvider.serverInfo.set(serverInfo);
    }

    /**
     * Register an EndPointInfoProviderListener to listen for changes to serverConfig and update
     * EndPointInfoProvider
     *
     * @param arrayAuth
     * @param serverConfig
     */
    public static void registerListener(IArrayAuthority arrayAuth, IServerPolicy serverConfig) {
        try {
            // Only future changes update serverInfo; the initial value must still be set through
            // setConfiguration.
            EndPointInfoProviderListener masterConfigListener = new EndPointInfoProviderListener(arrayAuth, serverConfig);
            serverConfig.getServerConfig().addConfigChangeListener(masterConfigListener);
        } catch (ConfigException e) {
            // On failure serverInfo is never refreshed by config changes and keeps its last value.
            LOG.log(Level.WARNING, "Failed to register listener for EndPointInfoProvider: {0}", e);
        }
    }

    /**
     * Determine the endpoint from the security gateway data.
     *
     * Based on the server configuration, the client-supplied entry point may be returned instead
     * of the values in the gateway configuration.
     *
     * @param gatewayData the gateway data
     * @param clientInfo ClientInfo form the server as well as elements passed by the client
     * @param serverData the server configuration
     *
     * @throws EndPointInfoException if no endpoint can be determined
     *
     */
    private static EndPointInfo getEndPointInfoFromGatewayData(String gatewayData, ClientInfo clientInfo,
            ServerInfo serverData) throws EndPointInfoException {

        LOG.log(Level.FINEST, "Building EndPointInfo from {0}", gatewayData);

        EndPointInfo endPointInfo = null;
        String stripped = gatewayData.replace("sgdg://", "");
        String[] components = stripped.isEmpty() ? new String[0] : stripped.split(":");

        // The valid lengths of components are two parts, and zero
        switch (components.length) {
            // This would mean that we have just "sgdg://"
            case 0:
                if (serverData.getAllowClientUrl()) {
                    endPointInfo = useClientEntryPoint(clientInfo, "");
                    if (endPointInfo != null) {
                        break;
                    }

                    LOG.warning("No information about the gateway or the client was provided.");
                } else {
                    LOG.warning("No information about the gateway was provided "
                            + "and the client is not permitted to supply access data.");
                }

                break;

            case GATEWAY_COMPONENTS:
                String host = components[0];
                String uri = null;

                if (host.isEmpty() && components[1].startsWith("/")) {
                    if (serverData.getAllowClientUrl()) {
                        endPointInfo = useClientEntryPoint(clientInfo, components[1]);
                        if (endPointInfo != null) {
                            break;
                        }

                        LOG.warning("No information about the gateway or the client was provided.");
                        LOG.log(Level.WARNING, "Invalid gateway attribute: {0}", gatewayData);
                    } else {
                        LOG.warning("No gateway host was provided "
                                + "and the client is not permitted to supply access data.");
                    }

                    break;
                }

                int port;
                // Example: "8443/app" gives pathIndex 4, port 8443 and uri "/app".
                int pathIndex = components[1].indexOf("/"); // do we have a path?

                // The protocol is not supplied in the gateway data, so it defaults to https.
                ConnectionPoint connectionPoint;
                if (pathIndex < 0) {
                    // no existing path, so let's just use the default
                    port = Integer.parseInt(components[1]);
                    connectionPoint = new ConnectionPoint(host, "https", port);
                } else {
                    // There's a path to start from. let's get the path and the port
                    uri = components[1].substring(pathIndex, components[1].length());
                    port = Integer.parseInt(components[1].substring(0, pathIndex));
                    connectionPoint = new ConnectionPoint(host, "https", port, uri);
                }

                LOG.log(Level.FINEST, "ConnectionPoint via a Gateway: {0}", connectionPoint);
                // The external DNS of the client is used for the gateway token
                endPointInfo = new EndPointInfo(true, connectionPoint, clientInfo.getExternalDNS());
                break;

            // Covers one part (no port) or more than two, such as an IPv6 literal with colons.
            default:
                LOG.log(Level.WARNING, "Invalid gateway attribute: {0}", gatewayData);
                break;
        }

        if (endPointInfo != null) {
            return endPointInfo;
        }

        throw new EndPointInfoException("No endpoint available");
    }

    /**
     * Build a gateway endpoint from the client entry point, filling in a default port for the
     * scheme when none was provided.
     *
     * @param clientInfo
     * @param defaultUri
     * @return null if the client supplied no entry point
     */
    private static EndPointInfo useClientEntryPoint(ClientInfo clientInfo, String defaultUri) {
        ConnectionPoint connectionPoint = clientInfo.getEntryPoint();
        if (connectionPoint == null) {
            return null;
        }

        // -1 marks a missing port from forwarded data or a URL without one.
        if (connectionPoint.getPort() < 0) {
            int defaultPort = 443;

            if ("http".equals(connectionPoint.getScheme())) {
                defaultPort = 80;
            }
            connectionPoint = new ConnectionPoint(connectionPoint.getHost(), connectionPoint.getScheme(), defaultPort, defaultUri);
        } else if (!defaultUri.isEmpty()) {
            connectionPoint = new ConnectionPoint(connectionPoint.getHost(), connectionPoint.getScheme(), connectionPoint.getPort(), defaultUri);
        }

        // The external DNS of the client is used for the gateway token
        return new EndPointInfo(true, connectionPoint, clientInfo.getExternalDNS());
    }

}
