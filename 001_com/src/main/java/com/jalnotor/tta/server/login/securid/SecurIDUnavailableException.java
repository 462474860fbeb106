package com.jalnotor.tta.server.login.securid;

/**
 * This exception is thrown if the SecurID API can't be found on the classpath.
 */
public class SecurIDUnavailableException extends Exception {
}
