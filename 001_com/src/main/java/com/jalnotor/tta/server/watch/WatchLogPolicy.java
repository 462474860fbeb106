package com.jalnotor.tta.server.watch;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

/**
 * Log policy class for package com.jalnotor.tta.server.watch.
 */
public class WatchLogPolicy extends LogPolicy
{
   /** The shared instance of this policy. */
   public static final WatchLogPolicy POLICY = new WatchLogPolicy();

   /** The log category for this resource. */
   public static final String CATEGORY = "server/watch";

   /**
    * Private so that POLICY stays the only instance; all messages go under the "server/watch"
    * category.
    */
   private WatchLogPolicy() {
      super(CATEGORY);
   }


   /** "info" LogEvent: InfoEvent. "The event that indicates that the watch service has started monitoring for changes." */
   public final LogEvent startWatchingEvent() {
      return getLogEvent("info");
   }

   /** "info" LogMessage: LogMessage. "A message for the "startWatching" event.
      Started watching for changes to directory. {shortName}." */
   public final LogMessage startWatchingMessage(final String short_name) {
      return getMessage()
           .setExplanation(getExplanation(new Object() {
                // The explanation is built lazily in toString, so the string is only assembled if
                // the message is actually rendered.
                public String toString() {
                    StringBuilder explanation = new StringBuilder();

                    explanation.append("Started watching for changes to directory.\n");
                    explanation.append(LogPolicy.toString(short_name));
                    explanation.append(".");
                    return explanation.toString();
                }
            }))
           .setField("event", "startWatching")
           .setField("short-name", short_name);
   }

   /** Convenience logger: asks the question "Should log message and log it if answer is yes?" */
   public final void startWatching(final String short_name) {
      LogEvent event = startWatchingEvent();
      // Testing the event first skips building the message when the "info" level is switched off.
      if (event.test()) {
         event.log(startWatchingMessage(short_name));
      }
   }

   /** "info" LogEvent: InfoEvent. "The event that indicates that the watch has been scheduled to check for changes at regular intervals." */
   public final LogEvent schedulingWatchEvent() {
      return getLogEvent("info");
   }

   /** "info" LogMessage: LogMessage. "A message for the "schedulingWatch" event.
      Scheduling watch to check for changes every {seconds} seconds." */
   public final LogMessage schedulingWatchMessage(final Integer seconds) {
      return getMessage()
           .setExplanation(getExplanation(new Object() {
                public String toString() {
                    StringBuilder explanation = new StringBuilder();

                    explanation.append("Scheduling watch to check for changes every ");
                    explanation.append(LogPolicy.toString(seconds));
                    explanation.append(" seconds.");
                    return explanation.toString();
                }
            }))
           .setField("event", "schedulingWatch")
           .setField("seconds", seconds);
   }

   /** Convenience logger: asks the question "Should log message and log it if answer is yes?" */
   public final void schedulingWatch(final Integer seconds) {
      LogEvent event = schedulingWatchEvent();
      if (event.test()) {
         event.log(schedulingWatchMessage(seconds));
      }
   }

   /** "info" LogMessage: LogMessage. "A message for the "schedulingWatch" event.
      Scheduling watch to check for changes every {seconds} seconds." */
   public final LogMessage schedulingWatchMessage(final int seconds) {
      // The int overloads box the value and delegate, so both forms produce identical messages.
      return schedulingWatchMessage(Integer.valueOf(seconds));
   }

   /** Convenience logger: asks the question "Should log message and log it if answer is yes?" */
   public final void schedulingWatch(final int seconds) {
      schedulingWatch(Integer.valueOf(seconds));
   }

   /** "info" LogEvent: InfoEvent. "The code that indicates that a change has been made to the file." */
   public final LogEvent changeDetectedEvent() {
      return getLogEvent("info");
   }

   /** "info" LogMessage: LogMessage. "A message for the "changeDetected" event.
      Change detected: {shortName}." */
   public final LogMessage changeDetectedMessage(final String short_name) {
      return getMessage()
           .setExplanation(getExplanation(new Object() {
                public String toString() {
                    StringBuilder explanation = new StringBuilder();

                    explanation.append("Change detected: ");
                    explanation.append(LogPolicy.toString(short_name));
                    explanation.append(".");
                    return explanation.toString();
                }
            }))
           .setField("event", "changeDetected")
           .setField("short-name", short_name);
   }

   /** Convenience logger: asks the question "Should log message and log it if answer is yes?" */
   public final void changeDetected(final String short_name) {
      LogEvent event = changeDetectedEvent();
      if (event.test()) {
         event.log(changeDetectedMessage(short_name));
      }
   }

   /** "info" LogEvent: InfoEvent. "The event that indicates that a registered listener has been informed of a change." */
   public final LogEvent informedListenerEvent() {
      return getLogEvent("info");
   }

   /** "info" LogMessage: LogMessage. "A message for the "informedListener" event.
      Informed listener, {shortName}, of change." */
   public final LogMessage informedListenerMessage(final String short_name) {
      return getMessage()
           .setExplanation(getExplanation(new Object() {
                public String toString() {
                    StringBuilder explanation = new StringBuilder();

                    explanation.append("Informed listener, ");
                    explanation.append(LogPolicy.toString(short_name));
                    explanation.append(", of change.");
                    return explanation.toString();
                }
            }))
           .setField("event", "informedListener")
           .setField("short-name", short_name);
   }

   /** Convenience logger: asks the question "Should log message and log it if answer is yes?" */
   public final void informedListener(final String short_name) {
      LogEvent event = informedListenerEvent();
      if (event.test()) {
         event.log(informedListenerMessage(short_name));
      }
   }

   /** "info" LogEvent: InfoEvent. "The event that indicates that a class has registered itself for changes being made to the file." */
   public final LogEvent registeredListenerEvent() {
      return getLogEvent("info");
   }

   /** "info" LogMessage: LogMessage. "A message for the "registeredListener" event.
      Registered listener {shortName}." */
   public final LogMessage registeredListenerMessage(final String short_name) {
      return getMessage()
           .setExplanation(getExplanation(new Object() {
                public String toString() {
                    StringBuilder explanation = new StringBuilder();

                    explanation.append("Registered listener ");
                    explanation.append(LogPolicy.toString(short_name));
                    explanation.append(".");
                    return explanation.toString();
                }
            }))
           .setField("event", "registeredListener")
           .setField("short-name", short_name);
   }

   /** Convenience logger: asks the question "Should log message and log it if answer is yes?" */
   public final void registeredListener(final String short_name) {
      LogEvent event = registeredListenerEvent();
      if (event.test()) {
         event.log(registeredListenerMessage(short_name));
      }
   }

   /** "error" LogEvent: ErrorEvent. "An error event that indicates that the watch service could not be closed." */
   public final LogEvent closeErrorEvent() {
      return getLogEvent("error");
   }

   /** "error" LogMessage: LogMessage.
      Error closing the watch service.
      {exception} */
   public final LogMessage closeErrorMessage(final Throwable e) {
      // The exception is both folded into the explanation text and attached as the
      // "java-exception" field.
      return getErrorMessage()
           .setExplanation(getErrorExplanation("Error closing the watch service." + "\n" + LogPolicy.toString(e),
                   "The service may not have terminated correctly.",
                   "Consult the stack trace for more details."))
           .setField("event", "closeError")
           .setField("java-exception", e);
   }

   /** Convenience logger: asks the question "Should log message and log it if answer is yes?" */
   public final void closeError(final Throwable e) {
      LogEvent event = closeErrorEvent();
      if (event.test()) {
         event.log(closeErrorMessage(e));
      }
   }
}
