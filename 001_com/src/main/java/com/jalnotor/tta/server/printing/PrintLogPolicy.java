/*
 * Supplies the printing subsystem's log events under the category "server/printing" through one
 * shared instance, POLICY, since the constructor is private. Each event comes as a trio: an xEvent
 * method fetches a LogEvent at level "info" or "error" from the inherited getLogEvent, an xMessage
 * method builds the LogMessage with an explanation and structured fields, and a plain x method
 * logs that message only when the event's test() passes. Info explanations are anonymous objects
 * whose toString assembles the text, while error explanations hand three finished strings to
 * getErrorExplanation. Events that report a path usually also accept a String, wrap it in a new
 * File and delegate.
 */
package com.jalnotor.tta.server.printing;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.JServerLogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import java.io.File;

import javax.naming.directory.Attributes;

/**
 * Holds no instance fields, only the two static constants, so every method works from its
 * arguments and the inherited LogPolicy helpers alone.
 */
public class PrintLogPolicy extends LogPolicy {
  // top-level constructor definitions
  
  public static final PrintLogPolicy POLICY = new PrintLogPolicy();
  
  /**
   * Private, so code outside this class cannot create another instance and reaches the events
   * through the static POLICY field.
   */
  private PrintLogPolicy () {
    // POLICY is declared before CATEGORY, so this constructor runs during static initialisation
    // before CATEGORY's own declaration is reached. It still passes "server/printing" only because
    // CATEGORY is a compile-time constant that the compiler inlines. If CATEGORY's initialiser
    // became a non-constant expression, the superclass would receive null here.
    super(CATEGORY);
  }
  
  
  // category definition
  
  public static final String CATEGORY = "server/printing";
  
  
  // event and message construction
  
  //
  // "recvQJob" event - info
  //
  public final LogEvent recvQJobEvent () {
    // Asks getLogEvent for the "info" level on every call; nothing in this class caches the
    // returned event.
    return getLogEvent("info");
  }
  /**
   * The parameter is final because the anonymous explanation object below captures it.
   */
  public final LogMessage recvQJobMessage (
      final String print_job_name
  ) {
    // Builds the message in one chain: getMessage supplies the base, setExplanation attaches the
    // text, and each setField adds a structured key. The chain works because each call returns an
    // object that accepts the next call. The explanation text is not assembled here. It is built
    // inside the anonymous object's toString, at whatever later point that object is turned into
    // text.
    return getMessage().setExplanation(
        getExplanation(new Object () {public String toString() {
          // Produces two lines: the recovery sentence, then "Job name: " followed by whatever
          // LogPolicy.toString renders for the captured name.
          return
              "Recovered a print job from the queue directory." + "\n" +
              "Job name: " + LogPolicy.toString(print_job_name);
          }}))
        .setField("event", "recvQJob")
        .setField("print-job-name", print_job_name);
  }
  /**
   * Tests the event before building anything, so when test() is false no message, anonymous
   * explanation or field is created for the job name.
   */
  public final void recvQJob (String print_job_name) {
    final LogEvent recvQJobEvent = recvQJobEvent();
    if (recvQJobEvent.test()) {
      recvQJobEvent.log(recvQJobMessage(print_job_name));
    }
  }
  
  
  //
  // "recvSJob" event - info
  //
  public final LogEvent recvSJobEvent () {
    // Same "info" level as recvQJob; the two recovery events differ only in name and wording.
    return getLogEvent("info");
  }
  public final LogMessage recvSJobMessage (
      final String print_job_name
  ) {
    // Mirrors recvQJobMessage except that the text names the spool directory and the "event" field
    // is "recvSJob". Both write the job name under the same "print-job-name" key, so one job can
    // be followed across events by that key.
    return getMessage().setExplanation(
        getExplanation(new Object () {public String toString() {
            return
                "Recovered a print job from the spool directory." + "\n" +
                "Job name: " + LogPolicy.toString(print_job_name);
          }
        }))
      .setField("event", "recvSJob")
      .setField("print-job-name", print_job_name);
  }
  /**
   * Same test-then-log order as recvQJob; the name is passed through unchanged.
   */
  public final void recvSJob (String print_job_name) {
    final LogEvent recvSJobEvent = recvSJobEvent();
    if (recvSJobEvent.test()) {
      recvSJobEvent.log(recvSJobMessage(print_job_name));
    }
  }
  
  
  // 
  // "gotPackt" event - info
  //
  public final LogEvent gotPacktEvent () {
    return getLogEvent("info");
  }
  public final LogMessage gotPacktMessage (
      final String print_packet
  ) {
    // Records the raw packet text under "print-packet", the key that badPacket and noTermError
    // also use, rather than under a job name.
    return getMessage()
      .setExplanation(
          getExplanation(new Object () {
            public String toString() {
              // Puts the packet between the prefix and a full stop on a single line; unlike the
              // recovery events there is no line break.
              return
                  "Received a print job packet: " +
                  LogPolicy.toString(print_packet) + ".";
            }
          }))
      .setField("event", "gotPackt")
      .setField("print-packet", print_packet);
  }
  /**
   * Logs a received packet only if the info event's test passes; the packet string is otherwise
   * unused here.
   */
  public final void gotPackt (String print_packet) {
    final LogEvent gotPacktEvent = gotPacktEvent();
    if (gotPacktEvent.test()) {
      gotPacktEvent.log(gotPacktMessage(print_packet));
    }
  }
  
  
  //
  // "procPJ" event - info
  //
  public final LogEvent procPJEvent () {
    return getLogEvent("info");
  }
  public final LogMessage procPJMessage (
      final String print_job_name
  ) {
    // Same shape as the recovery messages: lazy single-line text plus the "event" and
    // "print-job-name" fields.
    return getMessage()
      .setExplanation(
          getExplanation(new Object () {
            public String toString() {
              return
                  "Processing a new print job: " +
                  LogPolicy.toString(print_job_name) + ".";
            }
          }))
      .setField("event", "procPJ")
      .setField("print-job-name", print_job_name);
  }
  /**
   * Nothing is returned or thrown on the false branch; a disabled event makes this call a no-op.
   */
  public final void procPJ (String print_job_name) {
    final LogEvent procPJEvent = procPJEvent();
    if (procPJEvent.test()) {
      procPJEvent.log(procPJMessage(print_job_name));
    }
  }
  
  
  //
  // "interOK" event - info
  //
  public final LogEvent interOKEvent () {
    return getLogEvent("info");
  }
  public final LogMessage interOKMessage (
      final String print_job_name
  ) {
    // The text reports that the job header was parsed; the header itself is not passed in, only
    // the job name.
    return getMessage()
      .setExplanation(
          getExplanation(new Object () {
            public String toString() {
              return 
                  "Parsed print job header for " +
                  LogPolicy.toString(print_job_name) + ".";
            }
          }))
      .setField("event", "interOK")
      .setField("print-job-name", print_job_name);
  }
  /**
   * Logs after a successful header parse; the failure side of that step is reported by
   * badHeaderError, badHostName and badNumberError.
   */
  public final void interOK (String print_job_name) {
    final LogEvent interOKEvent = interOKEvent();
    if (interOKEvent.test()) {
      interOKEvent.log(interOKMessage(print_job_name));
    }
  }
  
  
  //
  // "queuedOK" event - info
  //
  public final LogEvent queuedOKEvent () {
    return getLogEvent("info");
  }
  public final LogMessage queuedOKMessage (
      final String print_job_name
  ) {
    // The text ends with a full stop placed after the rendered job name, so the name is not
    // followed by a line break.
    return getMessage()
      .setExplanation(
          getExplanation(new Object () {
            public String toString() {
              return 
                  "Queued print job: " + LogPolicy.toString(print_job_name) +
                  ".";
            }
          }))
      .setField("event", "queuedOK")
      .setField("print-job-name", print_job_name);
  }
  /**
   * Success counterpart of queingError; both key the job under "print-job-name".
   */
  public final void queuedOK (String print_job_name) {
    final LogEvent queuedOKEvent = queuedOKEvent();
    if (queuedOKEvent.test()) {
      queuedOKEvent.log(queuedOKMessage(print_job_name));
    }
  }
  
  
  //
  // "newPrintJob" event - info
  //
  public final LogEvent newPrintJobEvent () {
    return getLogEvent("info");
  }
  public final LogMessage newPrintJobMessage (
      final String print_job_name
      ,final Attributes attributes
  ) {
    // Unlike the other info messages this one attaches a second field, "attributes", which holds
    // the JNDI Attributes object itself rather than a string. The explanation renders that object
    // through LogPolicy.toString only when the wrapper's toString runs.
    return getMessage()
      .setExplanation(getExplanation(new Object() { public String toString() {
          return
              "Placed a new print job." + "\n" +
              "Job name: " + LogPolicy.toString(print_job_name) + " \n" +
              "Attributes: " + LogPolicy.toString(attributes);
        }}))
      .setField("event", "newPrintJob")
      .setField("print-job-name", print_job_name)
      .setField("attributes", attributes);
  }
  /**
   * The caller evaluates both arguments before the call, but they are wrapped into a message only
   * when the test passes.
   */
  public final void newPrintJob (String print_job_name, Attributes attributes) {
    final LogEvent newPrintJobEvent = newPrintJobEvent();
    if (newPrintJobEvent.test()) {
      newPrintJobEvent.log(newPrintJobMessage(print_job_name, attributes));
    }
  }
  
  
  //
  // "delPrintJob" event - info
  //
  public final LogEvent delPrintJobEvent () {
    return getLogEvent("info");
  }
  public final LogMessage delPrintJobMessage (
      final String print_job_name
  ) {
    // Text reports the removal of the named job; purgePrintJob uses a separate event for removal
    // after a timeout.
    return getMessage()
      .setExplanation(
          getExplanation(new Object () {
            public String toString() {
              return 
                  "Removed print job: " + LogPolicy.toString(print_job_name);
            }
          }))
      .setField("event", "delPrintJob")
      .setField("print-job-name", print_job_name);
  }
  /**
   * Logs through delPrintJobEvent; the job name may be any string, including one not present in
   * the namespace, since nothing here checks it.
   */
  public final void delPrintJob (String print_job_name)   {
    final LogEvent delPrintJobEvent = delPrintJobEvent();
    if (delPrintJobEvent.test()) {
      delPrintJobEvent.log(delPrintJobMessage(print_job_name));
    }
  }
  
  
  //
  // "purgePrintJob" event - info
  //
  public final LogEvent purgePrintJobEvent () {
    return getLogEvent("info");
  }
  public final LogMessage purgePrintJobMessage (
      final String print_job_name
  ) {
    // Differs from delPrintJobMessage only in the "Timeout expired" prefix and the event name, so
    // the log separates timed-out removals from other removals.
    return getMessage()
      .setExplanation(
          getExplanation(new Object() {
            public String toString() {
              return 
                  "Timeout expired: removing print job: " +
                  LogPolicy.toString(print_job_name);
            }
          }))
      .setField("event", "purgePrintJob")
      .setField("print-job-name", print_job_name);
  }
  /**
   * Same test-then-log order as delPrintJob.
   */
  public final void purgePrintJob (String print_job_name)   {
    final LogEvent purgePrintJobEvent = purgePrintJobEvent();
    if (purgePrintJobEvent.test()) {
      purgePrintJobEvent.log(purgePrintJobMessage(print_job_name));
    }
  }
  
  
  //
  // "spoolAt" event - info
  //
  public final LogEvent spoolAtEvent () {
    // Fetched at "info"; each of the "…At" events reports an expected location before it is used.
    return getLogEvent("info");
  }
  /**
   * Copies the non-final parameter into the final local file so the anonymous class can capture
   * it. The "file" key is the one the other path-reporting events also use.
   */
  public final LogMessage spoolAtMessage (File spool) {
    final File file = spool;
    return getMessage()
      .setExplanation(
          getExplanation(new Object() { public String toString() {
            return 
                "Expecting to find print spool at: " +
                LogPolicy.toString(file);
          }}))
      .setField("event", "spoolAt")
      .setField("file", file);
  }
  /**
   * Logs the expected spool path if the info event is enabled.
   */
  public final void spoolAt (File spool) {
    final LogEvent spoolAtEvent = spoolAtEvent();
    if (spoolAtEvent.test()) {
      spoolAtEvent.log(spoolAtMessage(spool));
    }
  }
  /**
   * Converts the path with new File, which throws NullPointerException for a null string, so a
   * null path fails here instead of being logged.
   */
  public final LogMessage spoolAtMessage (String spool) {
    return spoolAtMessage(new File(spool));
  }
  /**
   * The File is constructed before spoolAt(File) tests the event, so the conversion, and its
   * NullPointerException on null, happens even when nothing will be logged.
   */
  public final void spoolAt (String spool) {
    spoolAt(new File(spool));
  }
  
  
  //
  // "fifoAt" event - info
  //
  public final LogEvent fifoAtEvent () {
    // Same "info" level as spoolAt.
    return getLogEvent("info");
  }
  /**
   * The parameter is declared final, so unlike spoolAtMessage no local copy is needed before the
   * anonymous class captures it.
   */
  public final LogMessage fifoAtMessage (final File fifo) {
    return getMessage().setExplanation(
        getExplanation(new Object() { public String toString() {
            return "Expecting to find FIFO at: " + LogPolicy.toString(fifo);
          }}))
        .setField("event", "fifoAt")
        .setField("file", fifo);
  }
  /**
   * Logs the expected FIFO path when the event's test passes.
   */
  public final void fifoAt (File fifo) {
    final LogEvent fifoAtEvent = fifoAtEvent();
    if (fifoAtEvent.test()) {
      fifoAtEvent.log(fifoAtMessage(fifo));
    }
  }
  /**
   * Delegates to the File form; a relative string stays relative in the File, it is not resolved
   * here.
   */
  public final LogMessage fifoAtMessage (String fifo) {
    return fifoAtMessage(new File(fifo));
  }
  /**
   * Wraps the string in a File before delegating, even if the event turns out to be disabled.
   */
  public final void fifoAt (String fifo) {
    fifoAt(new File(fifo));
  }
  
  
  // 
  // "queueAt" event - info
  //
  public final LogEvent queueAtEvent () {
    // Fetched at "info" like the other location events.
    return getLogEvent("info");
  }  
  /**
   * Uses the same local final copy as spoolAtMessage, for the same capture reason.
   */
  public final LogMessage queueAtMessage (File queue) {
    final File file = queue;
    return getMessage()
      .setExplanation(
          getExplanation(new Object() {public String toString() {
            return "Expecting to find queue at: " + LogPolicy.toString(file);
          }}))
      .setField("event", "queueAt")
      .setField("file", file);
  }
  /**
   * Logs the expected queue path under the "file" key.
   */
  public final void queueAt (File queue) {
    final LogEvent queueAtEvent = queueAtEvent();
    if (queueAtEvent.test()) {
      queueAtEvent.log(queueAtMessage(queue));
    }
  }
  /**
   * String convenience form; new File rejects null with NullPointerException.
   */
  public final LogMessage queueAtMessage (String queue) {
    return queueAtMessage(new File(queue));
  }

