/*
 * Signals a control whose value has the wrong type, keeping that control as the inherited
 * offending control.
 */
package com.sun.directoryservices.control;

import javax.naming.directory.Attribute;

public class InvalidControlStateException extends ControlConfigException {
    public InvalidControlStateException(
            Attribute invalidControl, Throwable cause, String explanation ) {
        // Takes the explanation last, unlike the superclass, which takes it first.
        super(explanation, cause, invalidControl);
    }
    public Attribute getInvalidControl() { return getOffendingControl(); }
    public void setInvalidControl(Attribute invalidControl) { setOffendingControl(invalidControl); }
}
