package com.jalnotor.cid.security.skid;

/**
 * Thrown if the MAC derived by one of the authentication parties
 * indicates a protocol error has occurred
 */
public class DifferentMACException extends AuthenticationException {}