  /**
   * Always allocates a File, then lets queueAt(File) decide whether to log.
   */
  public final void queueAt (String queue) {
    queueAt(new File(queue));
  }

  
  // 
  // "binAt" event - info
  //
  public final LogEvent binAtEvent () {
    // Fetched at "info".
    return getLogEvent("info");
  }
  /**
   * Reports where the ttaprintfifo binary is expected; the text is built only when the wrapper's
   * toString runs.
   */
  public final LogMessage binAtMessage (final File bin) {
    return getMessage().setExplanation(
        getExplanation(new Object () {public String toString() {
            return "Expecting to find ttaprintfifo binary at: " +
                  LogPolicy.toString(bin);
          }}))
        .setField("event", "binAt")
        .setField("file", bin);
  }
  /**
   * Logs the binary path under "file", the same key as the directory events.
   */
  public final void binAt (File bin) {
    final LogEvent binAtEvent = binAtEvent();
    if (binAtEvent.test()) {
      binAtEvent.log(binAtMessage(bin));
    }
  }
  /**
   * Delegates after wrapping the path.
   */
  public final LogMessage binAtMessage (String bin) {
    return binAtMessage(new File(bin));
  }
  /**
   * String form of binAt; conversion precedes the test.
   */
  public final void binAt (String bin) {
    binAt(new File(bin));
  }
  
  
  // 
  // "pidDirAt" event - info
  //
  public final LogEvent pidDirAtEvent () {
    // Fetched at "info".
    return getLogEvent("info");
  }
  /**
   * Reports the expected pid directory; nativeNotDir and noPidDirError report the failure cases
   * for that same location.
   */
  public final LogMessage pidDirAtMessage (final File pidDir) {
    return getMessage().setExplanation(
        getExplanation(new Object () {public String toString() {
            return "Expecting to find pid directory at: " +
                  LogPolicy.toString(pidDir);
          }}))
        .setField("event", "pidDirAt")
        .setField("file", pidDir);
  }
  /**
   * Logs the pid directory path when enabled.
   */
  public final void pidDirAt (File pidDir) {
    final LogEvent pidDirAtEvent = pidDirAtEvent();
    if (pidDirAtEvent.test()) {
      pidDirAtEvent.log(pidDirAtMessage(pidDir));
    }
  }
  /**
   * Wraps the string path and delegates.
   */
  public final LogMessage pidDirAtMessage (String pidDir) {
    return pidDirAtMessage(new File(pidDir));
  }
  /**
   * Conversion to File happens before the enabled check in pidDirAt(File).
   */
  public final void pidDirAt (String pidDir) {
    pidDirAt(new File(pidDir));
  }
  
  
  // 
  // "logDirAt" event - info
  //
  public final LogEvent logDirAtEvent () {
    // Fetched at "info".
    return getLogEvent("info");
  }

    /**
     * Reports the expected log directory; noLogDirError covers the failure case for the same
     * location.
     */
    public final LogMessage logDirAtMessage (final File logDir) {
    return getMessage().setExplanation(
        getExplanation(new Object () {public String toString() {
            return "Expecting to find log directory at: " +
                  LogPolicy.toString(logDir);
          }}))
        .setField("event", "logDirAt")
        .setField("file", logDir);
  }

  /**
   * Logs the log directory path under "file".
   */
  public final void logDirAt (File logDir) {
    final LogEvent logDirAtEvent = logDirAtEvent();
    if (logDirAtEvent.test()) {
      logDirAtEvent.log(logDirAtMessage(logDir));
    }
  }

  /**
   * Wraps the string path and delegates.
   */
  public final LogMessage logDirAtMessage (String logDir) {
    return logDirAtMessage(new File(logDir));
  }

  /**
   * String form; the File is created before the test.
   */
  public final void logDirAt (String logDir) {
    logDirAt(new File(logDir));
  }

  
  //
  // "nativeAt" event - info
  //
  public final LogEvent nativeAtEvent () {
    // Fetched at "info".
    return getLogEvent("info");
  }
  /**
   * The parameter is spelled nativ, and the String overloads use native_, because native is a Java
   * reserved word and cannot name a variable.
   */
  public final LogMessage nativeAtMessage (final File nativ) {
    return getMessage().setExplanation(
        getExplanation(new Object () { public String toString() {
            return 
                "Expecting to find ttaprintfifo native at: " + 
                LogPolicy.toString(nativ);
          }}))
        .setField("event", "nativeAt")
        .setField("file", nativ);
  }
  /**
   * Logs where the native is expected, under the "file" key.
   */
  public final void nativeAt (File nativ) {
    final LogEvent nativeAtEvent = nativeAtEvent();
    if (nativeAtEvent.test()) {
      nativeAtEvent.log(nativeAtMessage(nativ));
    }
  }
  /**
   * Wraps native_ in a File and delegates.
   */
  public final LogMessage nativeAtMessage (String native_) {
    return nativeAtMessage(new File(native_));
  }
  /**
   * Conversion precedes the test, as in the other String overloads.
   */
  public final void nativeAt (String native_) {
    nativeAt(new File(native_));
  }

  
  //
  // "nativeOK" event - info
  //
  public final LogEvent nativeOKEvent () {
    // Fetched at "info"; the success counterpart of nativeBad.
    return getLogEvent("info");
  }
  /**
   * Places the rendered path in parentheses after the fixed sentence, so the text reads "Launched
   * native. (" + rendered path + ")".
   */
  public final LogMessage nativeOKMessage (final File nativ) {
    return getMessage().setExplanation(
        getExplanation(new Object () {
          public String toString() {
            return "Launched native. (" + LogPolicy.toString(nativ) + ")";
          }}))
        .setField("event", "nativeOK")
        .setField("file", nativ);
  }
  /**
   * Logs a successful launch together with the path used.
   */
  public final void nativeOK (File nativ) {
    final LogEvent nativeOKEvent = nativeOKEvent();
    if (nativeOKEvent.test()) {
      nativeOKEvent.log(nativeOKMessage(nativ));
    }
  }
  /**
   * Wraps the string and delegates.
   */
  public final LogMessage nativeOKMessage (String native_) {
    return nativeOKMessage(new File(native_));
  }
  /**
   * String form of nativeOK.
   */
  public final void nativeOK (String native_) {
    nativeOK(new File(native_));
  }

  
  // "nativeGoneOK" event - info
  
  public final LogEvent nativeGoneOKEvent () {
    // Fetched at "info".
    return getLogEvent("info");
  }
  /**
   * Takes no arguments, so "event" is its only field and the wrapper's toString returns a fixed
   * sentence.
   */
  public final LogMessage nativeGoneOKMessage () {
    return getMessage().setExplanation(
        getExplanation(new Object () {public String toString() {
          return
              "Destroyed native process, and stopped native error handler.";
          }}))
        .setField("event", "nativeGoneOK");
  }
  /**
   * With no arguments to prepare, the test only decides whether the fixed message is built.
   */
  public final void nativeGoneOK () {
    final LogEvent nativeGoneOKEvent = nativeGoneOKEvent();
    if (nativeGoneOKEvent.test()) {
      nativeGoneOKEvent.log(nativeGoneOKMessage());
    }
  }

  
  // "unbindOK" event - info
  
  public final LogEvent unbindOKEvent () {
    // Fetched at "info"; the success counterpart of unbindError.
    return getLogEvent("info");
  }
  /**
   * Records the job name removed from the namespace under "print-job-name".
   */
  public final LogMessage unbindOKMessage (
      final String print_job_name
  ) {
    return getMessage()
      .setExplanation(
          getExplanation(new Object() {
            public String toString() {
              return 
                  "Removed " + LogPolicy.toString(print_job_name) + 
                  " from the namespace."; 
            } 
          }))
      .setField("event", "unbindOK")
      .setField("print-job-name", print_job_name);
  }
  /**
   * Logs the removal only when the event's test passes.
   */
  public final void unbindOK (String print_job_name) {
    final LogEvent unbindOKEvent = unbindOKEvent();
    if (unbindOKEvent.test()) {
      unbindOKEvent.log(unbindOKMessage(print_job_name));
    }
  }

  
  // "handleError" event - error
  
