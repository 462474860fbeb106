package com.oracle.jamm;

/**
 * An exception encountered when connecting to a machine service.
 * 
 */
public class JAMMConnectException extends JAMMException {

    /**
     * Subclass of JAMMException, so callers catching the generic type also catch connection
     * failures.
     */
    private static final long serialVersionUID = -1438107894456934766L;

    public JAMMConnectException(String error) {
        super(error);
    }

    public JAMMConnectException(String error, Throwable cause) {
        super(error, cause);
    }
}
