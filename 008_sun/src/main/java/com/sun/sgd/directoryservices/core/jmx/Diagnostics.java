package com.sun.sgd.directoryservices.core.jmx;

import com.sun.directoryservices.management.DiagnosticsMBean;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;

/**
 * Exposes management and monitoring mechanisms for Directory Services
 * to enable logging.
 * 
 * @see DiagnosticsMBean
 */
public class Diagnostics extends StandardMBean implements DiagnosticsMBean {

    private Handler debugHandler;
    
    /**
     * Constructs the Diagnostics bean for managing DS logging.
     * 
     * @throws NotCompliantMBeanException if the DiagnosticsMBean spec is invalidated
     */
    public Diagnostics() throws NotCompliantMBeanException {
        super(DiagnosticsMBean.class);
        // One handler instance is shared by both loggers so that disabling can remove exactly what
        // enabling added.
        debugHandler = new ConsoleHandler();
        // The handler passes every level; the logger levels set in enableDebugLogging decide what
        // reaches it.
        debugHandler.setLevel(Level.ALL);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void enableDebugLogging() {
        Logger apiLogger = getLogger("com.sun.directoryservices");
        apiLogger.setLevel(Level.ALL);
        // Calling enable twice adds the same handler twice, and each record is then printed twice
        // until disable runs.
        apiLogger.addHandler(debugHandler);

        Logger dsLogger = getLogger("com.sun.sgd.directoryservices");
        dsLogger.setLevel(Level.ALL);
        dsLogger.addHandler(debugHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disableDebugLogging() {
        Logger apiLogger = getLogger("com.sun.directoryservices");
        // Disabling restores INFO rather than any level the loggers had before enabling.
        apiLogger.setLevel(Level.INFO);
        apiLogger.removeHandler(debugHandler);

        Logger dsLogger = getLogger("com.sun.sgd.directoryservices");
        dsLogger.setLevel(Level.INFO);
        dsLogger.removeHandler(debugHandler);
    }

    /**
     * Retrieves the Logger for the named domain or name, creating and
     * registering it with the LogManager if it does not exist yet.
     * @param domain namespace like <code>com.sun.foo</code>
     * @return Logger for the logging domain
     */
    protected java.util.logging.Logger getLogger(String domain) {
        LogManager logManager = LogManager.getLogManager();
        java.util.logging.Logger logger = logManager.getLogger(domain);
        if (logger == null) {
            logger = java.util.logging.Logger.getLogger(domain);
            logManager.addLogger(logger);
        }
        // The logger is read back from the LogManager, so the caller gets the registered instance
        // even when another thread added one first.
        return logManager.getLogger(domain);
    }
    
}