  public final LogEvent handleErrorEvent () {
    // From here on the events request the "error" level, and their messages start from
    // getErrorMessage instead of getMessage.
    return getLogEvent("error");
  }
  /**
   * The Throwable parameter is final along with the name, although no anonymous class captures
   * them here.
   */
  public final LogMessage handleErrorMessage (
      final String print_job_name, final Throwable e) {
    // Error explanations are built eagerly: the three arguments to getErrorExplanation are
    // concatenated here and read, in order, as the failure, its effect on printing, and the
    // remedy. The Throwable is also stored under "java-exception", so the record carries the
    // exception object as well as its rendered text.
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Unable to process print job "  +
              LogPolicy.toString(print_job_name) + ".\n" +
              "Exception was: " + LogPolicy.toString(e),
              "The job will not print.",
              "The user should resubmit the print job."))
        .setField("event", "handleError") 
        .setField("print-job-name", print_job_name)
        .setField("java-exception", e);
  }
  /**
   * Only logs; the exception is not rethrown. Because the test comes first, the string
   * concatenation in handleErrorMessage is skipped entirely when the event is disabled.
   */
  public final void handleError (
      String print_job_name, Throwable e) {
    final LogEvent handleErrorEvent = handleErrorEvent();
    if (handleErrorEvent.test()) {
      handleErrorEvent.log(handleErrorMessage(print_job_name, e));
    }
  }
  
  
  //
  // "recoveryError" event - error
  //
  public final LogEvent recoveryErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  public final LogMessage recoveryErrorMessage (
      final String print_job_name, final Throwable e) {
    // Same three-part layout as handleErrorMessage; only the first part changes, naming recovery
    // from the queue, and the same resubmit remedy is given.
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(
              "Unable to recover print job "  +
              LogPolicy.toString(print_job_name) + " from " + 
              "the queue." + "\n" +
              "Exception was: " + LogPolicy.toString(e),
              "The job will not print.",
              "The user should resubmit the print job."))
        .setField("event", "recoveryError")
        .setField("print-job-name", print_job_name)
        .setField("java-exception", e);
  }
  /**
   * Counterpart of recvQJob for a job that could not be recovered.
   */
  public final void recoveryError (
      String print_job_name, Throwable e) {
    final LogEvent recoveryErrorEvent = recoveryErrorEvent();
    if (recoveryErrorEvent.test()) {
      recoveryErrorEvent.log(recoveryErrorMessage(print_job_name, e));
    }
  }
  
  
  //
  // "badHeaderError" event - error
  //
  public final LogEvent badHeaderErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  public final LogMessage badHeaderErrorMessage (
      final String print_job_name, final Throwable e) {
    // The first part spans three lines: the job name, a possible-corruption note and the
    // exception; the effect and remedy match handleErrorMessage.
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Unable to parse the print job header for "  +
              LogPolicy.toString(print_job_name) + "." + "\n" +
              "The file may be corrupted." + "\n" +
              "Exception was: " + LogPolicy.toString(e),
              "The job will not print.",
              "The user should resubmit the print job."))
        .setField("event", "badHeaderError") 
        .setField("print-job-name", print_job_name)
        .setField("java-exception", e);
  }
  /**
   * Failure counterpart of interOK, taking the exception raised while parsing the header.
   */
  public final void badHeaderError (
      String print_job_name, Throwable e) {
    final LogEvent badHeaderErrorEvent = badHeaderErrorEvent();
    if (badHeaderErrorEvent.test()) {
      badHeaderErrorEvent.log(badHeaderErrorMessage(print_job_name, e));
    }
  }

  
  //
  // "badHostName" event - error
  //
  public final LogEvent badHostNameEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  public final LogMessage badHostNameMessage (
      final String print_job_name, final String host, final Throwable e) {
    // The host is taken from the argument: the message's "localhost" field names this server, not
    // the name found in the print job header.
    final JServerLogMessage errorMessage = getErrorMessage();
    // The local's static type is JServerLogMessage, which shows what getErrorMessage returns; the
    // chain then hands it back as a LogMessage. The extra "host" field keeps the rejected name
    // apart from the job name, so both can be searched separately.
    return errorMessage
        .setExplanation(
          getErrorExplanation(  
              "Invalid name " + 
              LogPolicy.toString(host) + 
              " in the print job header for "  +
              LogPolicy.toString(print_job_name) + "." + "\n" +
              "Exception was: " + LogPolicy.toString(e),
              "The job will not print.",
              "The user should resubmit the print job."))
        .setField("event", "badHostName") 
        .setField("print-job-name", print_job_name)
        .setField("host", host)
        .setField("java-exception", e);
  }
  /**
   * Takes the job, the rejected host name and the exception, in that order, and passes all three
   * through unchanged.
   */
  public final void badHostName (
      String print_job_name, String host, Throwable e) {
    final LogEvent badHostNameEvent = badHostNameEvent();
    if (badHostNameEvent.test()) {
      badHostNameEvent.log(
          badHostNameMessage(print_job_name, host, e));
    }
  }

  
  //
  // "badNumberError" event - error
  //
  public final LogEvent badNumberErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  public final LogMessage badNumberErrorMessage (
      final String print_job_name, final Throwable e) {
    // The effect text says a single copy prints, so this failure is reported as non-fatal to the
    // job, unlike the header and host errors, whose effect is that the job will not print.
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't parse the number of copies for "  +
              LogPolicy.toString(print_job_name) + "." + "\n" +
              "Exception was: " + LogPolicy.toString(e),
              "Only one copy of this job will print.",
              "If more copies are required, the user should resubmit " +
              "the print job."))
        .setField("event", "badNumberError") 
        .setField("print-job-name", print_job_name)
        .setField("java-exception", e);
  }
  /**
   * Logs a failed copy-count parse; nothing in this method changes the copy count.
   */
  public final void badNumberError (
      String print_job_name, Throwable e) {
    final LogEvent badNumberErrorEvent = badNumberErrorEvent();
    if (badNumberErrorEvent.test()) {
      badNumberErrorEvent.log(
          badNumberErrorMessage(print_job_name, e));
    }
  }

  
  //
  // "badUserMap" event - error
  //
  public final LogEvent badUserMapEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Reports a name with no mapping; the second argument goes into the text, which says the owning
   * user cannot be identified, and into the "tfn-name" field.
   */
  public final LogMessage badUserMapMessage (
      final String print_job_name, final String tfn_name) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "No name mapping is present for "  +
              LogPolicy.toString(tfn_name) + ".\n" +
              "Unable to identify which Secure Global Desktop " +
              "user owns " +
              LogPolicy.toString(print_job_name) + ".",
              "The job will not print.",
              "The user should resubmit the print job."))
        .setField("event", "badUserMap") 
        .setField("print-job-name", print_job_name)
        .setField("tfn-name", tfn_name);
  }
  /**
   * Takes the job name first and the mapped name second; both are strings, so swapping them would
   * still compile.
   */
  public final void badUserMap (
      String print_job_name, String tfn_name) {
    final LogEvent badUserMapEvent = badUserMapEvent();
    if (badUserMapEvent.test()) {
      badUserMapEvent.log(
          badUserMapMessage(print_job_name, tfn_name));
    }
  }

  
  //
  // "badServerMap" event - error
  //
  public final LogEvent badServerMapEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Shares its first two parts word for word with badUserMapMessage. Only the remedy, which asks
   * for tfn_name to be reachable, and the event name differ, so the "event" field is what tells
   * the two apart.
   */
  public final LogMessage badServerMapMessage (
      final String print_job_name, final String tfn_name) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "No name mapping is present for "  +
              LogPolicy.toString(tfn_name) + ".\n" +
              "Unable to identify which Secure Global Desktop " +
              "user owns " +
              LogPolicy.toString(print_job_name) + ".",
              "The job will not print.",
              "Make sure " + LogPolicy.toString(tfn_name) +
              " is reachable."))
        .setField("event", "badServerMap") 
        .setField("print-job-name", print_job_name)
        .setField("tfn-name", tfn_name);
  }
  /**
   * Same argument order as badUserMap, with the same risk that swapped strings still compile.
   */
  public final void badServerMap (
      String print_job_name, String tfn_name) {
    final LogEvent badServerMapEvent = badServerMapEvent();
    if (badServerMapEvent.test()) {
      badServerMapEvent.log(
          badServerMapMessage(print_job_name, tfn_name));
    }
  }

  
  //
  // "badMapError" event - error
  //
  public final LogEvent badMapErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Keyed by "user", the application server username, and has no job-name argument, so the record
   * names the account rather than the job.
   */
  public final LogMessage badMapErrorMessage (
      final String user, final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't map the application server username " +
              LogPolicy.toString(user) + " to a" + "\n" +
              "Secure Global Desktop username." + "\n" +
              "Exception was: " + LogPolicy.toString(e),
              "The job will not print.",
              "Make sure that " + LogPolicy.toString(user) +
              " is running an application, and ask them to resubmit\n" +
              "the print job."))
        .setField("event", "badMapError") 
        .setField("user", user)
        .setField("java-exception", e);
  }
  /**
   * Logs a failed username mapping together with its exception.
   */
  public final void badMapError (String user, Throwable e) {
    final LogEvent badMapErrorEvent = badMapErrorEvent();
    if (badMapErrorEvent.test()) {
      badMapErrorEvent.log(badMapErrorMessage(user, e));
    }
  }

  
  // "ambigMapError" event - error
  
  public final LogEvent ambigMapErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Takes only the username, since an ambiguous mapping carries no exception. The remedy differs
   * by platform and names the installer script to run on UNIX.
   */
  public final LogMessage ambigMapErrorMessage (
      final String user) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "The application server username " +
              LogPolicy.toString(user) + " maps to " +
              "more than one" + "\n" +
              "Secure Global Desktop username." + "\n" +
              "Unable to identify which Secure Global Desktop user " +
              "owns the print job.",
              "The job will not print.",
              "On UNIX application servers, run " +
              "prtinstall.en.sh." + "\n" +
              "On Windows application servers, ensure that users " +
              "never share" + "\n" +
              "application server usernames."))
        .setField("event", "ambigMapError") 
        .setField("user", user);
  }
  /**
   * Logs the ambiguous mapping when the error event is enabled.
   */
  public final void ambigMapError (String user) {
    final LogEvent ambigMapErrorEvent = ambigMapErrorEvent();
    if (ambigMapErrorEvent.test()) {
      ambigMapErrorEvent.log(ambigMapErrorMessage(user));
    }
  }

  
  //
  // "closePJError" event - error
  //
  public final LogEvent closePJErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Its effect text is weaker than the other job errors ("may not print"), because the job data
   * may already be complete when the close fails.
   */
  public final LogMessage closePJErrorMessage (
      final String print_job_name, final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't close print job file "  +
              LogPolicy.toString(print_job_name) + "." + "\n" +
              "Exception was: " + LogPolicy.toString(e),
              "The job may not print.",
              "The user should resubmit the print job."))
        .setField("event", "closePJError") 
        .setField("print-job-name", print_job_name)
        .setField("java-exception", e);
  }
  /**
   * Logs the failed close with the job name and exception.
   */
  public final void closePJError (
      String print_job_name, Throwable e) {
    final LogEvent closePJErrorEvent = closePJErrorEvent();
    if (closePJErrorEvent.test()) {
      closePJErrorEvent.log(
          closePJErrorMessage(print_job_name, e));
    }
  }

  
  //
  // "noConfigError" event - error
  //
  public final LogEvent noConfigErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Server-wide rather than per job: only the exception is recorded, with no job or file field.
   */
  public final LogMessage noConfigErrorMessage (
      final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't discover the configuration for this server." +
              "\n" +
              "Exception was: " + LogPolicy.toString(e),
              "The server will be unable to retrieve important information.",
              "Check your configuration files and restart the server."))
        .setField("event", "noConfigError") 
        .setField("java-exception", e);
  }
  /**
   * Logs a missing server configuration.
   */
  public final void noConfigError (Throwable e) {
    final LogEvent noConfigErrorEvent = noConfigErrorEvent();
    if (noConfigErrorEvent.test()) {
      noConfigErrorEvent.log(noConfigErrorMessage(e));
    }
  }

  
  //
  // "noSpoolLocError" event - error
  //
  public final LogEvent noSpoolLocErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * attribute_name is the configuration key that was looked up. It appears in the text and in the
   * "attribute-name" field, so the missing key can be found without parsing the message.
   */
  public final LogMessage noSpoolLocErrorMessage (
      final String attribute_name) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't discover the spool location using: " +
              LogPolicy.toString(attribute_name) + ".\n" + 
              "(Should be in ppe.properties.)",
              "Subsequent print jobs may not process properly.",
              "Check your printing configuration and restart the " +
              "server."))
        .setField("event", "noSpoolLocError") 
        .setField("attribute-name", attribute_name);
  }
  /**
   * Logs a spool-location lookup failure keyed by the attribute name.
   */
  public final void noSpoolLocError (
      String attribute_name) {
    final LogEvent noSpoolLocErrorEvent = noSpoolLocErrorEvent();
    if (noSpoolLocErrorEvent.test()) {
      noSpoolLocErrorEvent.log(
          noSpoolLocErrorMessage(attribute_name));
    }
  }
  
  
  //
  // "noQueueLocError" event - error
  //
  public final LogEvent noQueueLocErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Same layout as noSpoolLocErrorMessage, with the queue named instead of the spool.
   */
  public final LogMessage noQueueLocErrorMessage (
      final String attribute_name) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't discover the queue location using: "  +
              LogPolicy.toString(attribute_name) + ".\n" + 
              "(Should be in ppe.properties)",
              "Subsequent print jobs may not process properly.",
              "Check your printing configuration and restart the " +
              "server."))
        .setField("event", "noQueueLocError") 
        .setField("attribute-name", attribute_name);
  }
  /**
   * Logs a queue-location lookup failure.
   */
  public final void noQueueLocError (
      String attribute_name) {
    final LogEvent noQueueLocErrorEvent = noQueueLocErrorEvent();
    if (noQueueLocErrorEvent.test()) {
      noQueueLocErrorEvent.log(
          noQueueLocErrorMessage(attribute_name));
    }
  }

  
  //
  // "noFifoLocError" event - error
  //
  public final LogEvent noFifoLocErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Same layout as the other location-lookup errors, but the properties-file note follows a line
   * break rather than a full stop.
   */
  public final LogMessage noFifoLocErrorMessage (
      final String attribute_name) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't discover the FIFO location using " +
              LogPolicy.toString(attribute_name) + "\n" + 
              "(should be in ppe.properties).",
              "Subsequent print jobs may not process properly.",
              "Check your printing configuration and restart the " +
              "server."))
        .setField("event", "noFifoLocError") 
        .setField("attribute-name", attribute_name);
  }
  /**
   * Logs a FIFO-location lookup failure.
   */
  public final void noFifoLocError (
      String attribute_name) {
    final LogEvent noFifoLocErrorEvent = noFifoLocErrorEvent();
    if (noFifoLocErrorEvent.test()) {
      noFifoLocErrorEvent.log(
          noFifoLocErrorMessage(attribute_name));
    }
  }
  
  //
  // "noPidDirLocError" event - error
  //
  public final LogEvent noPidDirLocErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Unlike the spool, queue and FIFO lookup errors, this text names no properties file, and its
   * effect says print jobs will not process properly rather than that subsequent ones may not.
   */
  public final LogMessage noPidDirLocErrorMessage (
      final String attribute_name) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't discover the pid directory location using "  +
              LogPolicy.toString(attribute_name) + ".",
              "Print jobs will not process properly.",
              "Check your printing configuration and restart the " +
              "server."))
        .setField("event", "noPidDirLocError") 
        .setField("attribute-name", attribute_name);
  }
  /**
   * Logs a pid-directory lookup failure.
   */
  public final void noPidDirLocError (
      String attribute_name) {
    final LogEvent noPidDirLocErrorEvent = noPidDirLocErrorEvent();
    if (noPidDirLocErrorEvent.test()) {
      noPidDirLocErrorEvent.log(
          noPidDirLocErrorMessage(attribute_name));
    }
  }
  
  //
  // "noLogDirLocError" event - error
  //
  public final LogEvent noLogDirLocErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Same wording as noPidDirLocErrorMessage, with the log directory named instead.
   */
  public final LogMessage noLogDirLocErrorMessage (
      final String attribute_name) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't discover the log directory location using "  +
              LogPolicy.toString(attribute_name) + ".",
              "Print jobs will not process properly.",
              "Check your printing configuration and restart the " +
              "server."))
        .setField("event", "noLogDirLocError") 
        .setField("attribute-name", attribute_name);
  }
  /**
   * Logs a log-directory lookup failure.
   */
  public final void noLogDirLocError (
      String attribute_name) {
    final LogEvent noLogDirLocErrorEvent = noLogDirLocErrorEvent();
    if (noLogDirLocErrorEvent.test()) {
      noLogDirLocErrorEvent.log(
          noLogDirLocErrorMessage(attribute_name));
    }
  }
  
  
  //
  // "noSpoolError" event - error
  //
  public final LogEvent noSpoolErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Takes the exception before the file, whereas noWriteError and noOpenError take the file first;
   * the types differ, so a swapped call fails to compile.
   */
  public final LogMessage noSpoolErrorMessage (
      final Throwable e, final File file) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't find the spool directory." + "\n" +
              "Expected location: " + LogPolicy.toString(file) + "." + "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "Print jobs will not process properly.",
              "Check that the FIFO, spool and queue directories exist, " + "and\n" +
              "restart the server."))
        .setField("event", "noSpoolError") 
        .setField("java-exception", e)
        .setField("file", file);
  }
  /**
   * Logs a missing spool directory with the exception and the expected location.
   */
  public final void noSpoolError (Throwable e, File file) {
    final LogEvent noSpoolErrorEvent = noSpoolErrorEvent();
    if (noSpoolErrorEvent.test()) {
      noSpoolErrorEvent.log(noSpoolErrorMessage(e, file));
    }
  }
  /**
   * Wraps the string path and keeps the exception-first order.
   */
  public final LogMessage noSpoolErrorMessage (Throwable e, String file) {
    return noSpoolErrorMessage(e, new File(file));
  }
  /**
   * String form; the File is created before the test.
   */
  public final void noSpoolError (Throwable e, String file) {
    noSpoolError(e, new File(file));
  }

  
  // "noQueueError" event - error
  
  public final LogEvent noQueueErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Same remedy text as noSpoolErrorMessage and noFifoErrorMessage, which all point at the FIFO,
   * spool and queue together.
   */
  public final LogMessage noQueueErrorMessage (
      final Throwable e, final File file) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't find the queue directory." + 
              "\n" + 
              "Expected location: " + LogPolicy.toString(file) + "." + "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "Print jobs will not process properly.",
              "Check that the FIFO, spool and queue directories exist, " + 
              "and\n" +
              "restart the server."))
        .setField("event", "noQueueError") 
        .setField("java-exception", e)
        .setField("file", file);
  }
  /**
   * Logs a missing queue directory.
   */
  public final void noQueueError (Throwable e, File file) {
    final LogEvent noQueueErrorEvent = noQueueErrorEvent();
    if (noQueueErrorEvent.test()) {
      noQueueErrorEvent.log(noQueueErrorMessage(e, file));
    }
  }
  /**
   * Wraps the path and delegates.
   */
  public final LogMessage noQueueErrorMessage (Throwable e, String file) {
    return noQueueErrorMessage(e, new File(file));
  }
  /**
   * String form of noQueueError.
   */
  public final void noQueueError (Throwable e, String file) {
    noQueueError(e, new File(file));
  }

  
  //
  // "noFifoError" event - error
  //
  public final LogEvent noFifoErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Describes a missing FIFO file rather than a directory, but still stores its path under "file".
   */
  public final LogMessage noFifoErrorMessage (
      final Throwable e, final File file) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't find the FIFO file." + "\n" +
              "Expected location: " + LogPolicy.toString(file) + "." + "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "Print jobs will not process properly.",
              "Check that the FIFO, spool and queue directories exist, " + 
              "and\n" +
              "restart the server."))
        .setField("event", "noFifoError") 
        .setField("java-exception", e)
        .setField("file", file);
  }
  /**
   * Logs a missing FIFO.
   */
  public final void noFifoError (Throwable e, File file) {
    final LogEvent noFifoErrorEvent = noFifoErrorEvent();
    if (noFifoErrorEvent.test()) {
      noFifoErrorEvent.log(noFifoErrorMessage(e, file));
    }
  }
  /**
   * Wraps the path and delegates.
   */
  public final LogMessage noFifoErrorMessage (Throwable e, String file) {
    return noFifoErrorMessage(e, new File(file));
  }
  /**
   * String form of noFifoError.
   */
  public final void noFifoError (Throwable e, String file) {
    noFifoError(e, new File(file));
  }
  
  
  //
  // "fifoTimeoutError" event - error
  //
  public final LogEvent fifoTimeoutErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Has no exception argument. The number of attempts in the text is fixed wording and is not
   * taken from any value passed in, so a change to a retry count elsewhere would not show up here.
   */
  public final LogMessage fifoTimeoutErrorMessage (final File file) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't write INIT packet to FIFO after three attempts." +
              "\n" +
              "Expected FIFO location: " + LogPolicy.toString(file) + ".",
              "Print jobs will not be processed.",
              "Check the specified location to see if the file is " +
              "damaged." + "\n" +
              "Restart the server."))
        .setField("event", "fifoTimeoutError") 
        .setField("file", file);
  }
  /**
   * Logs the FIFO path after repeated write failures.
   */
  public final void fifoTimeoutError (File file) {
    final LogEvent fifoTimeoutErrorEvent = fifoTimeoutErrorEvent();
    if (fifoTimeoutErrorEvent.test()) {
      fifoTimeoutErrorEvent.log(fifoTimeoutErrorMessage(file));
    }
  }
  /**
   * Wraps the path and delegates.
   */
  public final LogMessage fifoTimeoutErrorMessage (String file) {
    return fifoTimeoutErrorMessage(new File(file));
  }
  /**
   * String form; conversion precedes the test.
   */
  public final void fifoTimeoutError (String file) {
    fifoTimeoutError(new File(file));
  }
  
  //
  // "noPidDirError" event - error
  //
  public final LogEvent noPidDirErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Failure counterpart of pidDirAt; the same path is stored under "file".
   */
  public final LogMessage noPidDirErrorMessage (
      final File file) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Could not find the pid directory for the ttaprintfifo native." +
              "\n" +
              "Expected location: " + LogPolicy.toString(file) + ".",
              "Print jobs will not be processed.",
              "Make sure that this directory exists. Restart the server."))
        .setField("event", "noPidDirError") 
        .setField("file", file);
  }
  
  /**
   * Logs a missing pid directory.
   */
  public final void noPidDirError (File file) {
    final LogEvent noPidDirErrorEvent = noPidDirErrorEvent();
    if (noPidDirErrorEvent.test()) {
      noPidDirErrorEvent.log(noPidDirErrorMessage(file));
    }
  }
  
  /**
   * Wraps the path and delegates.
   */
  public final LogMessage noPidDirErrorMessage (String file) {
    return noPidDirErrorMessage(new File(file));
  }
  
  /**
   * String form of noPidDirError.
   */
  public final void noPidDirError (String file) {
    noPidDirError(new File(file));
  }
  
  
  //
  // "noLogDirError" event - error
  //
  public final LogEvent noLogDirErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Failure counterpart of logDirAt, with wording parallel to noPidDirErrorMessage.
   */
  public final LogMessage noLogDirErrorMessage (
      final File file) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Could not find the log directory for the ttaprintfifo native." +
              "\n" +
              "Expected location: " + LogPolicy.toString(file) + ".",
              "Print jobs will not be processed.",
              "Make sure that this directory exists. Restart the server."))
        .setField("event", "noLogDirError") 
        .setField("file", file);
  }
  
  /**
   * Logs a missing log directory.
   */
  public final void noLogDirError (File file) {
    final LogEvent noLogDirErrorEvent = noLogDirErrorEvent();
    if (noLogDirErrorEvent.test()) {
      noLogDirErrorEvent.log(noLogDirErrorMessage(file));
    }
  }
  
  /**
   * Wraps the path and delegates.
   */
  public final LogMessage noLogDirErrorMessage (String file) {
    return noLogDirErrorMessage(new File(file));
  }
  
  /**
   * String form of noLogDirError.
   */
  public final void noLogDirError (String file) {
    noLogDirError(new File(file));
  }
  
  
  //
  // "noNativeError" event - error
  //
  public final LogEvent noNativeErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Takes a configuration key, not a File, so it has no String-to-File overload; the text points
   * at a different properties file from the location lookups.
   */
  public final LogMessage noNativeErrorMessage (
      final String attribute_name) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't discover the ttaprintfifo native's location " + "\n" +
              "using " + LogPolicy.toString(attribute_name) + 
              " (should be in server.properties).",
              "Print jobs will not be processed.",
              "Check your printing configuration and restart the " +
              "server."))
        .setField("event", "noNativeError") 
        .setField("attribute-name", attribute_name);
  }
  /**
   * Logs a native-location lookup failure keyed by attribute name.
   */
  public final void noNativeError (String attribute_name) {
    final LogEvent noNativeErrorEvent = noNativeErrorEvent();
    if (noNativeErrorEvent.test()) {
      noNativeErrorEvent.log(noNativeErrorMessage(attribute_name));
    }
  }
  
  
  // "noPPEConfig" event - error
  
  public final LogEvent noPPEConfigEvent () {
    // Fetched at "error".
    return getLogEvent("error");  
  }
  /**
   * No arguments: the whole record is the fixed explanation and the "event" field.
   */
  public final LogMessage noPPEConfigMessage () {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't discover the Print Protocol Engine configuration.",
              "Print jobs will not process properly.",
              "Check your printing configuration and restart the " +
              "server."))
        .setField("event", "noPPEConfig"); 
  }
  /**
   * Logs a missing PPE configuration.
   */
  public final void noPPEConfig () {
    final LogEvent noPPEConfigEvent = noPPEConfigEvent();
    if (noPPEConfigEvent.test()) {
      noPPEConfigEvent.log(noPPEConfigMessage());
    }
  }

  
  // "searchPPEError" event - error
  
  public final LogEvent searchPPEErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Exception counterpart of noPPEConfig: same effect and remedy, with the exception added to the
   * text and to "java-exception".
   */
  public final LogMessage searchPPEErrorMessage (final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation("Error searching the Print Protocol Engine " +
          		"configuration." + "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",  
              "Print jobs will not process properly.",
              "Check your printing configuration and restart the " +
              "server."))
        .setField("event", "searchPPEError")
        .setField("java-exception", e); 
  }
  /**
   * Logs a failed PPE search.
   */
  public final void searchPPEError (Throwable e) {
    final LogEvent searchPPEErrorEvent = searchPPEErrorEvent();
    if (searchPPEErrorEvent.test()) {
      searchPPEErrorEvent.log(searchPPEErrorMessage(e));
    }
  }

  
  //
  // "noStatConfigError" event - error
  //
  public final LogEvent noStatConfigErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * The effect text speaks of a default status, but this method only logs; any defaulting happens
   * outside it.
   */
  public final LogMessage noStatConfigErrorMessage () {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't find print status for this server.",
              "Printing status will default to ENABLED.",
              "Check your printning configuration and restart " +
              "the server."))
        .setField("event", "noStatConfigError"); 
  }
  /**
   * Logs a missing print status.
   */
  public final void noStatConfigError () {
    final LogEvent noStatConfigErrorEvent = noStatConfigErrorEvent();
    if (noStatConfigErrorEvent.test()) {
      noStatConfigErrorEvent.log(noStatConfigErrorMessage());
    }
  }
  
  
  //
  // "unbindError" event - error
  //
  public final LogEvent unbindErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Failure counterpart of unbindOK; the job name and exception each appear in the text and as
   * fields.
   */
  public final LogMessage unbindErrorMessage (
      final String print_job_name, final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't remove a print job from the namespace." + 
              "\n" +
              "Job name: " + LogPolicy.toString(print_job_name) + "." + 
              "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "The job will remain in the namespace.",
              "Restart the server."))
        .setField("event", "unbindError") 
        .setField("print-job-name", print_job_name)
        .setField("java-exception", e);
  }
  /**
   * Logs a failed namespace removal.
   */
  public final void unbindError (
      String print_job_name, Throwable e) {
    final LogEvent unbindErrorEvent = unbindErrorEvent();
    if (unbindErrorEvent.test()) {
      unbindErrorEvent.log(unbindErrorMessage(print_job_name, e));
    }
  }

  
  //
  // "createError" event - error
  //
  public final LogEvent createErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Reports that a job could not be placed in the namespace; newPrintJob is the matching success
   * event.
   */
  public final LogMessage createErrorMessage (
      final String print_job_name, final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't place a job in the namespace." + 
              "\n" +
              "Job name: " + LogPolicy.toString(print_job_name) + "." + 
              "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "The job will not print.",
              "The user should resubmit the print job."))
        .setField("event", "createError") 
        .setField("print-job-name", print_job_name)
        .setField("java-exception", e);
  }
  /**
   * Logs a failed namespace placement.
   */
  public final void createError (
      String print_job_name, Throwable e) {
    final LogEvent createErrorEvent = createErrorEvent();
    if (createErrorEvent.test()) {
      createErrorEvent.log(createErrorMessage(print_job_name, e));
    }
  }

  
  // "attributeError" event - error
  
  public final LogEvent attributeErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * The only message keyed by both a job name and an attribute name, each stored separately, plus
   * the exception.
   */
  public final LogMessage attributeErrorMessage (
      final String print_job_name, final String attribute_name, 
      final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't retrieve attribute " + 
              LogPolicy.toString(attribute_name) + "\n" +
              "for print job " + LogPolicy.toString(print_job_name) + "." +
              "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "The print job will not process properly.",
              "Make sure that object " + 
              LogPolicy.toString(print_job_name) + " exists."))
        .setField("event", "attributeError") 
        .setField("print-job-name", print_job_name)
        .setField("attribute-name", attribute_name)
        .setField("java-exception", e);
  }
  /**
   * Passes job, attribute and exception through in that order.
   */
  public final void attributeError (
      String print_job_name, String attribute_name, Throwable e) {
    final LogEvent attributeErrorEvent = attributeErrorEvent();
    if (attributeErrorEvent.test()) {
      attributeErrorEvent.log(
          attributeErrorMessage(print_job_name, attribute_name, e));
    }
  }

  
  //
  // "invalidTFNName" event - error
  //
  public final LogEvent invalidTFNNameEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Server-wide and per-namespace: records only the exception, with no job field.
   */
  public final LogMessage invalidTFNNameMessage (
      final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't construct TFN name of the print job " + 
              "namespace." + 
              "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "Print jobs will not process properly.",
              "Restart the server."))
        .setField("event", "invalidTFNName")
        .setField("java-exception", e); 
  }
  /**
   * Logs a failed namespace-name construction.
   */
  public final void invalidTFNName (Throwable e) {
    final LogEvent invalidTFNNameEvent = invalidTFNNameEvent();
    if (invalidTFNNameEvent.test()) {
      invalidTFNNameEvent.log(invalidTFNNameMessage(e));
    }
  }

  
  //
  // "noPrintJobCtxError" event - error
  //
  public final LogEvent noPrintJobCtxErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Records only the exception; the text gives a restart as the remedy.
   */
  public final LogMessage noPrintJobCtxErrorMessage (
      final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't discover the print job context." + 
              "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "Print jobs will not process properly.",
              "Restart the server."))
        .setField("event", "noPrintJobCtxError")
        .setField("java-exception", e);
  }
  /**
   * Logs a missing print-job context.
   */
  public final void noPrintJobCtxError (Throwable e) {
    final LogEvent noPrintJobCtxErrorEvent = noPrintJobCtxErrorEvent();
    if (noPrintJobCtxErrorEvent.test()) {
      noPrintJobCtxErrorEvent.log(noPrintJobCtxErrorMessage(e));
    }
  }
  
  
  // 
  // "viewsListenerError" event - error
  //
  public final LogEvent viewsListenerErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Effect says jobs "may" not process, a softer wording than the context and namespace-name
   * errors.
   */
  public final LogMessage viewsListenerErrorMessage (
      final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't register with the views context." + 
              "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "Print jobs may not process properly.",
              "Restart the server."))
        .setField("event", "viewsListenerError")
        .setField("java-exception", e); 
  }
  /**
   * Logs a failed registration with the views context.
   */
  public final void viewsListenerError (Throwable e) {
    final LogEvent viewsListenerErrorEvent = viewsListenerErrorEvent();
    if (viewsListenerErrorEvent.test()) {
      viewsListenerErrorEvent.log(viewsListenerErrorMessage(e));
    }
  }

  
  //
  // "eventForwardingError" event - error
  //
  public final LogEvent eventForwardingErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * The text names a NamingException, but the parameter accepts any Throwable.
   */
  public final LogMessage eventForwardingErrorMessage (
      final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Error forwarding a NamingException to the client." + 
              "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "Print jobs may not process properly.",
              "If printing fails, restart the server."))
        .setField("event", "eventForwardingError")
        .setField("java-exception", e); 
  }
  /**
   * Logs a failure to pass an event on to the client.
   */
  public final void eventForwardingError (Throwable e) {
    final LogEvent eventForwardingErrorEvent = eventForwardingErrorEvent();
    if (eventForwardingErrorEvent.test()) {
      eventForwardingErrorEvent.log(eventForwardingErrorMessage(e));
    }
  }

  
  //
  // "calcMasterError" event - error
  //
  public final LogEvent calcMasterErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Records only the exception from the failed print-master lookup.
   */
  public final LogMessage calcMasterErrorMessage (
      final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't discover the print master." + 
              "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "Print jobs may not process properly.",
              "Restart the server."))
        .setField("event", "calcMasterError")
        .setField("java-exception", e);
  }
  /**
   * Logs a failed print-master lookup.
   */
  public final void calcMasterError (Throwable e) {
    final LogEvent calcMasterErrorEvent = calcMasterErrorEvent();
    if (calcMasterErrorEvent.test()) {
      calcMasterErrorEvent.log(calcMasterErrorMessage(e));
    }
  }

  
  //
  // "configListenerDeregError" event - error
  //
  public final LogEvent configListenerDeregErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Effect concerns status changes reaching the client, not the jobs themselves.
   */
  public final LogMessage configListenerDeregErrorMessage (
      final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't remove the current config listener." + 
              "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "The client may receive incorrect print status changes.",
              "Restart the server."))
        .setField("event", "configListenerDeregError")
        .setField("java-exception", e);
  }
  /**
   * The event is fetched into a local first, so a single LogEvent is both tested and used to log.
   */
  public final void configListenerDeregError (Throwable e) {
    final LogEvent configListenerDeregErrorEvent = 
        configListenerDeregErrorEvent();
    if (configListenerDeregErrorEvent.test()) {
      configListenerDeregErrorEvent.log(
          configListenerDeregErrorMessage(e));
    }
  }

  
  //
  // "configListenerRegisterError" event - error
  //
  public final LogEvent configListenerRegisterErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error"); 
  }
  /**
   * Registration counterpart of configListenerDeregErrorMessage, with the same effect and remedy.
   */
  public final LogMessage configListenerRegisterErrorMessage (
      final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't register for configuration events." + 
              "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "The client may receive incorrect print status changes.",
              "Restart the server."))
        .setField("event", "configListenerRegisterError")
        .setField("java-exception", e);
  }
  /**
   * Logs a failed registration for configuration events.
   */
  public final void configListenerRegisterError (Throwable e) {
    final LogEvent configListenerRegisterErrorEvent = 
        configListenerRegisterErrorEvent();
    if (configListenerRegisterErrorEvent.test()) {
      configListenerRegisterErrorEvent.log(
          configListenerRegisterErrorMessage(e));
    }
  }
  
  
  //
  // "nativeReadPidErr" event - error
  //
