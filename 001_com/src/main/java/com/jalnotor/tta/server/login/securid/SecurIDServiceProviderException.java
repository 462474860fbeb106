package com.jalnotor.tta.server.login.securid;

/**
 * This exception is thrown if the security ID service provider core components are not properly initialized.
 */
public class SecurIDServiceProviderException  extends Exception {

    /**
     * Wraps a load or invocation failure as its cause.
     */
    public SecurIDServiceProviderException(Throwable cause) {
        super(cause);
    }
    
    public SecurIDServiceProviderException(String message) {
        super(message);
    }
}
