/*
 * Names the standard JSSE system property that holds the keystore password.
 */
package com.jalnotor.tta.common.resources;

public interface IPropertyConstants {
    final static String KEYSTORE_PASSWORD = "javax.net.ssl.keyStorePassword";
}