public final LogEvent nativeReadPidErrEvent () {
  // Fetched at "error".
  return getLogEvent("error");
}
/**
 * file is the directory holding the PID files, and the remedy tells the operator to remove files
 * matching "PrintFifo*" from it.
 */
public final LogMessage nativeReadPidErrMessage (final File file) {
  return getErrorMessage()
      .setExplanation(
        getErrorExplanation(  
            "Native process couldn't read a PID file that was placed in"
            + "\n" +
            LogPolicy.toString(file) + " by a previous process.",
            "Print jobs will not be processed.",
            "Remove files \"PrintFifo*\" from "
            + LogPolicy.toString(file) + "."))
      .setField("event", "nativeReadPidErr") 
      .setField("file", file);
}
/**
 * Logs an unreadable PID file, recording the directory.
 */
public final void nativeReadPidErr (File file) {
  final LogEvent nativeReadPidErrEvent = nativeReadPidErrEvent();
  if (nativeReadPidErrEvent.test()) {
    nativeReadPidErrEvent.log(nativeReadPidErrMessage(file));
  }
}
/**
 * Wraps the path and delegates.
 */
public final LogMessage nativeReadPidErrMessage (String file) {
  return nativeReadPidErrMessage(new File(file));
}
/**
 * String form; conversion precedes the test.
 */
