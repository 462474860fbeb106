package com.jalnotor.tta.admin.common;

public interface IErrorHandler
{

    /**
     * To dispatch an error to the monitors for notification and action.
     *
     * @param args arguments to the error
     * @param errLoc location that the error originated.
     */
    public void dispatchError(Object[] args,String errLoc);

}
