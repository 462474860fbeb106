package com.jalnotor.tta.admin.common.actions.beans.typehandlers;

import com.jalnotor.tta.admin.common.actions.beans.TypeConversionException;

import javax.naming.directory.DirContext;

/**
 * Interface for all type handlers
 *
 */
public interface ITypeHandler {

    /**
     * Interface for all type handling
     * @param dataHandlerName The name of the handler
     * @param context The context allowing the data to be retrieved
     * @return Return the current value of the data
     */
    public abstract Object handle(String dataHandlerName, DirContext context ) throws TypeConversionException;
}
