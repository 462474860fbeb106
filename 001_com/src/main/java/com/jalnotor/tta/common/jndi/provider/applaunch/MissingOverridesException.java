package com.jalnotor.tta.common.jndi.provider.applaunch;

import java.net.UnknownHostException;

/**
 *
 * Will be thrown if any of the dynamic TFN overrides are missing, and the server is configured
 * to throw this exception in such a case.  Note this is a variant of UnknownHostException.
 *
 */
public class MissingOverridesException extends UnknownHostException
{
    /**
     * Subclass of UnknownHostException, so existing handlers for unknown hosts also catch it.
     */
    public MissingOverridesException() {
        super();
    }

    public MissingOverridesException(String s) {
        super(s);
    }
}
