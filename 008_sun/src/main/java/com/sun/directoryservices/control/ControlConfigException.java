package com.sun.directoryservices.control;

import com.sun.directoryservices.service.DirectoryServiceException;

import javax.naming.directory.Attribute;

/**
 * Superclass of exceptions raised when there is a problem with
 * provider controls.
 */
public class ControlConfigException extends DirectoryServiceException {

    /**
     * May be null, or a bare BasicAttribute with no values, as MissingControlException builds it.
     */
    protected Attribute offendingControl;

    /**
     * The cause is kept for chaining. The control is stored as given and is not copied.
     */
    public ControlConfigException(String explanation,
            Throwable cause,
            Attribute offendingControl) {
        super(explanation, cause);
        this.offendingControl = offendingControl;
    }

    public ControlConfigException(String explanation,
            Attribute offendingControl) {
        super(explanation);
        this.offendingControl = offendingControl;
    }

    /**
     * Get the control offending this exception.
     *
     * @return The control causing the exception.
     */
    public Attribute getOffendingControl() {
        return offendingControl;
    }

    /**
     * Set the control offending this exception.
     *
     * @param ctrl The control causing the exception.
     */
    public void setOffendingControl(Attribute ctrl) {
        offendingControl = ctrl;
    }

    /**
     * @return Appends the offending control to the message describing
     * the error
     */
    @Override
    public String getExplanation() {
        // A null control prints as "null", so the text is never missing its suffix.
        return super.getExplanation() + ": " + offendingControl;
    }
}
