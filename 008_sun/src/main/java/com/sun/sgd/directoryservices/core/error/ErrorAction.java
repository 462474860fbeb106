package com.sun.sgd.directoryservices.core.error;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryServiceException;

/**
 * An interface which must be implemented by all classes which perform some action
 * for a given error.
 *
 * @see ErrorHandler
 */
public interface ErrorAction {

    /**
     * Invoked by the ErrorHandler to perform the appropriate action for this error
     *
     */
    public ErrorHandler.RequiredAction invoke(Exception e, DirectoryControls context) throws DirectoryServiceException;

}
