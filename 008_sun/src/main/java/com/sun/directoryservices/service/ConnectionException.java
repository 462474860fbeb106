/*
 * Exception for connection failures; each constructor only forwards its arguments to the matching
 * parent constructor.
 */
package com.sun.directoryservices.service;

public class ConnectionException
        extends DirectoryServiceException {

    public ConnectionException(String explanation) {
        super(explanation);
    }

    public ConnectionException(String explanation, Throwable cause) {
        super(explanation, cause);
    }

    public ConnectionException(String explanation, Throwable cause, DirectoryResponse response) {
        super(explanation, cause, response);
    }

    public ConnectionException(String explanation, DirectoryResponse response) {
        // The parent skips initCause for a null cause, so callers can still set a cause later.
        super(explanation, null, response);
    }
}
