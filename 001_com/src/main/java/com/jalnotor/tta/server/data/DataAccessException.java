package com.jalnotor.tta.server.data;

/**
 * An exception for server data access errors.
 */
public class DataAccessException extends Exception {
    /**
     * The default exception message.
     */
    public static final String DEFAULT_MESSAGE = "Failed to access data source";

    /**
     * Create a new exception with a default message.
     * 
     * @param cause The underlying exception (if any).
     */
    public DataAccessException(Throwable cause) {
        // The cause may be null, which leaves getCause() returning null while the message still
        // reads as an access failure.
        super(DEFAULT_MESSAGE, cause);
    }

    /**
     * Create a new exception with a specific message.
     * 
     * @param message The message for the exception.
     * @param cause The underlying exception (if any).
     */
    public DataAccessException(String message, Throwable cause) {
        // Callers pick their own message here, so DEFAULT_MESSAGE is only used by the
        // single-argument constructor.
        super(message, cause);
    }
}
