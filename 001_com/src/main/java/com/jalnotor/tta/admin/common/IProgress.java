package com.jalnotor.tta.admin.common;

import javax.naming.Name;

/**
 * Provide information on some progress an underlying object is making
 * to a higher level component, and for that component to listen.
 **/
public interface IProgress extends IErrorNotify
{
    /**
     * Indicate that the operation is applying to a particular object.
     * @param source the component from where the operation originated (e.g ActionPanel)
     * @param dn that dn of object being processed
     */
    public void start(Name source, Name dn);

    /**
     * Indicate that the operation has been applied to a particular object,
     * but the operation is not necessarily finished.
     * @param source the component from where the operation originated (e.g ActionPanel)
     * @param dn that dn of object being processed
     */
    public void done(Name source, Name dn);
}