public final void nativeReadPidErr (String file) {
  nativeReadPidErr(new File(file));
}
  
  //
  // "nativeDuplicate" event - error
  //
  public final LogEvent nativeDuplicateEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * No arguments; the remedy asks for this server to be shut down rather than restarted.
   */
  public final LogMessage nativeDuplicateMessage () {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Another native process has taken priority over this one. " + 
              "\n" +
              "Two servers may have started almost instantaneously.",
              "This native process will not process print jobs.",
              "Shut down this server."))
        .setField("event", "nativeDuplicate"); 
  }
  /**
   * Logs that another native process has taken over.
   */
  public final void nativeDuplicate () {
    final LogEvent nativeDuplicateEvent = nativeDuplicateEvent();
    if (nativeDuplicateEvent.test()) {
      nativeDuplicateEvent.log(nativeDuplicateMessage());
    }
  }
  
  
  //
  // "nativePidStat" event - error
  //
public final LogEvent nativePidStatEvent () {
  // Fetched at "error".
  return getLogEvent("error");
}
/**
 * Reports that the PID directory could not be examined for orphaned PID files; the path appears
 * twice in the text.
 */
public final LogMessage nativePidStatMessage (final File file) {
  return getErrorMessage()
      .setExplanation(
        getErrorExplanation(
            "Couldn't examine directory " +
            LogPolicy.toString(file) + "\n" + 
            "for PID files from an orphaned native process.",
            "Print jobs will not be processed.",
            "Make sure that " + LogPolicy.toString(file) + " is " +
            "the correct directory and is not corrupted." + "\n" +
            "Restart the server."))
      .setField("event", "nativePidStat") 
      .setField("file", file);
}
/**
 * Logs the failed directory scan.
 */
public final void nativePidStat (File file) {
  final LogEvent nativePidStatEvent = nativePidStatEvent();
  if (nativePidStatEvent.test()) {
    nativePidStatEvent.log(nativePidStatMessage(file));
  }
}
/**
 * Wraps the path and delegates.
 */
public final LogMessage nativePidStatMessage (String file) {
  return nativePidStatMessage(new File(file));
}
/**
 * String form of nativePidStat.
 */
public final void nativePidStat (String file) {
  nativePidStat(new File(file));
}
  
  //
  // "nativeNotDir" event - error
  //
public final LogEvent nativeNotDirEvent () {
  // Fetched at "error".
  return getLogEvent("error");
}
/**
 * The text starts with the rendered path itself, so it reads as that path followed by " is not a
 * directory."; the field key stays "file" even though the parameter is named pidDir.
 */
