package com.jalnotor.tta.server.endpoint;

/**
 * Where a client reaches the server: scheme, host, port (-1 when not known)
 * and an optional path.
 */
public class ConnectionPoint implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final String host;
    private final String scheme;
    private final int port;
    private final String uri;

    public ConnectionPoint(String host, String scheme, int port) {
        this(host, scheme, port, "");
    }

    public ConnectionPoint(String host, String scheme, int port, String uri) {
        this.host = host;
        this.scheme = scheme;
        this.port = port;
        this.uri = (uri == null) ? "" : uri;
    }

    public String getHost() {
        return host;
    }

    public String getScheme() {
        return scheme;
    }

    public int getPort() {
        return port;
    }

    public String getUri() {
        return uri;
    }

    /**
     * The URL of this point, for example "https://host.example:8443/sgd".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(scheme).append("://").append(host);
        if (port >= 0) {
            sb.append(':').append(port);
        }
        return sb.append(uri).toString();
    }
}
