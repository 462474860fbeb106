/*
 * Connection exception that always builds its own response with code Codes.NO_SERVICES, so callers
 * pass only an explanation and a cause.
 */
package com.sun.directoryservices.service;

import com.sun.sgd.directoryservices.core.service.Codes;

public class NoServiceAvailableException
        extends ConnectionException {

    public NoServiceAvailableException(String explanation, Throwable cause) {
        super(explanation, cause, new DirectoryResponse(Codes.NO_SERVICES));
    }
}
