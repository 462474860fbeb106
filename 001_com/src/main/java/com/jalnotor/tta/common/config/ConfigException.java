package com.jalnotor.tta.common.config;

/**
 * Thrown when configuration can't be read, stored or validated. It may wrap
 * the exception that caused it, which callers fetch with getRootCause().
 */
public class ConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(Throwable rootCause) {
        super(rootCause == null ? null : rootCause.getMessage(), rootCause);
    }

    public ConfigException(String message, Throwable rootCause) {
        super(message, rootCause);
    }

    /**
     * Returns the exception that caused this one, or null if there was none.
     */
    public Throwable getRootCause() {
        return getCause();
    }
}
