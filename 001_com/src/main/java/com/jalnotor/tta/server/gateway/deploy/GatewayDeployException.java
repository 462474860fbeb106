/*
 * Wraps any gateway deploy failure with a message and, optionally, its underlying cause.
 */
package com.jalnotor.tta.server.gateway.deploy;

public class GatewayDeployException extends Exception {
    
    public GatewayDeployException(String msg) {
        super(msg);
    }

    public GatewayDeployException(String msg, Exception ex) {
        super(msg, ex);
    }
}
