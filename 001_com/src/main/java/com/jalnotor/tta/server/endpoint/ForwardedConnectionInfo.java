package com.jalnotor.tta.server.endpoint;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parse a Forwarded header and return a ConnectionPoint.
 *
 * A Forwarded header has the following format:
 *
 * Forwarded: for=client.example; host=entry1.example:8006; proto=https
 *
 * Forwarded: host=sub1.example:8006;proto=https, host=sub2.example:8443, for=client
 *
 * Only the first comma-separated element is used.
 *
 */
public class ForwardedConnectionInfo {

    private static final Logger LOG = Logger.getLogger(ForwardedConnectionInfo.class.getName());

    public static final String FORWARDED_HOST = "host";
    public static final String FORWARDED_PROTO = "proto";
    public static final String FORWARDED_FOR = "for";
    public static final String FORWARDED_PORT = "port";
    public static final String ELEMENT_DELIMITER = ",";
    public static final String ATTR_DELIMITER = ";";
    public static final String NAME_VALUE_DELIMITER = "=";
    public static final String HOST_PORT_DELIMITER = ":";
    public static final int NAME_VALUE_PARTS = 2;
    public static final int HOST_PORT_PARTS = 2;

    /**
     * Create a ConnectionPoint from the X-Forwarded-Host, X-Forwarded-Proto and X-Forwarded-Port
     * values supplied by a client in an SSO Authorization request.
     *
     * @param forwardedHost the X-Forwarded-Host value
     * @param forwardedProto the X-Forwarded-Proto value
     * @param forwardedPort the X-Forwarded-Port value
     * @return will be null if the parameters are all null
     */
    public static ConnectionPoint getConnectionPoint(String forwardedHost, String forwardedProto, String forwardedPort) {
        // Any single value is enough to build a point; the missing ones stay null or -1.
        if (forwardedHost != null || forwardedProto != null || forwardedPort != null) {
            int portInt = -1;

            try {
                // A null port also raises NumberFormatException, leaving -1 with a log entry.
                portInt = Integer.parseInt(forwardedPort);
            } catch (NumberFormatException nfe) {
                LOG.log(Level.FINE, "Invalid port supplied in X-Forward_Port: {0}", forwardedPort);
            }

            // Unlike the Forwarded header form, this port does not come from the host value.
            return new ConnectionPoint(forwardedHost, forwardedProto, portInt);
        }

        return null;
    }

    /**
     * Create a ConnectionPoint from a Forwarded header. This creates a map with name-value pairs
     * from the passed string and uses that to create the ConnectionPoint. Note: only the first
     * element is parsed here. The port will be pulled from the host value if supplied.
     *
     * @param forwardedHeader
     * @return will be null if no forwardedHeader
     */
    public static ConnectionPoint getConnectionPoint(String forwardedHeader) {
        if (forwardedHeader == null) {
            return null;
        }

        // The parsed map's port comes only from host=name:port; a separate port= attribute is not
        // stored.
        Map<String, String> nameValuePairs = parse(forwardedHeader);

        String host = nameValuePairs.get(FORWARDED_HOST);
        String proto = nameValuePairs.get(FORWARDED_PROTO);
        String portString = nameValuePairs.get(FORWARDED_PORT);
        int portInt = -1;

        if (portString != null) {
            try {
                portInt = Integer.parseInt(portString);
            } catch (NumberFormatException nfe) {
                LOG.log(Level.FINE, "Invalid port in the host : {0}", portString);
            }
        }

        return new ConnectionPoint(host, proto, portInt);
    }

    /**
     * Parse the passed header and return the first hop of the Forwarded header values in a map
     * where names are lower case. The quotes are stripped from around any value if they exist.
     * Valid names are "host", "proto", and "for".
     *
     * @param header the Forwarded hop valid entries
     * @return a map containing name-value pairs with all names lower case
     */
    public static Map<String, String> parse(String header) {
        Map<String, String> result = new HashMap<>();

        if (header == null) {
            return result;
        }

        // Only the first element of the header is used
        String forElement = header.split(ELEMENT_DELIMITER)[0];
        String[] forParts = forElement.split(ATTR_DELIMITER);

        for (String forPart : forParts) {
            // A value containing '=' splits into more than two parts and is dropped as malformed.
            String[] parts = forPart.split(NAME_VALUE_DELIMITER);

            if (parts.length == NAME_VALUE_PARTS) {
                // Removes a leading and a trailing quote independently, so a single unmatched
                // quote is also removed.
                String value = parts[1].replaceAll("^\"|\"$", ""); // remove quotes if they exist

                // Names match case-insensitively; the stored key is always lowercase.
                switch (parts[0].toLowerCase()) {
                    case FORWARDED_HOST:
                        // An IPv6 host such as [::1]:8443 splits into many parts, so no port is
                        // stored and the host becomes "[".
                        String[] pair = value.split(HOST_PORT_DELIMITER);
                        result.put(FORWARDED_HOST, pair[0]);

                        if (pair.length == HOST_PORT_PARTS) {
                            result.put(FORWARDED_PORT, pair[1]);
                        }
                        break;

                    case FORWARDED_PROTO:
                        result.put(FORWARDED_PROTO, value);
                        break;

                    case FORWARDED_FOR:
                        // Strips a leading '[' and trailing ']' from IPv6 for values like
                        // [2001:db8::1].
                        result.put(FORWARDED_FOR, value.replaceAll("^\\[|\\]$", "")); // Remove brackets if provided for ip v6
                        // falls through: "for" is stored but not used for the ConnectionPoint

                    default:
                        LOG.log(Level.FINEST, "Ignoring element in Forwarded header: {0}", parts[0]);
                }
            } else {
                LOG.log(Level.FINE, "Not name-value pair: {0}", forPart);
            }
        }

        return result;
    }

    /**
     * Create a ConnectionPoint from headers supplied by a client in an SSO Authorization request.
     * These headers are contained in the passed Hashtable. The Forwarded header is preferred over
     * X-forwarded-Host, X-Forwarded_Proto, and X-Forwarded-Port.
     *
     * @param headers - the Hashtable containing all available headers for forwarded host.
     * @return will be null if no value exists for Forwarded or X-forwarded Headers
     */
    public static ConnectionPoint getConnectionPoint(Hashtable<String, String> headers) {
        // Forwarded header in RFC 7239
        String fwdHeader = headers.get("forwarded");
        // A present Forwarded header wins even if it lacks fields that the X- headers provide.
        if (fwdHeader != null) {
            return ForwardedConnectionInfo.
                    getConnectionPoint(fwdHeader);
        }

        // These are the X- prefixed ones that preceded RFC 7239
        String fwdHost = headers.get("forwarded-host");
        String fwdProto = headers.get("forwarded-proto");
        String fwdPort = headers.get("forwarded-port");

        if (fwdHost != null || fwdProto != null || fwdPort != null) {
            return ForwardedConnectionInfo.getConnectionPoint(fwdHost, fwdProto, fwdPort);
        }

        return null;
    }
}
