/*
 * Billing log events, held in a single shared instance that passes its category to LogPolicy. Each
 * event has three parts: an xxxEvent method gets the LogEvent for a level name through
 * getLogEvent, an xxxMessage method builds the LogMessage from getMessage or getErrorMessage plus
 * an explanation and named fields, and the xxx method tests the event and logs the message only
 * when the test passes. Overloads that take a String path wrap it in a File, and overloads that
 * take an int exit code box it with Integer.valueOf, before handing off to the main form. The
 * checkpoint and decay events use level "moreinfo", and every other event uses "error".
 */
package com.jalnotor.tta.server.billing;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import java.io.File;

/** Billing service log policy
 */
public class BillingLogPolicy
  extends LogPolicy
{
// Singleton object.
public static final BillingLogPolicy POLICY = new BillingLogPolicy();
/**
 * CATEGORY is a compile-time constant, so it is already set when the POLICY initializer above runs
 * the constructor, even though it is declared after POLICY.
 */
public static final String CATEGORY = "server/billing";

// Private constructor.
private BillingLogPolicy()
{
    // Every event and message created by this instance belongs to this category.
    super(CATEGORY);
}

/** Completed billing checkpoint.
 *
 * Event logged: moreinfo.
 */
public final LogEvent checkpointEvent()
{
    // Uses the same level name as decayEvent, so both go through the same level lookup.
    return getLogEvent("moreinfo");
}
public final LogMessage checkpointMessage()
{
    return getMessage()
      .setExplanation(getExplanation(new Object() {
	      public String toString() {
		  return "Completed billing checkpoint.";
	      }
	  }))
      .setField("event", "checkpoint");
}
public final void checkpoint()
{
    // Getting the event and testing it first means the message and its explanation are built only
    // when the event is enabled.
    LogEvent e = checkpointEvent();
    if (e.test()) {
	e.log(checkpointMessage());
    }
}

/** Completed a run of the decay process.
 *
 * Event logged: moreinfo.
 */
public final LogEvent decayEvent()
{
    // Same level name as checkpointEvent.
    return getLogEvent("moreinfo");
}
public final LogMessage decayMessage()
{
    // Built the same way as checkpointMessage, with only the text and the "event" field changed.
    return getMessage()
      .setExplanation(getExplanation(new Object() {
	      public String toString() {
		  return "Completed a run of the decay process.";
	      }
	  }))
      .setField("event", "decay");
}
public final void decay()
{
    LogEvent e = decayEvent();
    if (e.test()) {
	e.log(decayMessage());
    }
}

/** The internal charset encoding is invalid.
 *
 * Event logged: error.
 *
 * @param encodingName The configured encoding.
 * @param exc The Java exception obtained when attempting to set up the encoding.
 */
public final LogEvent encodingFailureEvent()
{
    return getLogEvent("error");
}
public final LogMessage encodingFailureMessage(String encodingName,
					       java.lang.Throwable exc)
{
    // getErrorExplanation takes three texts in order: what happened, the effect on billing, and
    // what to do about it.
    return getErrorMessage()
	.setExplanation
	(getErrorExplanation("Invalid encoding: "
			     + toString(encodingName) + ".\n"
			     + "Exception was: "
			     + toString(exc) + ".",
			     "Billing data will be lost.",
			     "Change the encoding configuration to a valid encoding.\n"
			     + "The default encoding is UTF8."))
	.setField("event", "encodingFailure")
	.setField("encoding-name", encodingName)
	.setField("java-exception", exc);
}
public final void encodingFailure(String encodingName,
				  java.lang.Throwable exc)
{
    LogEvent e = encodingFailureEvent();
    if (e.test()) {
	e.log(encodingFailureMessage(encodingName, exc));
    }
}

/** Failed to open a billing file.
 *
 * Event logged: error.
 *
 * @param file The file name.
 * @param exc The Java exception.
 */
public final LogEvent openFileFailureEvent()
{
    return getLogEvent("error");
}
public final LogMessage openFileFailureMessage(File file,
					       java.lang.Throwable exc)
{
    // The file and the exception appear both in the explanation text and as the "file" and
    // "java-exception" fields.
    return getErrorMessage()
	.setExplanation
	(getErrorExplanation("Failed to open the billing file: "
			     + toString(file) + ".\n"
			     + "Exception was: "
			     + toString(exc) + ".",
			     "Billing data will be lost.",
			     "Check the file permissions and ownership of the directory, and\n"
			     + "make sure there's enough free disk space."))
	.setField("event", "openFileFailure")
	.setField("file", file)
	.setField("java-exception", exc);
}
public final void openFileFailure(File file,
				  java.lang.Throwable exc)
{
    LogEvent e = openFileFailureEvent();
    if (e.test()) {
	e.log(openFileFailureMessage(file, exc));
    }
}
/**
 * new File(null) throws NullPointerException, so a null path fails here before anything is tested
 * or logged, while the File overload passes a null straight through.
 */
public final LogMessage openFileFailureMessage(String file,
					       java.lang.Throwable exc)
{
    return openFileFailureMessage(new File(file), exc);
}
public final void openFileFailure(String file,
				  java.lang.Throwable exc)
{
    // Forwards to the File form, so the event test happens there.
    openFileFailure(new File(file), exc);
}

/** Failed to write to a billing file.
 *
 * Event logged: error.
 *
 * @param file The file.
 */
public final LogEvent writeFileFailureEvent()
{
    return getLogEvent("error");
}
public final LogMessage writeFileFailureMessage(File file)
{
    // Unlike the other file failures, this message carries no exception, only the file.
    return getErrorMessage()
	.setExplanation(getErrorExplanation("Failed to write to the billing file: "
					    + toString(file) + ".",
					    "Billing data will be lost.",
					    "Make sure there's enough free disk space."))
	.setField("event", "writeFileFailure")
	.setField("file", file);
}
public final void writeFileFailure(File file)
{
    LogEvent e  = writeFileFailureEvent();
    if (e.test()) {
	e.log(writeFileFailureMessage(file));
    }
}
public final LogMessage writeFileFailureMessage(String file)
{
    return writeFileFailureMessage(new File(file));
}
public final void writeFileFailure(String file)
{
    writeFileFailure(new File(file));
}

/** Failed to write an event to the billing file.
 *
 * Event logged: error.
 *
 * @param file The file.
 * @param exc The Java exception.
 */
public final LogEvent writeEventFailureEvent()
{
    return getLogEvent("error");
}
public final LogMessage writeEventFailureMessage(File file,
						 java.lang.Throwable exc)
{
    // Same shape as openFileFailureMessage, with a different effect and remedy text.
    return getErrorMessage()
	.setExplanation(getErrorExplanation("Failed to write an event to the billing file: "
					    + toString(file) + ".\n"
					    + "Exception was: "
					    + toString(exc) + ".",
					    "Billing data will be lost.",
					    "Make sure there's enough free disk space."))
	.setField("event", "writeEventFailure")
	.setField("file", file)
	.setField("java-exception", exc);
}
public final void writeEventFailure(File file,
				    java.lang.Throwable exc)
{
    LogEvent e  = writeEventFailureEvent();
    if (e.test()) {
	e.log(writeEventFailureMessage(file, exc));
    }
}
public final LogMessage writeEventFailureMessage(String file,
						 java.lang.Throwable exc)
{
    return writeEventFailureMessage(new File(file), exc);
}
public final void writeEventFailure(String file,
				    java.lang.Throwable exc)
{
    writeEventFailure(new File(file), exc);
}

/** Exception while running the checkpoint.
 *
 * Event logged: error.
 *
 * @param exc The Java exception.
 */
public final LogEvent checkpointFailureEvent()
{
    return getLogEvent("error");
}
public final LogMessage checkpointFailureMessage(java.lang.Throwable exc)
{
    // The effect text says billing data "may" be lost, which is weaker than the "will be lost" of
    // the open and write failures.
    return getErrorMessage()
	.setExplanation(getErrorExplanation("Exception while running the checkpoint: "
					    + toString(exc),
					    "Billing data may be lost.",
					    "Make sure there's enough free disk space."))
	.setField("event", "checkpointFailure")
	.setField("java-exception", exc);
}
public final void checkpointFailure(java.lang.Throwable exc)
{
    LogEvent e  = checkpointFailureEvent();
    if (e.test()) {
	e.log(checkpointFailureMessage(exc));
    }
}

/** Failed to start the decay program.
 *
 * Event logged: error.
 *
 * @param cmdLine The program command line.
 * @param exc The Java exception.
 */
public final LogEvent decayFailureEvent()
{
    return getLogEvent("error");
}
public final LogMessage decayFailureMessage(String cmdLine,
					    java.lang.Throwable exc)
{
    // The command line is kept as a String field under "command-line"; it is never turned into a
    // File.
    return getErrorMessage()
	.setExplanation(getErrorExplanation("Failed to start the decay program: "
					    + toString(cmdLine) + ".\n"
					    + "Exception was: "
					    + toString(exc) + ".",
					    "Billing files will not be deleted.",
					    "Check the decay program is in place and executable."))
	.setField("event", "decayFailure")
	.setField("command-line", cmdLine)
	.setField("java-exception", exc);
}
public final void decayFailure(String cmdLine,
				   java.lang.Throwable exc)
{
    LogEvent e  = decayFailureEvent();
    if (e.test()) {
	e.log(decayFailureMessage(cmdLine, exc));
    }
}

/** The decay program ended with an error code.
 *
 * Event logged: error.
 *
 * @param cmdLine The program command line.
 * @param exitCode The execution exit code.
 * @param file The decay log file PATH.
 */
public final LogEvent decayProgFailureEvent()
{
    return getLogEvent("error");
}
public final LogMessage decayProgFailureMessage(String cmdLine,
						Integer exitCode,
						File file)
{
    // The exit code goes through toString in the text and is also stored whole under
    // "external-prog-exit-code".
    return getErrorMessage()
	.setExplanation(getErrorExplanation("The decay program "
					    + toString(cmdLine)
					    + "\n"
					    + "returned error code "
					    + toString(exitCode) + ".\n"
					    + "More diagnostics may have been written to: "
					    + toString(file) + ".",
					    "Billing files may not have been deleted.",
					    "Check the decay program is in place and executable, and that the\n"
					    + "log files are valid."))
	.setField("event", "decayProgFailure")
	.setField("command-line", cmdLine)
	.setField("external-prog-exit-code", exitCode)
	.setField("file", file);
}
public final void decayProgFailure(String cmdLine,
				   Integer exitCode,
				   File file)
{
    LogEvent e  = decayProgFailureEvent();
    if (e.test()) {
	e.log(decayProgFailureMessage(cmdLine, exitCode, file));
    }
}
public final LogMessage decayProgFailureMessage(String cmdLine,
						int exitCode,
						File file)
{
    // The six decayProgFailure overloads cover every mix of int or Integer code and File or String
    // path, and all of them end up at the Integer-and-File form; for example, exit code 3 with
    // path "x" becomes Integer 3 and new File("x").
    return decayProgFailureMessage(cmdLine, Integer.valueOf(exitCode), file);
}
public final LogMessage decayProgFailureMessage(String cmdLine,
						int exitCode,
						String file)
{
    // Does the boxing and the File wrapping in one step.
    return decayProgFailureMessage(cmdLine, Integer.valueOf(exitCode), new File(file));
}
public final void decayProgFailure(String cmdLine,
				   int exitCode,
				   File file)
{
    decayProgFailure(cmdLine, Integer.valueOf(exitCode), file);
}
public final void decayProgFailure(String cmdLine,
				   int exitCode,
				   String file)
{
    decayProgFailure(cmdLine, Integer.valueOf(exitCode), new File(file));
}
public final LogMessage decayProgFailureMessage(String cmdLine,
						Integer exitCode,
						String file)
{
    // An Integer code may be null here and is passed on as null; only the int overloads always
    // supply a value.
    return decayProgFailureMessage(cmdLine, exitCode, new File(file));
}
public final void decayProgFailure(String cmdLine,
				   Integer exitCode,
				   String file)
{
    // Forwards to the Integer-and-File form, which does the event test.
    decayProgFailure(cmdLine, exitCode, new File(file));
}

/** Failed to create the billing directory.
 *
 * Event logged: error.
 *
 * @param file The file.
 */
public final LogEvent mkdirFailureEvent()
{
    return getLogEvent("error");
}
public final LogMessage mkdirFailureMessage(File file)
{
    // The effect text says no billing data will be written at all, not that some will be lost.
    return getErrorMessage()
	.setExplanation(getErrorExplanation("Failed to create the billing directory: "
					    + toString(file),
					    "No billing data will be written.",
					    "Make sure there's no file with the same name. Check that the parent\n"
					    + "directory exists, and has the correct permissions."))
	.setField("event", "mkdirFailure")
	.setField("file", file);
}
public final void mkdirFailure(File file)
{
    LogEvent e  = mkdirFailureEvent();
    if (e.test()) {
	e.log(mkdirFailureMessage(file));
    }
}
public final LogMessage mkdirFailureMessage(String file)
{
    return mkdirFailureMessage(new File(file));
}
public final void mkdirFailure(String file)
{
    mkdirFailure(new File(file));
}

/** Failed to set up the billing.
 *
 * Event logged: error.
 *
 * @param exc The Java exception.
 */
public final LogEvent initNamingFailureEvent()
{
    return getLogEvent("error");
}
public final LogMessage initNamingFailureMessage(java.lang.Throwable exc)
{
    // The same pattern as the other single-exception failures: the exception is written into the
    // text and stored under "java-exception".
    return getErrorMessage()
	.setExplanation(getErrorExplanation("Failed to set up the billing.\n"
					    + "Exception was: "
					    + toString(exc) + ".",
					    "Billing data will be lost.",
					    "Check the system has enough resources."))
	.setField("event", "initNamingFailure")
	.setField("java-exception", exc);
}
public final void initNamingFailure(java.lang.Throwable exc)
{
    LogEvent e  = initNamingFailureEvent();
    if (e.test()) {
	e.log(initNamingFailureMessage(exc));
    }
}

/** Failed to read the configuration.
 *
 * Event logged: error.
 *
 * @param exc The Java exception.
 */
public final LogEvent initConfigFailureEvent()
{
    return getLogEvent("error");
}
public final LogMessage initConfigFailureMessage(java.lang.Throwable exc)
{
    // The message speaks of the server configuration, while the event name is initConfigFailure.
    return getErrorMessage()
	.setExplanation(getErrorExplanation("Failed to read the server configuration.\n"
					    + "Exception was: "
					    + toString(exc) + ".",
					    "Billing data will be lost.",
					    "Check the configuration is valid."))
	.setField("event", "initConfigFailure")
	.setField("java-exception", exc);
}
public final void initConfigFailure(java.lang.Throwable exc)
{
    LogEvent e  = initConfigFailureEvent();
    if (e.test()) {
	e.log(initConfigFailureMessage(exc));
    }
}

/** Failed to process the billing.
 *
 * Event logged: error.
 *
 * @param exc The Java exception.
 */
public final LogEvent restartNamingFailureEvent()
{
    return getLogEvent("error");
}
public final LogMessage restartNamingFailureMessage(java.lang.Throwable exc)
{
    // Same effect and remedy texts as initNamingFailureMessage; only the first line and the event
    // name differ.
    return getErrorMessage()
	.setExplanation(getErrorExplanation("Failed to process the billing.\n"
					    + "Exception was: "
					    + toString(exc) + ".",
					    "Billing data will be lost.",
					    "Check the system has enough resources."))
	.setField("event", "restartNamingFailure")
	.setField("java-exception", exc);
}
public final void restartNamingFailure(java.lang.Throwable exc)
{
    LogEvent e  = restartNamingFailureEvent();
    if (e.test()) {
	e.log(restartNamingFailureMessage(exc));
    }
}

}
