/*
 * Declares a ServiceException subtype that adds no fields or methods.
 */
package com.jalnotor.tta.server.services;

public class NoSuchServiceException extends ServiceException {

}