public final LogMessage nativeNotDirMessage (final File pidDir) {
  return getErrorMessage()
      .setExplanation(
        getErrorExplanation(
            LogPolicy.toString(pidDir) + " is not a directory.",
            "Print jobs will not be processed.",
            "Supply the name of a directory where the native ttaprintfifo process" + "\n" +
            "can write a PID file."))
      .setField("event", "nativeNotDir") 
      .setField("file", pidDir);
}
/**
 * Logs a PID path that is not a directory.
 */
public final void nativeNotDir (File pidDir) {
  final LogEvent nativeNotDirEvent = nativeNotDirEvent();
  if (nativeNotDirEvent.test()) {
    nativeNotDirEvent.log(nativeNotDirMessage(pidDir));
  }
}
/**
 * Wraps the path and delegates.
 */
public final LogMessage nativeNotDirMessage (String pidDir) {
  return nativeNotDirMessage(new File(pidDir));
}
/**
 * String form of nativeNotDir.
 */
public final void nativeNotDir (String pidDir) {
  nativeNotDir(new File(pidDir));
}
  
  //
  // "nativeNoOpenDir" event - error
  //
public final LogEvent nativeNoOpenDirEvent () {
  // Fetched at "error".
  return getLogEvent("error");
}
/**
 * Names the directory in both the failure and the remedy; no exception is recorded.
 */
public final LogMessage nativeNoOpenDirMessage (final File file) {
  return getErrorMessage()
      .setExplanation(
        getErrorExplanation(
            "Couldn't open " +
            LogPolicy.toString(file) + ".",
            "Print jobs will not be processed.",
            "Make sure that " + LogPolicy.toString(file) + " " + "is the correct " + "directory in which to store\n"
            + "PID files, and that this directory is not corrupt."))
      .setField("event", "nativeNoOpenDir") 
      .setField("file", file);
}
/**
 * Logs a directory that could not be opened.
 */
public final void nativeNoOpenDir (File file) {
  final LogEvent nativeNoOpenDirEvent = nativeNoOpenDirEvent();
  if (nativeNoOpenDirEvent.test()) {
    nativeNoOpenDirEvent.log(nativeNoOpenDirMessage(file));
  }
}
/**
 * Wraps the path and delegates.
 */
public final LogMessage nativeNoOpenDirMessage (String file) {
  return nativeNoOpenDirMessage(new File(file));
}
/**
 * String form of nativeNoOpenDir.
 */
public final void nativeNoOpenDir (String file) {
  nativeNoOpenDir(new File(file));
}
  
  //
  // "nativeNoKill" event - error
  //
  public final LogEvent nativeNoKillEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * No arguments, so the previous instance is not identified in the record.
   */
  public final LogMessage nativeNoKillMessage () {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't kill a previous instance of the ttaprintfifo native process.",
              "Print jobs will not be processed.",
              "Kill all running ttaprintfifo processes."))
        .setField("event", "nativeNoKill");
  }
  /**
   * Logs a failed kill of an earlier native.
   */
  public final void nativeNoKill () {
    final LogEvent nativeNoKillEvent = nativeNoKillEvent();
    if (nativeNoKillEvent.test()) {
      nativeNoKillEvent.log(nativeNoKillMessage());
    }
  }
  
  
// "nativeNoRemove" event - error
public final LogEvent nativeNoRemoveEvent () {
  // Fetched at "error".
  return getLogEvent("error");
}
/**
 * Its effect part spells out the consequence of a leftover PID file: a later native would detect
 * it and try to kill the instance it names.
 */
public final LogMessage nativeNoRemoveMessage (
  final File pidFile) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(
            "The ttaprintfifo native couldn't remove its PID file from\n" 
            + LogPolicy.toString(pidFile) + ".", 
            "The PID file will remain in the directory. "
            + "Future instances of the\n"
            + "ttaprintfifo native will detect the file and erroneously try to kill\n"
            + "the instance it refers to. Otherwise printing will not be affected.",
            "Remove the old PID file from the directory."))
      .setField("event", "nativeNoRemove") 
        .setField("file", pidFile);
  }
  
/**
 * Logs the native's failure to remove its own PID file.
 */
public final void nativeNoRemove (File pidFile) {
  final LogEvent nativeNoRemoveEvent = nativeNoRemoveEvent();
  if (nativeNoRemoveEvent.test()) {
    nativeNoRemoveEvent.log(nativeNoRemoveMessage(pidFile));
  }
}
/**
 * Wraps the path and delegates.
 */
public final LogMessage nativeNoRemoveMessage (String pidFile) {
  return nativeNoRemoveMessage(new File(pidFile));
  }
/**
 * String form of nativeNoRemove.
 */
public final void nativeNoRemove (String pidFile) {
  nativeNoRemove(new File(pidFile));
  }

  
// "nativeNoOrphRem" event - error
public final LogEvent nativeNoOrphRemEvent () {
  // Fetched at "error".
  return getLogEvent("error");
}
/**
 * Like nativeNoRemoveMessage but for an orphan's PID file, and the effect says printing is
 * unaffected.
 */
public final LogMessage nativeNoOrphRemMessage (
  final File pidFile) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(
            "The ttaprintfifo native couldn't remove the PID file of a killed\n"
            + "orphan process from " + LogPolicy.toString(pidFile) + ".",
            "The PID file will remain in the directory. "
            + "Printing will not be affected.",
            "Remove the PID file from the directory."))
      .setField("event", "nativeNoOrphRem") 
        .setField("file", pidFile);
  }
  
/**
 * Logs a leftover orphan PID file.
 */
public final void nativeNoOrphRem (File pidFile) {
  final LogEvent nativeNoOrphRemEvent = nativeNoOrphRemEvent();
  if (nativeNoOrphRemEvent.test()) {
    nativeNoOrphRemEvent.log(nativeNoOrphRemMessage(pidFile));
  }
}
/**
 * Wraps the path and delegates.
 */
public final LogMessage nativeNoOrphRemMessage (String pidFile) {
  return nativeNoOrphRemMessage(new File(pidFile));
}
/**
 * String form of nativeNoOrphRem.
 */
public final void nativeNoOrphRem (String pidFile) {
  nativeNoOrphRem(new File(pidFile));
}

// "nativeNoSpool" event - error
public final LogEvent nativeNoSpoolEvent () {
  // Fetched at "error".
  return getLogEvent("error");
}
/**
 * Reports that the native could neither find nor create the spool directory; the remedy offers
 * manual creation or a restart.
 */
public final LogMessage nativeNoSpoolMessage (
  final File spool) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(
              "The native process couldn't find the spool directory and was unable\n"
              + "to create it. \n" 
              + "Expected location: " + LogPolicy.toString(spool) + ".",
            "Print jobs will not process properly.", 
            "Either create the spool directory manually, or restart the server."))
      .setField("event", "nativeNoSpool") 
        .setField("file", spool);
  }
  
/**
 * Logs the spool path the native failed on.
 */
public final void nativeNoSpool (File spool) {
  final LogEvent nativeNoSpoolEvent = nativeNoSpoolEvent();
  if (nativeNoSpoolEvent.test()) {
    nativeNoSpoolEvent.log(nativeNoSpoolMessage(spool));
  }
}
/**
 * Wraps the path and delegates.
 */
public final LogMessage nativeNoSpoolMessage (String spool) {
  return nativeNoSpoolMessage(new File(spool));
  }
/**
 * String form of nativeNoSpool.
 */
public final void nativeNoSpool (String spool) {
  nativeNoSpool(new File(spool));
  }

// "nativeNoQueue" event - error
public final LogEvent nativeNoQueueEvent () {
  // Fetched at "error".
  return getLogEvent("error");
}
/**
 * Queue counterpart of nativeNoSpoolMessage, with the same wording apart from the directory name.
 */
public final LogMessage nativeNoQueueMessage (
  final File queue) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(
              "The native process couldn't find the queue directory and was unable\n"
              + "to create it.\n" 
              + "Expected location: " + LogPolicy.toString(queue) + ".",
            "Print jobs will not process properly.", 
            "Either create the queue directory manually, or restart the server."))
      .setField("event", "nativeNoQueue") 
        .setField("file", queue);
  }
  
/**
 * Logs the queue path the native failed on.
 */
public final void nativeNoQueue (File queue) {
  final LogEvent nativeNoQueueEvent = nativeNoQueueEvent();
  if (nativeNoQueueEvent.test()) {
    nativeNoQueueEvent.log(nativeNoQueueMessage(queue));
  }
}
/**
 * Wraps the path and delegates.
 */
public final LogMessage nativeNoQueueMessage (String queue) {
  return nativeNoQueueMessage(new File(queue));
  }
/**
 * String form of nativeNoQueue.
 */
public final void nativeNoQueue (String queue) {
  nativeNoQueue(new File(queue));
  }

// "nativeNoFifo" event - error
public final LogEvent nativeNoFifoEvent () {
  // Fetched at "error".
  return getLogEvent("error");
}
/**
 * FIFO counterpart of the spool and queue creation errors; the remedy asks for the file to be
 * checked rather than created.
 */
public final LogMessage nativeNoFifoMessage (
  final File fifo) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(
              "The native process couldn't find the printfifo and was unable to\n"
              + "create it.\n" 
              + "Expected location: " + LogPolicy.toString(fifo) + ".",
            "Print jobs will not process properly.", 
            "Check that the file indicated is as expected and restart the server."))
      .setField("event", "nativeNoFifo") 
        .setField("file", fifo);
  }
  
/**
 * Logs the FIFO path the native failed on.
 */
public final void nativeNoFifo (File fifo) {
  final LogEvent nativeNoFifoEvent = nativeNoFifoEvent();
  if (nativeNoFifoEvent.test()) {
    nativeNoFifoEvent.log(nativeNoFifoMessage(fifo));
  }
}
/**
 * Wraps the path and delegates.
 */
public final LogMessage nativeNoFifoMessage (String fifo) {
  return nativeNoFifoMessage(new File(fifo));
  }
/**
 * String form of nativeNoFifo.
 */
public final void nativeNoFifo (String fifo) {
  nativeNoFifo(new File(fifo));
  }

// "nativeNoOpenError" event - error
public final LogEvent nativeNoOpenErrorEvent () {
  // Fetched at "error".
  return getLogEvent("error");
}
/**
 * Covers a FIFO that exists but could not be opened, as distinct from nativeNoFifo.
 */
public final LogMessage nativeNoOpenErrorMessage (
  final File fifo) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(
            "The native process couldn't open the FIFO.\n" + 
            "Expected location: " + LogPolicy.toString(fifo) + ".",
            "Print jobs will not be processed.", 
            "Check " + LogPolicy.toString(fifo) + " and restart the server."))
      .setField("event", "nativeNoOpenError") 
        .setField("file", fifo);
  }
  
/**
 * Logs the FIFO path that could not be opened.
 */
public final void nativeNoOpenError (File fifo) {
  final LogEvent nativeNoOpenErrorEvent = nativeNoOpenErrorEvent();
  if (nativeNoOpenErrorEvent.test()) {
    nativeNoOpenErrorEvent.log(nativeNoOpenErrorMessage(fifo));
  }
}
/**
 * Wraps the path and delegates.
 */
public final LogMessage nativeNoOpenErrorMessage (String fifo) {
  return nativeNoOpenErrorMessage(new File(fifo));
  }
/**
 * String form of nativeNoOpenError.
 */
public final void nativeNoOpenError (String fifo) {
  nativeNoOpenError(new File(fifo));
  }

// "nativeNoRead" event - error
public final LogEvent nativeNoReadEvent () {
  // Fetched at "error".
  return getLogEvent("error");
}
/**
 * No path argument, so the record does not say which FIFO failed; pair it with the fifoAt record
 * to locate it.
 */
public final LogMessage nativeNoReadMessage () {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(
            "The native process couldn't read from the printfifo.",
            "Print jobs will not be processed.", 
            "Check that the printfifo exists and is not damaged."))
      .setField("event", "nativeNoRead"); 
  }
  
/**
 * Logs a failed read from the FIFO.
 */
public final void nativeNoRead () {
  final LogEvent nativeNoReadEvent = nativeNoReadEvent();
  if (nativeNoReadEvent.test()) {
    nativeNoReadEvent.log(nativeNoReadMessage());
  }
}

// "nativeNoWrite" event - error
public final LogEvent nativeNoWriteEvent () {
  // Fetched at "error".
  return getLogEvent("error");
}
/**
 * Write counterpart of nativeNoReadMessage, with a softer effect ("may not").
 */
public final LogMessage nativeNoWriteMessage () {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(
            "The native process couldn't write to the printfifo.",
            "Print jobs may not process properly.", 
            "Check that the printfifo exists and is not damaged."))
      .setField("event", "nativeNoWrite"); 
  }
  
