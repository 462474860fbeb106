package com.jalnotor.tta.admin.common.actions;

/**
 * This exception is thrown when a command is invoked on an array listed host, but
 * the host is actually not in the array list..
 *
 */
public class NotInArrayException extends CommandException {
    /**
     * The message is built as the given text followed by " is not in the array.".
     */
    public NotInArrayException(String items) {
        super(items + " is not in the array.");
    }
}
