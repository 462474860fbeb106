package com.sun.directoryservices.service;

public class NoServiceAvailableException
        extends ConnectionException {

    public NoServiceAvailableException(String explanation, Throwable cause) {
        // Always reports code 119, whatever the cause.
        super(explanation, cause, new DirectoryResponse(119));
    }
}
