package com.jalnotor.cid.net.services;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Makes the token a client hands to a gateway so that the gateway knows where
 * to relay the connection: the server end point ("host:port:security"), the
 * mapping of the session and the gateway features, joined by ';' and
 * Base64-encoded (URL alphabet, no padding) so that it fits in a cookie.
 * The gateway itself is not part of this project.
 */
public final class GatewayTokenGenerator {

    private GatewayTokenGenerator() {
    }

    public static String generateToken(String endPoint, String mapping, String features) {
        StringBuilder sb = new StringBuilder(endPoint).append(';').append(mapping);
        if (features != null && features.length() > 0) {
            sb.append(';').append(features);
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
