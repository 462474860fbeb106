/*
 * Defines the log events of the "admin/misc" category and exposes them through one shared
 * instance. Each event comes as a trio of methods: an ...Event accessor that looks up the LogEvent
 * for a fixed level name, a ...Message builder that sets an explanation plus structured fields
 * (always including an "event" name), and a void method that tests the event and only then builds
 * and logs the message. Informational events defer their explanation text to an anonymous object's
 * toString. Error and fatal-error events pass cause, consequence and remedy strings that are
 * concatenated eagerly.
 */
package com.jalnotor.tta.admin.common;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

/**
 * Log messages for com.jalnotor.tta.admin/misc
 *
 */
public class AdminMiscLogPolicy extends LogPolicy {
  /**
   * Singleton instance for accessing methods to get log messages/events.
   */
  public static final AdminMiscLogPolicy POLICY = new AdminMiscLogPolicy();

  /**
   * Private so POLICY stays the only instance; CATEGORY is a compile-time constant and is
   * therefore inlined here, so super receives "admin/misc" even though POLICY is initialized
   * before CATEGORY is declared.
   */
  private AdminMiscLogPolicy() {
    super(CATEGORY);
  }

  /**
   * The "category" part of this log policy
   */
  public static final String CATEGORY = "admin/misc";

  /**
   * All six array* events in this class use the "moreinfo" level, so that one level setting
   * switches them on or off together.
   */
  public final LogEvent arrayLookedUpHostEvent() {
    return getLogEvent("moreinfo");
  }

