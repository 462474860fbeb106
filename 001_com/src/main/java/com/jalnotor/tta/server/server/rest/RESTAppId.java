package com.jalnotor.tta.server.server.rest;

import java.math.BigInteger;

/**
 * App names are carried in URLs as the hex form of their bytes, with the prefix removed.
 */
public class RESTAppId {
    public static final String APP_PREFIX = ".../_ens/o=applications/";

    /**
     * Convert the app name to be safe to use in a rest url
     * @param appName the name of the app
     * @return the app id in hex from bigInt
     */
    public static String getId(String appName) {
        String name;
        // remove the prefix; a webtop object's name (long_name) is its ENS name without ".../_ens/"
        name = (appName.startsWith(".../_ens/") ? appName : ".../_ens/" + appName).replaceFirst(APP_PREFIX, "");
        // The bytes use the platform charset, and the number is signed. For example "ab" (bytes
        // 0x61 0x62) gives "6162". An empty name makes the BigInteger constructor throw.
        BigInteger bigInt = new BigInteger(name.getBytes());

        return bigInt.toString(16);
    }

    /**
     * Convert back the app id into the real app name
     * @param appId in hex from big int
     * @return the app name
     */
    public static String getAppname(String appId) {
        BigInteger bigInt = new BigInteger(appId, 16);

        // toByteArray can add a leading zero byte when the first byte has its high bit set, so
        // such names may not come back exactly.
        byte[] bytes = bigInt.toByteArray();

        return APP_PREFIX + new String(bytes);
    }
}
