package com.jalnotor.tta.server.services;

/**
 * This class does nothing most of the time. It is a root class for all
 * exceptions raised by services and servers.
 *
 * @see com.jalnotor.tta.server.services.ServiceException
 */
public class ServiceException extends Exception
{
    /**
     * Root of the service exceptions, so callers can catch every service failure with one clause.
     */
    public ServiceException() {
        super();
    }

    public ServiceException(String message) {
        super(message);
    }
}
