package com.jalnotor.tta.admin.common;

import javax.naming.Name;

/**
 * The basic feedback mechanism for an operation on an object,
 * admin object or sub class of that.
 */
public interface IObjectOperationFeedback extends IErrorNotify, IProgressFeedback 
{

    /**
     * Indicate that the operation is applying to a particular object.
     * Informs client of that fact.
     * @param source the component from where the operation originated (e.g ActionPanel)
     * @param dn relative DN of object or new name
     */
    public void start(Name source, Name dn);

    /**
     * Indicate that the operation has been applied to a particular object,
     * and the operation is now done. This is in addition to the 
     * {@link IProgressFeedback#endOperation()} message.
     * @param source the component from where the operation originated (e.g ActionPanel)
     * @param dn relative DN of object or new name
     */
    public void done(Name source, Name dn);
}
