package com.jalnotor.tta.admin.common.actions;

/**
<<<<<<< HEAD
 * This exception is thrown when a command names an object that does not exist.
 */
public class NoSuchObjectException extends CommandException {

    /**
     * The message is built as the given text followed by ": " and the object's name.
     */
    public NoSuchObjectException(String msg, String name) {
        super(msg + ": " + name);
    }
=======
 * Thrown by a command when a named object is not in the directory.
 */
public class NoSuchObjectException extends CommandException {
	/**
	 * The message is the given text followed by ": " and the object's name.
	 */
	public NoSuchObjectException(String msg, String name) {
		super(msg + ": " + name);
	}
>>>>>>> core2
}
