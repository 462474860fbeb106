package com.jalnotor.tta.server.common;

/**
 *
 * A safe component which is capable of being turned on and off during regular
 * processing.
 *
 */
public interface SwitchableComponent extends SwitchedComponent
{
    /**
     * Turn the component on or off.
     * @param value should the component be on?
     * @throws CannotSwitchException if the component cannot switch for some reason.
     */
    public void setEnabled(boolean value) throws CannotSwitchException;
}
