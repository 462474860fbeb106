package com.jalnotor.tta.server.endpoint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

import javax.naming.NamingException;

/**
 * Serializable because toAttrString/toClientInfo round-trip instances through Java serialization;
 * ConnectionPoint must therefore be serializable too.
 */
public class ClientInfo implements Serializable {

    /**
     * Fixed so stored attribute strings stay readable after recompiling; changing it makes older
     * strings fail in toClientInfo.
     */
    private static final long serialVersionUID = -5277042222612235656L;

    private final String clientIP;
    /**
     * Not final because setExternalDNS may replace it after construction.
     */
    private String externalDNS;
    private final ConnectionPoint entryPoint;

    /**
     * Construct a new ClientInfo from the incoming values
     *
     * @param clientIP the client IP to use
     * @param entryPoint the forwarded data, if any provided by the client
     * @param externalDNS the incoming external DNS resolved from the client IP
     */
    public ClientInfo(String clientIP, ConnectionPoint entryPoint, String externalDNS) {
        this.clientIP = clientIP;
        this.entryPoint = entryPoint;
        this.externalDNS = externalDNS;
    }

    /**
     * Return the client IP
     *
     * @return the client IP
     */
    public String getClientIP() {
        return this.clientIP;
    }

    /**
     * Return the incoming forwarded data
     *
     * @return the entry point, may be null
     */
    public ConnectionPoint getEntryPoint() {
        return this.entryPoint;
    }

    /**
     * Return the external DNS
     *
     * @return the external DNS
     */
    public String getExternalDNS() {
        return this.externalDNS;
    }

    /**
     * Set the external DNS
     *
     * @param externalDNS the external DNS
     */
    public void setExternalDNS(String externalDNS) {
        this.externalDNS = externalDNS;
    }

    /**
     * Serialize an ClientInfo to a String
     *
     * @param clientInfo ClientInfo to serialize
     * @return String containing the ClientInfo data
     * @throws NamingException if the clientInfo cannot be serialized
     */
    public static String toAttrString(ClientInfo clientInfo) throws NamingException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos)) {

            // Flush before toByteArray so buffered object data reaches bos; without it the encoded
            // string can be truncated.
            oos.writeObject(clientInfo);
            oos.flush();
            // Base64 turns the binary stream into text that can be stored as a string attribute.
            return Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (IOException e) {
            NamingException ne = new NamingException("Unable to serialize ClientInfo");
            ne.setRootCause(e);
            throw ne;
        }
    }

    /**
     * Deserialize a ClientInfo that has been serialized to a Base64 String
     *
     * @param data the Base64 encoded serialized ClientInfo
     * @return the ClientInfo
     * @throws NamingException if the data cannot be deserialized
     */
    public static ClientInfo toClientInfo(String data) throws NamingException {
        // Throws IllegalArgumentException on malformed Base64 and NullPointerException on null
        // data; neither is wrapped in NamingException.
        byte[] bytes = Base64.getDecoder().decode(data.getBytes());

        try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                ObjectInputStream ois = new ObjectInputStream(bis)) {
            // A ClassCastException here, meaning another type was serialized, is reported as
            // NamingException like I/O failures.
            return (ClientInfo) ois.readObject();

        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            NamingException ne = new NamingException("Unable to deserialize ClientInfo");
            ne.setRootCause(e);
            throw ne;
        }
    }
}
