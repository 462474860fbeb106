package com.jalnotor.tta.server.endpoint;

import com.jalnotor.cid.net.services.NetworkServiceException;
import com.jalnotor.tta.server.config.IServerPolicy;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Factory that builds the ClientInfo that will be used to determine the endpoint for a client
 *
 */
public class ClientInfoFactory {

    private static final Logger LOG = Logger.getLogger(ClientInfoFactory.class.getName());

    /**
     * Construct a new ClientInfo that will be used to determine the access endpoint for a client.
     * <UL>
     * <LI>If the SSO URL is provided it is used. If the forwardInfo is also provided, then it is
     * applied to the host and port as "overrides". Specifically, if the forwardInfo provides the
     * protocol, this replaces the protocol in the SSO URL. If the forwardInfo provides host and
     * port, these replace the host and port in the SSO URL.</LI>
     * <LI>The entryPoint will be constructed from the the SSO URL and the forwardInfo.</LI>
     * <LI>If no SSO URL, then only the ConnectionPoint is constructed from the forwardInfo, but it
     * MUST contain, the host, scheme, and port otherwise the entryPoint is null</LI>
     * </UL>
     *
     * In all cases the externalDNS is resolved for the clientIP.
     *
     * @param policy the policy for the server
     * @param clientIP the client IP of the incoming request
     * @param ssoUrl the url provided by the client in an SSO Authorization request
     * @param forwardInfo the Forwarded data provided by the client in an SSO Authorization request
     * @param protocolOverride protocol replacing the SSO URL protocol when no forwardInfo is given
     * @return a ClientInfo
     * @throws NetworkServiceException
     */
    public static ClientInfo newInstance(IServerPolicy policy,
            String clientIP,
            URL ssoUrl,
            ConnectionPoint forwardInfo,
            String protocolOverride) throws NetworkServiceException {

        // Logged before resolution so the inputs appear even if getExternalDNS throws.
        LOG.log(Level.FINEST, "Creating a ClientInfo for {0} with URL {1}\nForwarded data: {2}",
                new Object[]{clientIP, ssoUrl, forwardInfo});

        // Resolved on every path, whatever ssoUrl and forwardInfo hold.
        String externalDNS = policy.getExternalDNSName(clientIP);
        LOG.log(Level.FINEST, "External dns is {0}", externalDNS);

        // Setup a ConnectionPoint for the client-provided information
        ConnectionPoint forwardedEntryPoint = null;
        if (ssoUrl != null) {
            if (forwardInfo != null) {
                // Update the SSO URL data with any provided overrides to get an entry point
                String host = ssoUrl.getHost();
                // Each forwarded field overrides only when present, so a partial forwardInfo keeps
                // the remaining SSO URL values.
                if (forwardInfo.getHost() != null) {
                    host = forwardInfo.getHost();
                }

                String scheme = ssoUrl.getProtocol();
                if (forwardInfo.getScheme() != null) {
                    scheme = forwardInfo.getScheme();
                }

                // URL.getPort returns -1 when the SSO URL has no explicit port; it stays -1 unless
                // forwardInfo has a positive port.
                int port = ssoUrl.getPort();
                // Ports of 0 or below, including the -1 used for an unparsable forwarded port,
                // never override.
                if (forwardInfo.getPort() > 0) {
                    port = forwardInfo.getPort();
                }

                // Note: the URI is not affected by forwarded data
                forwardedEntryPoint = new ConnectionPoint(host, scheme, port);
            } else {
                // Just use the sso url. Make sure the protocol is updated using the allowed
                // override.
                String scheme = ssoUrl.getProtocol();
                // protocolOverride applies only when forwardInfo is null; with forwardInfo, only
                // its scheme can replace the URL protocol.
                if (protocolOverride != null && !scheme.equalsIgnoreCase(protocolOverride)) {
                    scheme = protocolOverride;
                }
                // Port may be -1 here when the URL omits it; useClientEntryPoint later fills 443
                // or 80.
                forwardedEntryPoint = new ConnectionPoint(ssoUrl.getHost(), scheme, ssoUrl.getPort());
            }
        } else {
            // no sso url, so the forwarded entry point becomes the forwarded info if it's complete
            if (forwardInfo != null && forwardInfo.getHost() != null && forwardInfo.getScheme() != null && forwardInfo.getPort() > 0) {
                forwardedEntryPoint = new ConnectionPoint(forwardInfo.getHost(), forwardInfo.getScheme(), forwardInfo.getPort());
            }
        }
        LOG.log(Level.FINEST, "ConnectionPoint is {0}", forwardedEntryPoint);

        // The entry point may be null; callers must check getEntryPoint.
        return new ClientInfo(clientIP, forwardedEntryPoint, externalDNS);
    }
}
