package com.jalnotor.tta.server.directoryservices;

import com.jalnotor.cid.log.LogEvent;

import java.text.MessageFormat;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * For debugging purposes, this class can be used as a handler for
 * JUL logging statements.
 */
public class DSLogger extends Handler {
    /**
     * The debugging log policy for JNDI messages.
     */
    public static final ServiceLogPolicy POLICY = ServiceLogPolicy.POLICY;

    /**
     * Create a new instance of the logging handler.
     */
    public DSLogger() {
    }
    
    /**
     * Closes the handler. Nothing needs to be released.
     */
    public void close() throws SecurityException {
        // Do nothing here
    }
    
    /**
     * Flushes any buffered output. Nothing is buffered.
     */
    public void flush() {
        // Do nothing for now
    }
    
    /**
     * A new log record has been submitted for logging. This is either
     * a simple "notice" style message, or an error exception. Either way,
     * we decide how that should be processed, and write it out to the 
     * best service that is available.
     */
    public void publish(LogRecord record) {
        LogEvent logEvent;
        Throwable thrown;
        String className;
        String level;
        String message;
        Object[] params;
        
        // Check for an exception
        thrown = record.getThrown();
        
        // Work out which event is going to be triggered
        if (thrown==null) {
            // Standard message
            logEvent = POLICY.utilLoggingEntryEvent();
        } else {
            // Exception message
            logEvent = POLICY.utilLoggingThrowingEvent();
        }
        
        // Details are gathered only when the event is enabled, avoiding formatting cost for
        // suppressed messages.
        if (logEvent.test()) {
            // Collect the details about the log source
            className = record.getLoggerName();
            Level recordLevel = record.getLevel();
            // Throws NullPointerException if a record arrives with no level.
            level = recordLevel.toString();
            
            // Collect the message details.
            if (thrown==null) {
                message = record.getMessage();
                
                // Get the parameters for the message - apply these using
                // the format function to get any expanded parameters
                // into one string.
                params = record.getParameters();
                if (params!=null && params.length > 0) {
                    // Formatting is skipped without parameters so literal braces in plain messages
                    // are left untouched.
                    message = MessageFormat.format(message, params);
                }
                
                // Write out the information identifying where this 
                // message came from
                logEvent.log(POLICY.utilLoggingEntryMessage(className, level, message));
            } else {
                // Write out the exception details
                logEvent.log(POLICY.utilLoggingThrowingMessage(className, level, thrown));
            }
        }
    }
}
