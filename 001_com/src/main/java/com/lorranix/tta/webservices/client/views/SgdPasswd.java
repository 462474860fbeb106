package com.lorranix.tta.webservices.client.views;

import java.util.UUID;

/**
 * The user and password with which the web server proves itself to the server (the
 * Webserver-Auth header of a SOAP request, Base64 of "user:password"). Both are set by system
 * properties; while the password is unset it is a random value of this process, so no request
 * matches it.
 */
public class SgdPasswd {
    public static final String USER_PROPERTY = "com.lorranix.tta.webservices.proxyuser";
    public static final String PASS_PROPERTY = "com.lorranix.tta.webservices.proxypass";

    private static final String UNSET = UUID.randomUUID().toString();

    public static String getProxyUser() {
        return System.getProperty(USER_PROPERTY, "");
    }

    public static String getProxyPass() {
        return System.getProperty(PASS_PROPERTY, UNSET);
    }
}
