package com.jalnotor.tta.server.endpoint;

import com.jalnotor.tta.server.replication.IArrayAuthority;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

public class ServerInfo {

    private static final Logger LOG = Logger.getLogger(ServerInfo.class.getName());
    private final String securityGateway;
    private final int externalPort;
    private final String securityLevel;
    private final boolean allowClientUrl;
    private final IArrayAuthority arrayAuthority;

    /**
     * Currently defined values of server data.
     *
     * @param arrayAuthority used to determine whether the server is in an array
     * @param securityGateway the value of the gateway attribute for the server
     * @param allowClientUrl the value of the ssoAllowClientAccessUrl field
     * @param securityLevel "std" or "ssl"
     * @param externalPort the value of the externalPort Field
     */
    public ServerInfo(IArrayAuthority arrayAuthority, String securityGateway, boolean allowClientUrl, String securityLevel, int externalPort) {
        this.securityGateway = securityGateway;
        this.allowClientUrl = allowClientUrl;
        this.securityLevel = securityLevel;
        this.externalPort = externalPort;
        this.arrayAuthority = arrayAuthority;
    }

    public String getSecurityGateway() {
        return this.securityGateway;
    }

    public boolean getAllowClientUrl() {
        return this.allowClientUrl;
    }

    public String getSecurityLevel() {
        return this.securityLevel;
    }

    public int getExternalPort() {
        return this.externalPort;
    }

    public boolean isInArray() {
        // Defaults to true so a failed lookup treats the server as an array and distrusts client
        // host data.
        boolean result = true;
        try {
            // A single member means standalone; more than one means an array.
            result = this.arrayAuthority.getArrayMembers().length > 1;
        } catch (NamingException ne) {
            LOG.log(Level.WARNING, "Unable to determine array members {0}", ne);
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Port: ");
        sb.append(this.externalPort);
        sb.append("\nSecurity level: ");
        sb.append(this.securityLevel);
        sb.append("\nSecurity gateway:  ");
        sb.append(this.securityGateway);
        sb.append("\nClient URL allowed: ");
        sb.append(this.allowClientUrl);

        return sb.toString();
    }

}
