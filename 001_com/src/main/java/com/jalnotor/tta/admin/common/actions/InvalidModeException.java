/*
 * A CommandException whose default message is "Invalid mode".
 */
package com.jalnotor.tta.admin.common.actions;

public class InvalidModeException extends CommandException{
    public InvalidModeException(){
        super("Invalid mode");
    }

    public InvalidModeException(String msg){
        super(msg);
    }
}
