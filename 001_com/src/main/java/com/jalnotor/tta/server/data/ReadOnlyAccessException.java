package com.jalnotor.tta.server.data;

/**
 * An exception to represent attempts to modify read-only data.
 */
public class ReadOnlyAccessException extends DataModificationException {
    /**
     * The default message for read-only access.
     */
    public static final String DEFAULT_MESSAGE = "Read-only data cannot be modified";

    /**
     * Create a new exception with a default message and no underlying
     * cause.
     */
    public ReadOnlyAccessException() {
        // No cause exists here because the refusal comes from the provider's own flag, not from a
        // failed directory call.
        super(DEFAULT_MESSAGE, null);
    }
    
    /**
     * Create a new exception with a default message.
     * 
     * @param cause The underlying failure to modify data.
     */
    public ReadOnlyAccessException(Throwable cause) {
        super(DEFAULT_MESSAGE, cause);
    }
    
    /**
     * Create a new exception with a specific message.
     * 
     * @param message The specific message for why the data cannot be modified.
     * @param cause The underlying failure to modify data.
     */
    public ReadOnlyAccessException(String message, Throwable cause) {
        // Still a DataModificationException, so callers catching that type also see read-only
        // refusals.
        super(message, cause);
    }
}
