package com.sun.directoryservices.extensions;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;

/**
 * Generic interface for extended operations
 */
public interface ExtendedOp
{
   /**
    * Context entry indicating the object on which an extended operation was executed
    */
   String OP_OBJECT = "extended.OP_OBJECT";
   
   /**
    * Executes the extended operation and returns the result.
    * @param ctx the directory service context
    * @return the result of the attempted operation
    * @throws DirectoryServiceException if the operation fails to execute
    */
   DirectoryResponse execute(DirectoryControls ctx) throws DirectoryServiceException;
}
