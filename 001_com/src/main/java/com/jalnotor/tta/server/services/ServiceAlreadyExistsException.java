package com.jalnotor.tta.server.services;

/**
 * This exception is raised by the registerService(IService service, String
 * name) method when the provided name is already the name of an existing
 * IService instance.
 *
 * @see com.jalnotor.tta.server.services.ServiceException
 */
public class ServiceAlreadyExistsException extends ServiceException
{
}
