package com.jalnotor.tta.server.common;

/**
 *
 *
 * This interface specifies a common method which is called when the enterprise
 * portal server has started up.
 *
 */
public interface JServerComponent
{
    /**
     * Returns the name of the component.  Can be used for logging, etc.
     * @return the name of the component.
     */
    public String getName();
    
    /**
     * Performs initialisation activities, if any.  Called at JServer start time.
     * @throws JServerComponentException if anything goes wrong.
     */
    public void initialiseJServerComponent()
        throws JServerComponentException;
}