/**
 * Logs a failed write to the FIFO.
 */
public final void nativeNoWrite () {
  final LogEvent nativeNoWriteEvent = nativeNoWriteEvent();
  if (nativeNoWriteEvent.test()) {
    nativeNoWriteEvent.log(nativeNoWriteMessage());
  }
}
  
  
// "nativeNoJava" event - error
public final LogEvent nativeNoJavaEvent () {
  // Fetched at "error".
  return getLogEvent("error");
}
/**
 * Concerns the channel from the native to the Java process, not the FIFO.
 */
public final LogMessage nativeNoJavaMessage () {
  return getErrorMessage()
      .setExplanation(
        getErrorExplanation(
            "The native process couldn't write to the Java process.",
            "Jobs will not print.", 
            "Restart the server."))
    .setField("event", "nativeNoJava"); 
  }

/**
 * Logs a failed write to the Java process.
 */
public final void nativeNoJava () {
  final LogEvent nativeNoJavaEvent = nativeNoJavaEvent();
  if (nativeNoJavaEvent.test()) {
    nativeNoJavaEvent.log(nativeNoJavaMessage());
  }
}
  
// "nativeNoAuto" event - error
public final LogEvent nativeNoAutoEvent () {
  // Fetched at "error".
  return getLogEvent("error");
}
/**
 * Reports a FIFO path that is a directory; the remedy links this case to NFS and automounted
 * paths.
 */
public final LogMessage nativeNoAutoMessage (
  final File fifo) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(
            "The FIFO file " + LogPolicy.toString(fifo) + " appears to be a directory.",
            "Print jobs will not process properly.", 
            "The printing mechanism cannot be run over NFS." + "\n" +
            "Make sure you are not trying to run using an automounter."))
      .setField("event", "nativeNoAuto") 
        .setField("file", fifo);
  }
  
/**
 * Logs the FIFO path that turned out to be a directory.
 */
public final void nativeNoAuto (File fifo) {
  final LogEvent nativeNoAutoEvent = nativeNoAutoEvent();
  if (nativeNoAutoEvent.test()) {
    nativeNoAutoEvent.log(nativeNoAutoMessage(fifo));
  }
}
/**
 * Wraps the path and delegates.
 */
public final LogMessage nativeNoAutoMessage (String fifo) {
  return nativeNoAutoMessage(new File(fifo));
  }
/**
 * String form of nativeNoAuto.
 */
public final void nativeNoAuto (String fifo) {
  nativeNoAuto(new File(fifo));
  }

// "nativeNoMake" event - error
public final LogEvent nativeNoMakeEvent () {
  // Fetched at "error".
  return getLogEvent("error");
}
/**
 * No arguments; all three explanation parts are passed on one line.
 */
public final LogMessage nativeNoMakeMessage () {
  return getErrorMessage()
      .setExplanation(
        getErrorExplanation(
            "The native process couldn't create a socket.",
            "Jobs will not print.", "Restart the server."))
    .setField("event", "nativeNoMake"); 
  }
  
/**
 * Logs a failed socket creation.
 */
public final void nativeNoMake () {
  final LogEvent nativeNoMakeEvent = nativeNoMakeEvent();
  if (nativeNoMakeEvent.test()) {
    nativeNoMakeEvent.log(nativeNoMakeMessage());
  }
}

// "nativeNoConnect" event - error
public final LogEvent nativeNoConnectEvent () {
  // Fetched at "error".
  return getLogEvent("error");
}
/**
 * Follows nativeNoMake in the socket setup: creation succeeded but the connect failed.
 */
public final LogMessage nativeNoConnectMessage () {
  return getErrorMessage()
      .setExplanation(
        getErrorExplanation(
            "The native process couldn't connect the socket.",
            "Jobs will not print.", "Restart the server."))
    .setField("event", "nativeNoConnect"); 
  }
  
/**
 * Logs a failed socket connect.
 */
public final void nativeNoConnect () {
  final LogEvent nativeNoConnectEvent = nativeNoConnectEvent();
  if (nativeNoConnectEvent.test()) {
    nativeNoConnectEvent.log(nativeNoConnectMessage());
  }
}

// "nativeInter" event - error
public final LogEvent nativeInterEvent () {
  // Fetched at "error".
  return getLogEvent("error");
}
/**
 * One of three signal events (INT, TERM, HUP) that differ only in the signal named and the event
 * value, so the "event" field identifies the signal.
 */
public final LogMessage nativeInterMessage () {
  return getErrorMessage()
      .setExplanation(
        getErrorExplanation(
            "The native process received an INTERRUPT signal, and has halted.",
            "Print jobs will no longer be processed.", "Restart the server."))
    .setField("event", "nativeInter"); 
  }
  
/**
 * Logs a halt on an interrupt signal.
 */
public final void nativeInter () {
  final LogEvent nativeInterEvent = nativeInterEvent();
  if (nativeInterEvent.test()) {
    nativeInterEvent.log(nativeInterMessage());
  }
}

// "nativeTerm" event - error
public final LogEvent nativeTermEvent () {
  // Fetched at "error".
  return getLogEvent("error");
}
/**
 * Same layout as nativeInterMessage, for the TERM signal.
 */
public final LogMessage nativeTermMessage () {
  return getErrorMessage()
      .setExplanation(
        getErrorExplanation(
            "The native process has received the TERM signal, and has halted.",
            "Print jobs will no longer be processed.", "Restart the server."))
    .setField("event", "nativeTerm"); 
  }
  
/**
 * Logs a halt on TERM.
 */
public final void nativeTerm () {
  final LogEvent nativeTermEvent = nativeTermEvent();
  if (nativeTermEvent.test()) {
    nativeTermEvent.log(nativeTermMessage());
  }
}

// "nativeHup" event - error
public final LogEvent nativeHupEvent () {
  // Fetched at "error".
  return getLogEvent("error");
}
/**
 * Same layout as nativeInterMessage, for the HUP signal.
 */
public final LogMessage nativeHupMessage () {
  return getErrorMessage()
      .setExplanation(
        getErrorExplanation(
            "The native process has received the HUP signal, and has halted.",
            "Print jobs will no longer be processed.", "Restart the server."))
    .setField("event", "nativeHup"); 
  }
  
/**
 * Logs a halt on HUP.
 */
public final void nativeHup () {
  final LogEvent nativeHupEvent = nativeHupEvent();
  if (nativeHupEvent.test()) {
    nativeHupEvent.log(nativeHupMessage());
  }
}
  
  // 
  // "nativeOdd" event - error
  //
public final LogEvent nativeOddEvent () {
  // Fetched at "error".
  return getLogEvent("error");
}
/**
 * Stores the unexpected stderr text under "external-info", the key nativeMsg also uses, and shows
 * it in parentheses on its own line.
 */
public final LogMessage nativeOddMessage (final String error) {
  return getErrorMessage() .setExplanation(
      getErrorExplanation(
            "The native process has written something unexpected to stderr"
              + "\n" + "(" + LogPolicy.toString(error) + ")",
            "Printing might stop working.", 
            "If printing has stopped working, restart the server."))
        .setField("event", "nativeOdd") 
        .setField("external-info", error);
  }
/**
 * Logs unexpected stderr output from the native.
 */
