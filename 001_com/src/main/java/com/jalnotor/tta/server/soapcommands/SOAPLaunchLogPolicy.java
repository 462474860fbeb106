package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.tta.server.log.JServerLogEvent;
import com.jalnotor.tta.server.log.JServerLogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

/**
 The <CODE>SOAPLaunchLogPolicy</CODE> class is a facade for
 the <CODE>System</CODE> logging policy associated with the
 SOAP Launch Manager.
 */
public class SOAPLaunchLogPolicy extends LogPolicy {

    /**
     * Operation names passed to the constructor; each one is also the log category prefix.
     */
    public static final String START_LAUNCH =
            "LaunchManager.StartLaunch";

    public static final String MAX_INSTANCES =
            "LaunchManager.MaxInstances";

    public static final String ASSIGNED_TIERS =
            "LaunchManager.AssignedTiers";

    public static final String REJECTED =
            "LaunchManager.LaunchRejected";

    public static final String FAILED =
            "LaunchManager.LaunchFailed";

    public static final String LAUNCH_POLICY =
            "LaunchManager.LaunchPolicy";

    public static final String SET_SESSION_NAME =
            "LaunchManager.AssignedName";

    public static final String LEVEL_INFO = "info";
    public static final String LEVEL_ERROR = "error";
    public static final String LEVEL_FATALERROR = "fatalerror";

    /**
     * The level suffix is appended to the category, e.g. START_LAUNCH + ERROR gives
     * "LaunchManager.StartLaunch/error".
     */
    public static final String INFO = "/" + LEVEL_INFO;
    public static final String ERROR = "/" + LEVEL_ERROR;
    public static final String FATALERROR = "/" + LEVEL_FATALERROR;

    public static final String BASE_FILEPATH = "/launch";
    public static final String LOGFILE_TYPE = ".log";
    public static final String BASE_CATEGORY = "launch/internal";

    private String category;

    /**
     Construct this log policy facade for the given operation
     name. In other words, the given <CODE>operation</CODE>
     appears in the log.
     @param operation	the operation name as a string---see
     #START_LAUNCH
     */
    public SOAPLaunchLogPolicy(String operation) {
        super(operation);
        // Kept separately because every event is fired under this operation's category plus a
        // level suffix.
        this.category = operation;
    }

    /**
     Log a given event at the given level.

     @param preformattedMessage the explanation
     @param level	the standard log levels
     */
    private void logEvent(String preformattedMessage, String level) {

        // set up the message
        JServerLogMessage message = getMessage();
        // The explanation is set on the message instance returned by getMessage(), so each call
        // overwrites the previous explanation.
        message.setExplanation(preformattedMessage);

        // fire the event
        JServerLogEvent event = new JServerLogEvent(this, category + level, message);
        // The event type is category + level, e.g. "LaunchManager.StartLaunch/info".
        event.log();

    }

    /**
     Log a preformatted error message at {@link #ERROR}
     log level.

     @param preformattedError the error message
     */
    public void logError(String preformattedError) {

        logEvent(preformattedError, ERROR);

    }

    /**
     Log a preformatted informational message. The
     message is logged with log level {@link #INFO}.

     @param preformattedMessage the message to be logged.
     */
    public void logInfo(String preformattedMessage) {

        logEvent(preformattedMessage, INFO);

    }

    /**
     Log a preformatted error message at {@link #FATALERROR}
     log level.

     @param preformattedError the error message
     */
    public void logFatalError(String preformattedError) {

        logEvent(preformattedError, FATALERROR);

    }

}
