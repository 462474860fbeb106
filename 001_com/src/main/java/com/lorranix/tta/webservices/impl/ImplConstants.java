package com.lorranix.tta.webservices.impl;

/**
 * Names shared by the web service implementation.
 */
public interface ImplConstants {
    /** The RPC binding's part of a SOAP action, in lower case. */
    String LCRPC = "rpc";
}
