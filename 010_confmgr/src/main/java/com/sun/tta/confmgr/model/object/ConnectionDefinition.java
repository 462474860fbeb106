package com.sun.tta.confmgr.model.object;

import com.sun.tta.confmgr.faces.Context;

/**
 * <p>Class that represents a Connection in a connection
 * attached data provider.</p>
 */
public class ConnectionDefinition {

    private String mClientAddress;
    private String mServerAddress;
    private String mType;

    /**
     * The defaults are any server, any client and standard type.
     */
    public ConnectionDefinition() {
        this.mServerAddress = "*";
        this.mClientAddress = "*";
        this.mType = "STD";
    }

    public ConnectionDefinition(String clientAddress, String serverAddress, String type) {
        this.mServerAddress = serverAddress;
        this.mClientAddress = clientAddress;
        this.mType = type;
    }

    public ConnectionDefinition(String definition) {
        // The order is server:client:type. With fewer than three fields all members stay null, and
        // getType() then returns null, which loadConnections() would dereference. Extra fields are
        // ignored.
        String[] fields = definition.split(":");
        if (fields != null && fields.length > 2) {
            mServerAddress = fields[0];
            mClientAddress = fields[1];
            mType = fields[2];
        }
    }

    /**
     * Returns a connection definition in server:client:type format
     * @return String value of a connection definition
     */
    public String getDefinition() {
        // The output order matches the parsing order in the string constructor, so values
        // round-trip.
        return mServerAddress + ":" + mClientAddress + ":" + mType;
    }

    /**
     * Return the client address IP
     * @return A String representation of the client address
     */
    public String getClientAddress() {
        return mClientAddress;
    }

    /**
     * Set the client address string.
     * This can be an IP address, network address or *
     * @param client Client address IP String
     */
    public void setClientAddress(String client) {
        mClientAddress = client;
    }

    /**
     * Return the server address IP
     * @return A String representation of the server address
     */
    public String getServerAddress() {
        return mServerAddress;
    }

    /**
     * Set the server address string.
     * This can be an IP address, network address or *
     * @param server Server address IP String
     */
    public void setServerAddress(String server) {
        mServerAddress = server;
    }

    /**
     * The String representation of the connection type
     * @return A String of the connection type
     */
    public String getType() {
        return mType;
    }

    /**
     * Set the connection type.
     * @param type A String value containing the type
     */
    public void setType(String type) {
        this.mType = type;
    }

    /**
     * Gets the localized connection type
     *
     * @return A localized String of the connection type
     */
    public String getLocalizedType() {
        // The raw type becomes part of the message key, so "STD" looks up user_connType_STD_value.
        return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
                "user_connType_" + mType + "_value");
    }
}