public final void nativeOdd (String error) {
  final LogEvent nativeOddEvent = nativeOddEvent();
  if (nativeOddEvent.test()) {
    nativeOddEvent.log(nativeOddMessage(error));
  }
}
  
  
  //
  // "badPacket" event - error
  //
  public final LogEvent badPacketEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Failure counterpart of gotPackt; the same "print-packet" key holds the packet that could not
   * be parsed.
   */
  public final LogMessage badPacketMessage (
      final String print_packet, final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't parse this packet: " +
              LogPolicy.toString(print_packet) + "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "The print job represented by this packet will not print.",
              "The user should resubmit the print job."))
        .setField("event", "badPacket") 
        .setField("print-packet", print_packet)
        .setField("java-exception", e);
  }
  /**
   * Logs an unparseable packet with its exception.
   */
  public final void badPacket (
      String print_packet, Throwable e) {
    final LogEvent badPacketEvent = badPacketEvent();
    if (badPacketEvent.test()) {
      badPacketEvent.log(badPacketMessage(print_packet, e));
    }
  }

  
  //
  // "noTermError" event - error
  //
  public final LogEvent noTermErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Takes only the packet, since an unterminated packet raises no exception here; the effect and
   * remedy are conditional ("may not print").
   */
  public final LogMessage noTermErrorMessage (
      final String print_packet) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Packet " + LogPolicy.toString(print_packet) + " was not " +
              "terminated properly." + "\n" +
              "It may be malformed.",
              "The print job represented by this packet may not print.",
              "If it fails to print, the user " +
                "should resubmit the print job."))
        .setField("event", "noTermError") 
        .setField("print-packet", print_packet);
  }
  /**
   * Logs a packet that ended improperly.
   */
  public final void noTermError (
      String print_packet) {
    final LogEvent noTermErrorEvent = noTermErrorEvent();
    if (noTermErrorEvent.test()) {
      noTermErrorEvent.log(noTermErrorMessage(print_packet));
    }
  }

  
  // "natReadError" event - error
  
  public final LogEvent natReadErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Records only the exception; the remedy asks whether the native is still running.
   */
  public final LogMessage natReadErrorMessage (final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(
              "Couldn't read from native." + "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "Print jobs might not process properly.",
              "Make sure that the " +
                "ttaprintfifo native is still running."))
        .setField("event", "natReadError")
        .setField("java-exception", e); 
  }
  /**
   * Logs a failed read from the native.
   */
  public final void natReadError (Throwable e) {
    final LogEvent natReadErrorEvent = natReadErrorEvent();
    if (natReadErrorEvent.test()) {
      natReadErrorEvent.log(natReadErrorMessage(e));
    }
  }

  
  // "natErrStreamError" event - error
  
  public final LogEvent natErrStreamErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Concerns the native's error stream, as distinct from natReadError's output side.
   */
  public final LogMessage natErrStreamErrorMessage (final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(
              "Couldn't read from the native process error stream." + "\n" +
              "The native process sent an error that the Java process " +
                "couldn't retrieve." + "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "Print jobs might not process properly.",
              "Restart the server."))
        .setField("event", "natErrStreamError")
        .setField("java-exception", e); 
  }
  /**
   * Logs a failed read of the native's error stream.
   */
  public final void natErrStreamError (Throwable e) {
    final LogEvent natErrStreamErrorEvent = natErrStreamErrorEvent();
    if (natErrStreamErrorEvent.test()) {
      natErrStreamErrorEvent.log(natErrStreamErrorMessage(e));
    }
  }

  
  //
  // "fileDeleteError" event - error
  //
  public final LogEvent fileDeleteErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Names the queue directory; deleteErrorMessage is the spool-directory counterpart.
   */
  public final LogMessage fileDeleteErrorMessage (
      final String print_job_name) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't delete " + LogPolicy.toString(print_job_name) + " " +
              "from the queue directory.",
              "The job will remain in the directory.",
              "Delete the file manually."))
        .setField("event", "fileDeleteError") 
        .setField("print-job-name", print_job_name);
  }
  /**
   * Logs a job file left in the queue directory.
   */
  public final void fileDeleteError (
      String print_job_name) {
    final LogEvent fileDeleteErrorEvent = fileDeleteErrorEvent();
    if (fileDeleteErrorEvent.test()) {
      fileDeleteErrorEvent.log(
          fileDeleteErrorMessage(print_job_name));
    }
  }

  
  //
  // "noFileError" event - error
  //
  public final LogEvent noFileErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Names the job twice, once in the failure and once in the remedy, and covers the spool and
   * queue directories together.
   */
  public final LogMessage noFileErrorMessage (
      final String print_job_name) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "The print job " + LogPolicy.toString(print_job_name) + " " +
              "can't be found in either" + "\n" + 
              "the spool directory or the queue directory.",
              "print jobs may not process properly.",
              "Check that the spool and queue directories exist and " +
              "that the" + "\n" + "file " + 
              LogPolicy.toString(print_job_name) + " " +
              "is in one of them."))
        .setField("event", "noFileError") 
        .setField("print-job-name", print_job_name);
  }
  /**
   * Logs a job file missing from both directories.
   */
  public final void noFileError (
      String print_job_name) {
    final LogEvent noFileErrorEvent = noFileErrorEvent();
    if (noFileErrorEvent.test()) {
      noFileErrorEvent.log(noFileErrorMessage(print_job_name));
    }
  }

  
  // 
  // "noWriteError" event - error
  //
  public final LogEvent noWriteErrorEvent () {
    return getLogEvent("error");
  }
  /**
   * Takes the file before the exception, the reverse of noSpoolError; the remedy singles out the
   * FIFO, spool and queue for a restart.
   */
  public final LogMessage noWriteErrorMessage (
      final File file, final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't write to " + LogPolicy.toString(file) + "." +
              "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "The file may have been accidentally deleted.",
              "Check that the file exists." + "\n" +
              "If it is a special file (printfifo, spool, queue) " +
              "restart the server."))
        .setField("event", "noWriteError") 
        .setField("file", file)
        .setField("java-exception", e); 
  }
  /**
   * Logs a failed write with its file and exception.
   */
  public final void noWriteError (
      File file, Throwable e) {
    final LogEvent noWriteErrorEvent = noWriteErrorEvent();
    if (noWriteErrorEvent.test()) {
      noWriteErrorEvent.log(noWriteErrorMessage(file, e));
    }
  }
  /**
   * Wraps the path and keeps the file-first order.
   */
  public final LogMessage noWriteErrorMessage (
      String file, Throwable e) {
    return noWriteErrorMessage(new File(file), e);
  }
  /**
   * String form; the File is created before the test.
   */
  public final void noWriteError (
      String file, Throwable e) {
    noWriteError(new File(file), e);
  }

  
  //
  // "noPrintjobError" event - error
  //
  public final LogEvent noPrintjobErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Records both the job name and the file it was expected in; the first part says the job's
   * attributes will be null.
   */
  public final LogMessage noPrintjobErrorMessage (
      final String print_job_name, final File file) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't find " + LogPolicy.toString(print_job_name) + " " +
              "in file." + "\n" +
              "Attributes returned for this print job will be NULL. ",
              "The job will not print.",
              "Check spool and queue directories. " +
              "The user should resubmit the job."))
        .setField("event", "noPrintjobError") 
        .setField("print-job-name", print_job_name)
        .setField("file", file);
  }
  /**
   * Logs a job that could not be found in its file.
   */
  public final void noPrintjobError (
      String print_job_name, File file) {
    final LogEvent noPrintjobErrorEvent = noPrintjobErrorEvent();
    if (noPrintjobErrorEvent.test()) {
      noPrintjobErrorEvent.log(
          noPrintjobErrorMessage(print_job_name, file));
    }
  }
  /**
   * Wraps the file path; the job name stays a string.
   */
  public final LogMessage noPrintjobErrorMessage (
      String print_job_name, String file) {
    return noPrintjobErrorMessage(print_job_name, new File(file));
  }
  /**
   * String form of noPrintjobError.
   */
  public final void noPrintjobError (
      String print_job_name, String file) {
    noPrintjobError(print_job_name, new File(file));
  }

  
  //
  // "noOpenError" event - error
  //
  public final LogEvent noOpenErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * File-first like noWriteErrorMessage, but its effect is that the job will not print.
   */
  public final LogMessage noOpenErrorMessage (
      final File file, final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't open " + LogPolicy.toString(file) + "." +
              "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "The job will not print.",
              "Check the file indicated. " +
              "The user should resubmit the print job."))
        .setField("event", "noOpenError") 
        .setField("file", file)
        .setField("java-exception", e); 
  }
  /**
   * Logs a file that could not be opened.
   */
  public final void noOpenError (File file, Throwable e) {
    final LogEvent noOpenErrorEvent = noOpenErrorEvent();
    if (noOpenErrorEvent.test()) {
      noOpenErrorEvent.log(noOpenErrorMessage(file, e));
    }
  }
  /**
   * Wraps the path and delegates.
   */
  public final LogMessage noOpenErrorMessage (
      String file, Throwable e) {
    return noOpenErrorMessage(new File(file), e);
  }
  /**
   * String form of noOpenError.
   */
  public final void noOpenError (
      String file, Throwable e) {
    noOpenError(new File(file), e);
  }

  
  //
  // "notRunningError" event - error 
  //
  public final LogEvent notRunningErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * The effect says the job stays in the queue directory, so it has been queued but not printed.
   */
  public final LogMessage notRunningErrorMessage (
      final String print_job_name) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Print job " + LogPolicy.toString(print_job_name) + ""
              + " was queued, " + "\n" +
              "but printing services are not running on this server.",
              "The job will not print, but will remain in the queue directory.",
              "Start printing services on this server."))
           .setField("event", "notRunningError") 
           .setField("print-job-name", print_job_name);
  }
  /**
   * Logs a queued job on a server whose printing services are not running.
   */
  public final void notRunningError (
      String print_job_name) {
    final LogEvent notRunningErrorEvent = notRunningErrorEvent();
    if (notRunningErrorEvent.test()) {
      notRunningErrorEvent.log(
          notRunningErrorMessage(print_job_name));
    }
  }
  
  
  // 
  // "queingError" event - error
  //
  public final LogEvent queingErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Failure counterpart of queuedOK, carrying the exception; the remedy checks both directories.
   */
  public final LogMessage queingErrorMessage (
      final String print_job_name, final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't queue the print job " + 
              LogPolicy.toString(print_job_name) + "." + "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "The job might not print.",
              "Check that both the spool and the queue directories " + 
              "exist and are OK."))
           .setField("event", "queingError") 
           .setField("print-job-name", print_job_name)
           .setField("java-exception", e);
  }
  /**
   * Logs a failed queueing with the job and exception.
   */
  public final void queingError (
      String print_job_name, Throwable e) {
    final LogEvent queingErrorEvent = queingErrorEvent();
    if (queingErrorEvent.test()) {
      queingErrorEvent.log(
          queingErrorMessage(print_job_name, e));
    }
  }

  
  //
  // "movingError" event - error
  //
  public final LogEvent movingErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Reports a spool-to-queue move with no exception; queueExecErrorMessage is the variant that
   * carries one.
   */
  public final LogMessage movingErrorMessage (
      final String print_job_name) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't move " + LogPolicy.toString(print_job_name) + " " + 
              "from spool to queue.",
              "The print job will not print.",
              "Check the spool and queue directories."))
           .setField("event", "movingError") 
           .setField("print-job-name", print_job_name);
  }
  /**
   * Logs a failed move keyed by job name.
   */
  public final void movingError (
      String print_job_name) {
    final LogEvent movingErrorEvent = movingErrorEvent();
    if (movingErrorEvent.test()) {
      movingErrorEvent.log(
          movingErrorMessage(print_job_name));
    }
  }

  
  // 
  // "deleteError" event - error
  //
  public final LogEvent deleteErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Spool-directory counterpart of fileDeleteErrorMessage; the effect says the job still prints.
   */
  public final LogMessage deleteErrorMessage (
      final String print_job_name) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't delete " + LogPolicy.toString(print_job_name) + 
              " from the spool directory.",
              "The job will print, but will remain in the spool directory.",
              "Delete the print job from the spool directory manually."))
           .setField("event", "deleteError") 
           .setField("print-job-name", print_job_name);
  }
  /**
   * Logs a job left in the spool directory.
   */
  public final void deleteError (
      String print_job_name) {
    final LogEvent deleteErrorEvent = deleteErrorEvent();
    if (deleteErrorEvent.test()) {
      deleteErrorEvent.log(deleteErrorMessage(print_job_name));
    }
  }

  
  //
  // "queueExecError" event - error
  //
  public final LogEvent queueExecErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Same move as movingErrorMessage, with the exception added and a manual-move remedy.
   */
  public final LogMessage queueExecErrorMessage (
      final String print_job_name, final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Couldn't move print job " + 
              LogPolicy.toString(print_job_name) + " from" + "\n" + "the " +
              "spool directory to the queue directory." + "\n" + "Exception " +
              "was: " + LogPolicy.toString(e) + ".",
              "The print job might not print.",
              "Check the spool and queue directories." + "\n" + "Move the " +
              "print job manually if they are OK."))
        .setField("event", "queueExecError") 
        .setField("print-job-name", print_job_name)
        .setField("java-exception", e);
  }
  /**
   * Logs a failed spool-to-queue move with its exception.
   */
  public final void queueExecError (
      String print_job_name, Throwable e) {
    final LogEvent queueExecErrorEvent = queueExecErrorEvent();
    if (queueExecErrorEvent.test()) {
      queueExecErrorEvent.log(
          queueExecErrorMessage(print_job_name, e));
    }
  }
  
  
  // 
  // "namingException" event - error
  //
  public final LogEvent namingExceptionEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * The remedy asks for a check of whether a job of the same name already exists in the namespace.
   */
  public final LogMessage namingExceptionMessage (
      final String print_job_name, final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(  
              "Naming exception thrown with " +
              LogPolicy.toString(print_job_name) + ".\n" + 
              "Exception was: " + LogPolicy.toString(e) + ".",
              "The print job will be placed in the namespace.",
              "Check that a job called " + LogPolicy.toString(print_job_name) +
              " does not already exist" + "\n" + "in the namespace."))
        .setField("event", "namingException") 
        .setField("print-job-name", print_job_name)
        .setField("java-exception", e);
  }
  /**
   * Logs a naming exception for the given job.
   */
  public final void namingException (
      String print_job_name, Throwable e) {
    final LogEvent namingExceptionEvent = namingExceptionEvent();
    if (namingExceptionEvent.test()) {
      namingExceptionEvent.log(
          namingExceptionMessage(print_job_name, e));
    }
  }

  
  //  "nativeMsg" event - error
  public final LogEvent nativeMsgEvent () {
    // Requests the "error" level even though the text allows that the native's message may be
    // harmless; changing this string changes the level the event is fetched at.
    return getLogEvent("error");
  }
  /**
   * Stores the native's output under "external-info", the same key nativeOddMessage uses.
   */
  public final LogMessage nativeMsgMessage (final String out) {
    return getErrorMessage() .setExplanation(
        getErrorExplanation(  
            "Message from native:\n" + LogPolicy.toString(out),
            "This is not necessarily an error."
                + "\n" + "If it is, then print jobs will not process properly.",
            "If this is an error, restart the server."))
          .setField("event", "nativeMsg") 
          .setField("external-info", out);
    }
  /**
   * Logs a message relayed from the native.
   */
  public final void nativeMsg (String out) {
    final LogEvent nativeMsgEvent = nativeMsgEvent();
    if (nativeMsgEvent.test()) {
      nativeMsgEvent.log(nativeMsgMessage(out));
    }
  }

  
  // "nativeBad" event - error
  public final LogEvent nativeBadEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Failure counterpart of nativeOK; only the exception is recorded, not the path tried.
   */
  public final LogMessage nativeBadMessage (final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(
              "Couldn't launch printfifo native." + "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "Print jobs will not process properly.",
              "Make sure the printfifo binary is present. " +
                "Restart the server."))
        .setField("event", "nativeBad")
        .setField("java-exception", e); 
  }
  /**
   * Logs a failed native launch.
   */
  public final void nativeBad (Throwable e) {
    final LogEvent nativeBadEvent = nativeBadEvent();
    if (nativeBadEvent.test()) {
      nativeBadEvent.log(nativeBadMessage(e));
    }
  }

  
  // "badErrorRead" event - error
  public final LogEvent badErrorReadEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * The text calls this exception non-fatal, so it marks a problem in reading an error, not a stop
   * in printing.
   */
  public final LogMessage badErrorReadMessage (final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(
              "Non-fatal exception while reading error from native binary." 
              + "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "The error may not have been handled correctly.",
              "If users can no longer print, restart the server."))
        .setField("event", "badErrorRead")
        .setField("java-exception", e); 
  }
  
  /**
   * Logs a failure while reading the native's error output.
   */
  public final void badErrorRead (Throwable e) {
    final LogEvent badErrorReadEvent = badErrorReadEvent();
    if (badErrorReadEvent.test()) {
      badErrorReadEvent.log(badErrorReadMessage(e));
    }
  }

  
  // "initialiseError" event - error
  public final LogEvent initialiseErrorEvent () {
    // Fetched at "error".
    return getLogEvent("error");
  }
  /**
   * Records the exception raised while starting the print services; the remedy points at the spool
   * directory's contents.
   */
  public final LogMessage initialiseErrorMessage (final Throwable e) {
    return getErrorMessage()
        .setExplanation(
          getErrorExplanation(
              "Exception starting the print services." + "\n" +
              "Exception was: " + LogPolicy.toString(e) + ".",
              "Print jobs will not process properly.",
              "Check the contents of the spool directory for rogue entries. " +
                "   "))
        .setField("event", "initialiseError")
        .setField("java-exception", e); 
  }
  /**
   * Logs a print-services start-up failure with its exception.
   */
  public final void initialiseError (Throwable e) {
    final LogEvent initialiseErrorEvent = initialiseErrorEvent();
    if (initialiseErrorEvent.test()) {
      initialiseErrorEvent.log(initialiseErrorMessage(e));
    }
  }

  
}
