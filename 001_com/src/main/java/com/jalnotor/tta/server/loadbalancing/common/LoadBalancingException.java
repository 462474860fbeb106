/*
 * Checked exception signalling a load-balancing failure, with or without a detail message.
 */
package com.jalnotor.tta.server.loadbalancing.common;

public class LoadBalancingException extends java.lang.Exception {
    public LoadBalancingException() {
        super();
    }
    
    public LoadBalancingException(String message) {
        super(message);
    }
}
