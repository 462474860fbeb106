package com.jalnotor.tta.admin.common;

/**
 * It can be useful to notify other components that a single continuous operation
 * is being carried out - for example, a modal dialog. This interface
 * provides that begin / end paradigm.
 * See also {@link java.awt.Cursor#WAIT_CURSOR wait_cursor} and
 * {@link java.awt.Cursor#DEFAULT_CURSOR default_cursor} which would be common 
 * uses of this interface.
 **/
public interface IProgressFeedback 
{
    /** 
     * Indicate the start of some long-running operation, for 
     * example before we start a modal operation.
     */
    public void beginOperation();

    /** 
     * Indicate the end of some long-running operation, for 
     * example when we have finished with a modal operation.
     */
    public void endOperation();

}