  /**
   * Here "host" is a two-element array, object first and then server, while the contact events
   * store a single String under the same key; readers of that field must handle both shapes.
   */
  public final LogMessage arrayLookedUpHostMessage(final String host__object, final String host__server) {
    // The anonymous object's toString runs only when something asks for the explanation's text, so
    // the concatenation is not done if the message is never rendered.
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          // Each argument goes through LogPolicy.toString before it is joined, so null or odd
          // values are handled by that helper and not here.
          return "Looked up host object of " + LogPolicy.toString(host__object) + " on " + LogPolicy.toString(host__server) + ".";
        }
      })).setField("event", "arrayLookedUpHost").setField("host", new String[] { host__object, host__server });
  }

  /**
   * Testing the event first means that neither the message nor its two-element host array is
   * allocated when "moreinfo" is disabled.
   */
  public final void arrayLookedUpHost(final String hostObject, final String hostServer) {
    LogEvent event = arrayLookedUpHostEvent();
    if (event.test()) {
      event.log(arrayLookedUpHostMessage(hostObject, hostServer));
    }
  }

  public final LogEvent arrayLookupHostFailedEvent() {
    return getLogEvent("moreinfo");
  }

  /**
   * The exception appears both in the explanation text and as the "java-exception" field, so it
   * can be read without parsing the text.
   */
  public final LogMessage arrayLookupHostFailedMessage(final String host__object, final String host__server, final Throwable java_exception) {
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          // The newlines put the server on a second line and the exception on a third.
          return "Failed to look up host object of " + LogPolicy.toString(host__object) + " on \n" + LogPolicy.toString(host__server) + " because of \n" + LogPolicy.toString(java_exception);
        }
      })).setField("event", "arrayLookupHostFailed").setField("host", new String[] { host__object, host__server }).setField("java-exception", java_exception);
  }

  /**
   * Same test-then-log pattern as arrayLookedUpHost, with the exception passed through unchanged.
   */
  public final void arrayLookupHostFailed(final String hostObject, final String hostServer, final Throwable javaException) {
    LogEvent event = arrayLookupHostFailedEvent();
    if (event.test()) {
      event.log(arrayLookupHostFailedMessage(hostObject, hostServer, javaException));
    }
  }

  public final LogEvent arrayContactingEvent() {
    return getLogEvent("moreinfo");
  }

  /**
   * The contact events take a single host name, and the "host" field is that plain String.
   */
  public final LogMessage arrayContactingMessage(final String host) {
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          return "Contacting host " + LogPolicy.toString(host) + ".";
        }
      })).setField("event", "arrayContacting").setField("host", host);
  }

  public final void arrayContacting(final String host) {
    LogEvent event = arrayContactingEvent();
    if (event.test()) {
      event.log(arrayContactingMessage(host));
    }
  }

  public final LogEvent arrayContactedEvent() {
    return getLogEvent("moreinfo");
  }

  public final LogMessage arrayContactedMessage(final String host) {
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          // The message is fixed apart from the host, so it carries no exception field.
          return "Contacted host " + LogPolicy.toString(host) + " succesfully.";
        }
      })).setField("event", "arrayContacted").setField("host", host);
  }

  public final void arrayContacted(final String host) {
    LogEvent event = arrayContactedEvent();
    if (event.test()) {
      event.log(arrayContactedMessage(host));
    }
  }

  public final LogEvent arrayContactFailedEvent() {
    return getLogEvent("moreinfo");
  }

  /**
   * Only the message is built here; any attempt to reach other array members that the text
   * mentions is left to the caller.
   */
  public final LogMessage arrayContactFailedMessage(final String host, final Throwable java_exception) {
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          // The explanation has three parts: the host, the exception on its own line, and a
          // closing note on its own line.
          return "Failed to contact host " + LogPolicy.toString(host) + " because of \n" + LogPolicy.toString(java_exception) +
            ".\nThe command will attempt to contact other array members if possible.";
        }
      })).setField("event", "arrayContactFailed").setField("host", host).setField("java-exception", java_exception);
  }

  /**
   * Logs only when "moreinfo" is enabled, like the other array events.
   */
  public final void arrayContactFailed(final String host, final Throwable javaException) {
    LogEvent event = arrayContactFailedEvent();
    if (event.test()) {
      event.log(arrayContactFailedMessage(host, javaException));
    }
  }

  public final LogEvent arrayUnbindHostFailedEvent() {
    return getLogEvent("moreinfo");
  }

  /**
   * Same field layout as arrayLookupHostFailedMessage: a two-element host array plus the
   * exception; only the event name and the wording differ.
   */
  public final LogMessage arrayUnbindHostFailedMessage(final String host__object, final String host__server, final Throwable java_exception) {
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          return "Failed to unbind host object of " + LogPolicy.toString(host__object) + " on\n" + LogPolicy.toString(host__server) + " because of\n" + LogPolicy.toString(java_exception);
        }
      })).setField("event", "arrayUnbindHostFailed").setField("host", new String[] { host__object, host__server }).setField("java-exception", java_exception);
  }

  /**
   * Standard test-then-log wrapper for the unbind failure.
   */
  public final void arrayUnbindHostFailed(final String hostObject, final String hostServer, final Throwable javaException) {
    LogEvent event = arrayUnbindHostFailedEvent();
    if (event.test()) {
      event.log(arrayUnbindHostFailedMessage(hostObject, hostServer, javaException));
    }
  }

  /**
   * From here to closeConnectionFailedEvent every event uses the "info" level instead of
   * "moreinfo".
   */
  public final LogEvent serverNotRunningEvent() {
    return getLogEvent("info");
  }

  /**
   * With no arguments the text is constant, yet it still goes through the deferred toString like
   * the other informational messages.
   */
  public final LogMessage serverNotRunningMessage() {
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          return "The server is not running.";
        }
      })).setField("event", "serverNotRunning");
  }

  public final void serverNotRunning() {
    LogEvent event = serverNotRunningEvent();
    if (event.test()) {
      event.log(serverNotRunningMessage());
    }
  }

  public final LogEvent specialEnsContainerEvent() {
    return getLogEvent("info");
  }

  /**
   * The container name is stored under "admin-name", the same key problemWorkingOutType uses.
   */
  public final LogMessage specialEnsContainerMessage(final String admin_name) {
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          return "Special ENS container is " + LogPolicy.toString(admin_name) + ".";
        }
      })).setField("event", "specialEnsContainer").setField("admin-name", admin_name);
  }

  /**
   * Builds the message only when the info event passes its test.
   */
  public final void specialEnsContainer(final String adminName) {
    LogEvent event = specialEnsContainerEvent();
    if (event.test()) {
      event.log(specialEnsContainerMessage(adminName));
    }
  }

  public final LogEvent loadClassFailedEvent() {
    return getLogEvent("info");
  }

  /**
   * The bean name is stored under "admin-bean-name", a key no other event in this class uses.
   */
  public final LogMessage loadClassFailedMessage(final String admin_bean_name, final Throwable java_exception) {
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          return "Failed to load " + LogPolicy.toString(admin_bean_name) + "\nException was: " + LogPolicy.toString(java_exception) + ".";
        }
      })).setField("event", "loadClassFailed").setField("admin-bean-name", admin_bean_name).setField("java-exception", java_exception);
  }

  public final void loadClassFailed(final String adminBeanName, final Throwable javaException) {
    LogEvent event = loadClassFailedEvent();
    if (event.test()) {
      event.log(loadClassFailedMessage(adminBeanName, javaException));
    }
  }

  public final LogEvent problemWorkingOutTypeEvent() {
    return getLogEvent("info");
  }

  /**
   * Pairs the admin name with the exception that stopped its type from being determined.
   */
  public final LogMessage problemWorkingOutTypeMessage(final String admin_name, final Throwable java_exception) {
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          return "Failed to determine type of " + LogPolicy.toString(admin_name) + ".\nException was: " + LogPolicy.toString(java_exception) + ".";
        }
      })).setField("event", "problemWorkingOutType").setField("admin-name", admin_name).setField("java-exception", java_exception);
  }

  public final void problemWorkingOutType(final String adminName, final Throwable javaException) {
    LogEvent event = problemWorkingOutTypeEvent();
    if (event.test()) {
      event.log(problemWorkingOutTypeMessage(adminName, javaException));
    }
  }

  public final LogEvent badBundleConfigEvent() {
    return getLogEvent("info");
  }

  /**
   * Both the missing key and the whole bundle content are stored as separate fields, as well as
   * appearing in the text.
   */
  public final LogMessage badBundleConfigMessage(final String admin_bundle_key, final String admin_bundle_content) {
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          // The bundle content follows the key on a new line, so a large bundle makes a long
          // explanation.
          return "No key " + LogPolicy.toString(admin_bundle_key) + " found in config bundle.\n" + LogPolicy.toString(admin_bundle_content);
        }
      })).setField("event", "badBundleConfig").setField("admin-bundle-key", admin_bundle_key).setField("admin-bundle-content", admin_bundle_content);
  }

  public final void badBundleConfig(final String adminBundleKey, final String adminBundleContent) {
    LogEvent event = badBundleConfigEvent();
    if (event.test()) {
      event.log(badBundleConfigMessage(adminBundleKey, adminBundleContent));
    }
  }

  public final LogEvent operationFailedEvent() {
    return getLogEvent("info");
  }

  /**
   * The caller's free-text description sits between a fixed header line and the exception line.
   */
  public final LogMessage operationFailedMessage(final String admin_problem_description, final Throwable java_exception) {
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          return "Operation failed!\n" + LogPolicy.toString(admin_problem_description) + "\nException was: " + LogPolicy.toString(java_exception) + ".";
        }
      })).setField("event", "operationFailed").setField("admin-problem-description", admin_problem_description).setField("java-exception", java_exception);
  }

  public final void operationFailed(final String adminProblemDescription, final Throwable javaException) {
    LogEvent event = operationFailedEvent();
    if (event.test()) {
      event.log(operationFailedMessage(adminProblemDescription, javaException));
    }
  }

  public final LogEvent logThrowableEvent() {
    return getLogEvent("info");
  }

  /**
   * Unlike the other events this one takes an already formatted String, so the caller must turn
   * the stack trace into text before calling.
   */
  public final LogMessage logThrowableMessage(final String throwable_stack_trace) {
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          return "Throwable!\n" + LogPolicy.toString(throwable_stack_trace);
        }
      })).setField("event", "logThrowable").setField("throwable-stack-trace", throwable_stack_trace);
  }

  public final void logThrowable(final String throwableStackTrace) {
    LogEvent event = logThrowableEvent();
    if (event.test()) {
      event.log(logThrowableMessage(throwableStackTrace));
    }
  }

  public final LogEvent cantLoadLicenseKeysEvent() {
    return getLogEvent("info");
  }

  /**
   * The only argument is the exception; no key or file name is recorded.
   */
  public final LogMessage cantLoadLicenseKeysMessage(final Throwable java_exception) {
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          return "Failed to load the current license keys.\nException was: " + LogPolicy.toString(java_exception) + ".";
        }
      })).setField("event", "cantLoadLicenseKeys").setField("java-exception", java_exception);
  }

  public final void cantLoadLicenseKeys(final Throwable javaException) {
    LogEvent event = cantLoadLicenseKeysEvent();
    if (event.test()) {
      event.log(cantLoadLicenseKeysMessage(javaException));
    }
  }

  public final LogEvent cannotRemoveTempPeerCAEvent() {
    return getLogEvent("info");
  }

  public final LogMessage cannotRemoveTempPeerCAMessage(final Throwable java_exception) {
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          // The text says the certificate will be removed at the next restart; this method itself
          // does nothing to the truststore.
          return "Unable to remove temporary peer CA certificate from the truststore.\nIt will be removed the next time this server is restarted.\nException was: " + LogPolicy.toString(java_exception) + ".";
        }
      })).setField("event", "cannotRemoveTempPeerCA").setField("java-exception", java_exception);
  }

  public final void cannotRemoveTempPeerCA(final Throwable javaException) {
    LogEvent event = cannotRemoveTempPeerCAEvent();
    if (event.test()) {
      event.log(cannotRemoveTempPeerCAMessage(javaException));
    }
  }

  public final LogEvent tclExceptionEvent() {
    return getLogEvent("info");
  }

  /**
   * Its explanation text matches adminShellExceptionMessage exactly, so only the "event" field
   * tells the two apart.
   */
  public final LogMessage tclExceptionMessage(final Throwable java_exception) {
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          return "Problem running the object script command.\nException was: " + LogPolicy.toString(java_exception) + ".";
        }
      })).setField("event", "tclException").setField("java-exception", java_exception);
  }

  public final void tclException(final Throwable javaException) {
    LogEvent event = tclExceptionEvent();
    if (event.test()) {
      event.log(tclExceptionMessage(javaException));
    }
  }

  public final LogEvent adminShellExceptionEvent() {
    return getLogEvent("info");
  }

  /**
   * Same wording as tclExceptionMessage; the event name "adminShellException" is the only
   * difference.
   */
  public final LogMessage adminShellExceptionMessage(final Throwable java_exception) {
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          return "Problem running the object script command.\nException was: " + LogPolicy.toString(java_exception) + ".";
        }
      })).setField("event", "adminShellException").setField("java-exception", java_exception);
  }

  public final void adminShellException(final Throwable javaException) {
    LogEvent event = adminShellExceptionEvent();
    if (event.test()) {
      event.log(adminShellExceptionMessage(javaException));
    }
  }

  public final LogEvent failedToLogToFileEvent() {
    return getLogEvent("info");
  }

  /**
   * The text says logging falls back to the console; this method only reports that, it does not
   * redirect anything.
   */
  public final LogMessage failedToLogToFileMessage(final Throwable java_exception) {
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          return "Failed to redirect logging to file because of an I/O error.\n\nCommand will continue to run but logging will be displayed on \nthe console.\n\nException was: " + LogPolicy.toString(java_exception);
        }
      })).setField("event", "failedToLogToFile").setField("java-exception", java_exception);
  }

  public final void failedToLogToFile(final Throwable javaException) {
    LogEvent event = failedToLogToFileEvent();
    if (event.test()) {
      event.log(failedToLogToFileMessage(javaException));
    }
  }

  public final LogEvent cannotTrustPeerCADetachEvent() {
    return getLogEvent("info");
  }

  /**
   * The host is written twice in the text, once as the untrusted peer and once as the member being
   * detached.
   */
  public final LogMessage cannotTrustPeerCADetachMessage(final String host) {
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          return "Cannot trust peer CA for " + LogPolicy.toString(host) + ". \n\n" + LogPolicy.toString(host) + " will be detached from the array.";
        }
      })).setField("event", "cannotTrustPeerCADetach").setField("host", host);
  }

  public final void cannotTrustPeerCADetach(final String host) {
    LogEvent event = cannotTrustPeerCADetachEvent();
    if (event.test()) {
      event.log(cannotTrustPeerCADetachMessage(host));
    }
  }

  public final LogEvent cannotTrustPrimaryCAStandaloneEvent() {
    return getLogEvent("info");
  }

  /**
   * Same opening as the detach message; the rest of the text says the host is the primary and the
   * local server goes standalone.
   */
  public final LogMessage cannotTrustPrimaryCAStandaloneMessage(final String host) {
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          return "Cannot trust peer CA for " + LogPolicy.toString(host) + ". \n\n" + LogPolicy.toString(host) + " is the primary of the current array. \n\nLocal server will now go standalone.";
        }
      })).setField("event", "cannotTrustPrimaryCAStandalone").setField("host", host);
  }

  public final void cannotTrustPrimaryCAStandalone(final String host) {
    LogEvent event = cannotTrustPrimaryCAStandaloneEvent();
    if (event.test()) {
      event.log(cannotTrustPrimaryCAStandaloneMessage(host));
    }
  }

  public final LogEvent cannotTrustPeerCAReportEvent() {
    return getLogEvent("info");
  }

  /**
   * Third variant of the untrusted-peer message, saying communication with the host is impossible
   * rather than naming an action.
   */
  public final LogMessage cannotTrustPeerCAReportMessage(final String host) {
    return getMessage().setExplanation(getExplanation(new Object() {
        @Override
        public String toString() {
          return "Cannot trust peer CA for " + LogPolicy.toString(host) + ".\n\nThe local server will be unable to communicate this this host.";
        }
      })).setField("event", "cannotTrustPeerCAReport").setField("host", host);
  }

  public final void cannotTrustPeerCAReport(final String host) {
    LogEvent event = cannotTrustPeerCAReportEvent();
    if (event.test()) {
      event.log(cannotTrustPeerCAReportMessage(host));
    }
  }

  /**
   * The only event in this class at the "error" level.
   */
  public final LogEvent closeConnectionFailedEvent() {
    return getLogEvent("error");
  }

  public final LogMessage closeConnectionFailedMessage(final String host, final Throwable javaException) {
    // Uses getErrorMessage and getErrorExplanation with three strings (what failed, its
    // consequence, what to do), all concatenated when this builder is called rather than deferred,
    // so the wrapper's test() is what saves that work when the level is off.
    return getErrorMessage().setExplanation(getErrorExplanation("Failed to close the connection to " + LogPolicy.toString(host) + ".\n" + LogPolicy.toString(javaException) + ".", "The connection will be unused but remain open and consume resources.", "Consult the stack trace for more details.")).setField("event", "closeConnectionFailed").setField("host", host).setField("java-exception", javaException);
  }

  public final void closeConnectionFailed(final String host, final Throwable javaException) {
    LogEvent event = closeConnectionFailedEvent();
    if (event.test()) {
      event.log(closeConnectionFailedMessage(host, javaException));
    }
  }

  /**
   * From here to the end every event uses the "fatalerror" level.
   */
  public final LogEvent failedToLoadObjectManagerConfigBundleEvent() {
    return getLogEvent("fatalerror");
  }

  public final LogMessage failedToLoadObjectManagerConfigBundleMessage(final Throwable javaException) {
    // The remedy points at the Object Manager configuration directory; the exception is also
    // stored as "java-exception".
    return getErrorMessage().setExplanation(getErrorExplanation("Failed to load the configuration bundle for Object Manager.\nException was: " + LogPolicy.toString(javaException) + ".", "Object Manager can't run without this configuration.", "Check the Object Manager configuration directory.")).setField("event", "failedToLoadObjectManagerConfigBundle").setField("java-exception", javaException);
  }

  public final void failedToLoadObjectManagerConfigBundle(final Throwable javaException) {
    LogEvent event = failedToLoadObjectManagerConfigBundleEvent();
    if (event.test()) {
      event.log(failedToLoadObjectManagerConfigBundleMessage(javaException));
    }
  }

  public final LogEvent failedToLoadConfigBundlesEvent() {
    return getLogEvent("fatalerror");
  }

  public final LogMessage failedToLoadConfigBundlesMessage(final Throwable javaException) {
    // The consequence text says the program must exit; this method only logs and does not end the
    // process.
    return getErrorMessage().setExplanation(getErrorExplanation("Failed to load essential configuration.\nException was: " + LogPolicy.toString(javaException) + ".", "This program must now exit.", "Ensure the adminconfig directory exists.")).setField("event", "failedToLoadConfigBundles").setField("java-exception", javaException);
  }

  public final void failedToLoadConfigBundles(final Throwable javaException) {
    LogEvent event = failedToLoadConfigBundlesEvent();
    if (event.test()) {
      event.log(failedToLoadConfigBundlesMessage(javaException));
    }
  }

  public final LogEvent failedToGetSpecialProfilesContainerEvent() {
    return getLogEvent("fatalerror");
  }

  public final LogMessage failedToGetSpecialProfilesContainerMessage(final Throwable javaException) {
    // The remedy tells the user to contact support.
    return getErrorMessage().setExplanation(getErrorExplanation("Failed to work out container of special profiles.\nException was: " + LogPolicy.toString(javaException) + ".", "This program must now exit.", "Contact Support.")).setField("event", "failedToGetSpecialProfilesContainer").setField("java-exception", javaException);
  }

  public final void failedToGetSpecialProfilesContainer(final Throwable javaException) {
    LogEvent event = failedToGetSpecialProfilesContainerEvent();
    if (event.test()) {
      event.log(failedToGetSpecialProfilesContainerMessage(javaException));
    }
  }

  public final LogEvent errorHandlerNotInitializedEvent() {
    return getLogEvent("fatalerror");
  }

  public final LogMessage errorHandlerNotInitializedMessage(final Throwable javaException) {
    // The text presents the Throwable as the location of the call, so its printed form is meant to
    // show where an unconfigured error was logged.
    return getErrorMessage().setExplanation(getErrorExplanation("Something tried log an error without configuring which localized strings to use.\nLocation of call was : " + LogPolicy.toString(javaException), "This program must now exit.", "Contact support.")).setField("event", "errorHandlerNotInitialized").setField("java-exception", javaException);
  }

  /**
   * Test-then-log wrapper for the last fatal event; the process keeps running after this returns.
   */
  public final void errorHandlerNotInitialized(final Throwable javaException) {
    LogEvent event = errorHandlerNotInitializedEvent();
    if (event.test()) {
      event.log(errorHandlerNotInitializedMessage(javaException));
    }
  }

}
