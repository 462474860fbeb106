package com.jalnotor.tta.admin.common.actions;

import java.util.Vector;

/**
 * This exception is thrown by the ValidateCommand
 * when errors are found in the attribute set.
 *
 */
public class ValidationFailedException extends Exception {

    private static final long serialVersionUID = 1049333581038765572L;

    private Vector errorlist;

    /**
     * Constructs a new exception object with the specifed detail message and errorlist
     * @param msg
     * @param errorlist
     */
    public ValidationFailedException(String msg, Vector errorlist) {
        super(msg);
        // The list is stored as passed, so it is the same Vector the command keeps filling.
        this.errorlist = errorlist;
    }

    /**
     * Returns the error list.
     * @return Vector containing ValidationError objects.
     */    
    public Vector getErrors() {
        return this.errorlist;
    }
}
