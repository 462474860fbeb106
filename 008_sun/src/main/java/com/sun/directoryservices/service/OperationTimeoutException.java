/*
 * ConnectionException subtype with only an explanation-and-cause constructor, so its response has
 * code -1.
 */
package com.sun.directoryservices.service;

public class OperationTimeoutException
        extends ConnectionException {

    public OperationTimeoutException(String explanation, Throwable cause) {
        super(explanation, cause);
    }
}
