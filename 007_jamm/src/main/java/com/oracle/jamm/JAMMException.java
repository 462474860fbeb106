package com.oracle.jamm;

/**
 * A generic exception when interacting with a machine service.
 * 
 */
public class JAMMException extends Exception {

    /**
     * Base checked exception declared by every machine service, controller and factory method.
     */
    private static final long serialVersionUID = -8453580084539869647L;

    public JAMMException(String error) {
        super(error);
    }

    public JAMMException(String error, Throwable cause) {
        super(error, cause);
    }
}
