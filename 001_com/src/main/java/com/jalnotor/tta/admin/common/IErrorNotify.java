package com.jalnotor.tta.admin.common;

/**
 * IErrorNotify is the the interface that is implemented to carry out the appropriate
 * "notify method" if any of the representations of an admin object register
 * as a listener.
 */
public interface IErrorNotify
{

    /**
     * To notify any listeners implementing this interface that an error has occured.
     * @param obj the object that is involved with the error
     * @param ex the error that has occured
     */
    public void errorNotify(Object obj,Exception ex);
}
