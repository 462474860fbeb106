/*
 * Stand-in for com.sun.web.ui.util.CannotFindHelpSetException of the Sun Web UI components, which no registry
 * serves (see the README, "Stand-ins in stubs/"). Raised when the help set asked for does not exist.
 */
package com.sun.web.ui.util;

public class CannotFindHelpSetException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CannotFindHelpSetException(String message) {
        super(message);
    }
}
