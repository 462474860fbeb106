package com.jalnotor.tta.server.endpoint;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.replication.IArrayAuthority;

import java.util.Arrays;

/**
 * Build ServerInfo
 *
 */
public class ServerInfoFactory {

    /**
     * Build a new instance of a ServerInfo using the data from the passed configuration
     *
     * @param arrayAuth
     * @param policy
     * @return the ServerInfo
     */
    public static ServerInfo newInstance(IArrayAuthority arrayAuth, IServerPolicy policy) {
        String securityLevel = "std";
        // Stays the plain external port unless ssl is active.
        int port = policy.getExternalPort();

        // look explicitly for ssl, not for "not std"
        if (Arrays.asList(policy.getActiveSecurityStatus().split(",")).contains("ssl")) {
            securityLevel = "ssl";
            // With ssl the secure port is published instead, so scheme and port stay consistent.
            port = policy.getSecurePort();
        }

        ServerInfo serverInfo = new ServerInfo(
                arrayAuth,
                policy.getSecureGatewayConfig(),
                policy.getAllowClientAccessURL(),
                securityLevel,
                port);
        return serverInfo;
    }
}
