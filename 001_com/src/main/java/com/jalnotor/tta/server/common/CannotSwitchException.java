package com.jalnotor.tta.server.common;

/**
 *
 * The exception which is thrown when a SwitchableComponent is asked
 * to turn on or off but is unable to do so.  Examples of such a
 * condition include a license violation, missing configuration
 * parameter, etc.
 *
 * @see SwitchableComponent
 *
 */
public class CannotSwitchException extends JServerComponentException
{
    
    /**
     * Both constructors pass straight to JServerComponentException, so callers can catch this as
     * the general component failure type.
     */
    public CannotSwitchException()
    {
        super();
    }
    
    public CannotSwitchException(String msg)
    {
        super(msg);
    }
}
