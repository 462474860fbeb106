package com.jalnotor.tta.server.data;

/**
 * An exception for server data modification errors.
 */
public class DataModificationException extends DataAccessException {
    /**
     * The default exception message for data modification errors.
     */
    public static final String DEFAULT_MESSAGE = "Failed to modify data source";

    /**
     * Create an exception with a default message.
     * 
     * @param cause The underlying cause of the exception.
     */
    public DataModificationException(Throwable cause) {
        // Passing this class's DEFAULT_MESSAGE up means the parent's access message is never used
        // for modification errors.
        super(DEFAULT_MESSAGE, cause);
    }

    /**
     * Create an exception with a specific message.
     * 
     * @param message The message for the underlying exception.
     * @param cause The underlying cause of the exception.
     */
    public DataModificationException(String message, Throwable cause) {
        // Being a subclass, any catch of DataAccessException also catches modification failures.
        super(message, cause);
    }
}
