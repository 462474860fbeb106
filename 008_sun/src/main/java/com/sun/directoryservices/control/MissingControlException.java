/*
 * Signals a required control that is absent, recording its name as an attribute with no values.
 */
package com.sun.directoryservices.control;

import javax.naming.directory.BasicAttribute;

public class MissingControlException extends ControlConfigException {
    public MissingControlException(String explanation, String missingControl) {
        // Wrapping the name in an attribute lets the inherited getExplanation append it to the
        // message.
        super(explanation, new BasicAttribute(missingControl));
    }
    public String getMissingControl() { return getOffendingControl().getID(); }
    public void setMissingControl(String missingControl) { setOffendingControl(new BasicAttribute(missingControl)); }
}
