package com.jalnotor.tta.client.so.lwplugin.common;

/**
 * Exception class that signals a plugin operation has failed.
 */

public class PluginException extends Exception {
    /**
     * Construct a new instance of PluginException with no detail message.
     */
    public PluginException() {
    }

    /**
     * Construct a new instance of PluginException with a specific detail message.
     * 
     * @param msg
     *            The message used to create the exception object.
     */
    public PluginException(String msg) {
        // Passes the message to Exception so getMessage returns it. The no-argument form leaves
        // the message null.
        super(msg);
    }
}
