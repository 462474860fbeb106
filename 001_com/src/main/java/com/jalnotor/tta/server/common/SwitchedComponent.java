package com.jalnotor.tta.server.common;

/**
 *
 * An interface which specifies a ServerComponent is capable of
 * being turned on or off at run time.
 */
public interface SwitchedComponent extends JServerComponent
{
    /**
     * Is the Switchable component enabled?
     * @return true if the component is on, false if it is off.
     */
    public boolean isEnabled();
}
