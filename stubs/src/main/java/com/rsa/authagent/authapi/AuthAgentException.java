/*
 * Stand-in for com.rsa.authagent.authapi.AuthAgentException of the RSA SecurID authentication API, which no
 * registry serves (see the README, "Stand-ins in stubs/"). Raised when the stand-in's setting cannot be read or a
 * closed session or factory is used.
 */
package com.rsa.authagent.authapi;

public class AuthAgentException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthAgentException(String message) {
        super(message);
    }

    public AuthAgentException(String message, Throwable cause) {
        super(message, cause);
    }
}
