package com.jalnotor.tta.common.jndi.provider.applaunch;

import javax.naming.ServiceUnavailableException;

/**
 *
 * Will be thrown when a check is made for the particular application session server-lock and it is
 * set to true.
 *
 */
public class ServerLockoutException extends ServiceUnavailableException
{
    /**
     * A ServiceUnavailableException, so callers that treat the service as temporarily unavailable
     * also handle a lockout.
     */
    public ServerLockoutException()
    {
        super();
    }

    public ServerLockoutException(String s)
    {
        super(s);
    }
}
