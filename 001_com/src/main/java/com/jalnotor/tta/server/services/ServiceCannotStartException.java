package com.jalnotor.tta.server.services;

/**
 * This exception is raised by the start(IServerPolicy serverPolicy,
 * DirContext context) method when the service cannot start but the error
 * condition is not severe enough for the server as a whole to be aborted.
 *
 * @see com.jalnotor.tta.server.services.IService
 */
public class ServiceCannotStartException extends ServiceException
{
    /**
     * Thrown when this one service cannot start; the server as a whole keeps going.
     */
    public ServiceCannotStartException() {
        super();
    }

    public ServiceCannotStartException(String message) {
        super(message);
    }
}
