/*
 * Provides one shared set of security and SSL log events, all filed under the "server/security"
 * category. Each event is built from three methods: an ...Event() method that gets a LogEvent for
 * a fixed level string from the LogPolicy base, an ...Message() method that builds a LogMessage
 * with an explanation and named fields, and a logging method that gets the event, calls test(),
 * and builds and logs the message only when test() returns true. Informational messages hold their
 * text in an anonymous object whose toString() runs later. Error messages join their text at once
 * through getErrorExplanation. Extra overloads turn String paths into File and int codes into
 * Integer, then hand off to the main form.
 */
package com.jalnotor.tta.server.security;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import java.io.File;

/**
 * The only constructor is private, so callers reach the methods through POLICY. Every builder
 * depends on the base-class helpers getLogEvent, getMessage, getErrorMessage, getExplanation and
 * getErrorExplanation, plus the static toString overloads it calls as SecurityLogPolicy.toString.
 */
public class SecurityLogPolicy extends LogPolicy {


    /**
     * POLICY is declared before CATEGORY and is built while the class initializes. This works
     * because CATEGORY is a compile-time constant that Java inlines, so the constructor already
     * sees "server/security". If CATEGORY were computed at run time, it would still be null when
     * super(CATEGORY) runs.
     */
    public static final SecurityLogPolicy POLICY = new SecurityLogPolicy();
    /**
     * Every event from this policy is filed under this category string. The level string is chosen
     * separately for each event in its ...Event() method.
     */
    public static final String CATEGORY = "server/security";


    //- METHODS --------------------------------------------------------------


    private SecurityLogPolicy()
    {
            // Hands the category to LogPolicy once. The per-event level names passed to
            // getLogEvent later are the only other thing that tells these events apart at the
            // base-class level.
            super(CATEGORY);
    }
    

    /**
     * Uses the "info" level. Callers that want to check the event before doing work of their own
     * can call this and test() themselves, as securitySTDStart does.
     */
    public final LogEvent  securitySTDStartEvent()
    {
		return  getLogEvent("info");
    }
	

    public final LogMessage  securitySTDStartMessage(String securityType)
    {
			// The explanation text is not joined here. The anonymous object below builds it only
			// when something calls its toString(), so a message that is built but never rendered
			// never concatenates the text.
			return  getMessage()
				.setExplanation(
					getExplanation(
						new Object()
						{
							// securityType is captured by this anonymous class, so it must stay
							// effectively final. Assigning to the parameter inside this method
							// would stop the code from compiling.
							public String  toString()
							{
								return
									"Starting standard security. Active security is " +
									SecurityLogPolicy.toString(securityType)  + ".";
							}
						}
					)
				)
				.setField("event", "securitySTDStart")
				.setField("security-type", securityType);
    }


    /**
     * Shows the logging pattern that every no-result method below follows. It gets the event, asks
     * test(), and only on true builds the message and passes it to log. Nothing is built, and no
     * fields are set, when test() is false.
     */
    public final void  securitySTDStart(String securityType)
    {
		LogEvent  event;

		event = securitySTDStartEvent();
		// This check is what keeps message building off the path when the event will not be
		// logged. Calling the message builder before this check would build the message even when
		// it is then discarded.
		if (event.test())
		{
			event.log(securitySTDStartMessage(securityType));
		}
    }


    public final LogEvent  securitySSLStartEvent()
    {
		// This event and securitySSLStopEvent use "auditinfo" rather than "info". They are also
		// the only two SSL events here that add a "keyword" field.
		return  getLogEvent("auditinfo");
    }
	

    public final LogMessage  securitySSLStartMessage()
    {
			return  getMessage()
				.setExplanation(
					getExplanation(
						new Object()
						{
							public String  toString()
							{
								return  "Starting SSL security.";
							}
						}
					)
				)
				.setField("event", "securitySSLStart")
				.setField("keyword", "sslStart");
    }


    /**
     * Takes no arguments, so the message carries only the fixed text, the event name and the
     * keyword.
     */
    public final void  securitySSLStart()
    {
		LogEvent  event;

		event = securitySSLStartEvent();
		if (event.test())
		{
			event.log(securitySSLStartMessage());
		}
    }


    public final LogEvent  securitySSLNotStartEvent()
    {
		// Uses "info". It records the case where SSL is deliberately left off, as distinct from
		// the failure events further down.
		return  getLogEvent("info");
    }
	

    public final LogMessage  securitySSLNotStartMessage()
    {
			return  getMessage()
				.setExplanation(
					getExplanation(
						new Object()
						{
							public String  toString()
							{
								// The text is fixed, but it is still wrapped in an anonymous
								// object so that every informational message is built the same
								// way.
								return  "SSL security is not desired and is not started.";
							}
						}
					)
				)
				.setField("event", "securitySSLNotStart");
    }


    public final void  securitySSLNotStart()
    {
		LogEvent  event;

		event = securitySSLNotStartEvent();
		if (event.test())
		{
			event.log(securitySSLNotStartMessage());
		}
    }


    public final LogEvent  securitySSLLaunchEvent()
    {
		return  getLogEvent("info");
    }
	

    /**
     * The command line appears twice: inside quotes in the explanation, and unchanged in the
     * "command-line" field.
     */
    public final LogMessage  securitySSLLaunchMessage(String commandLine)
    {
			return  getMessage()
					.setExplanation(
						getExplanation(
							new Object()
							{
								public String  toString()
								{
									return
										"Trying to launch the SSL Daemon with command \"" +
										SecurityLogPolicy.toString(commandLine)  + "\".";
								}
							}
						)
					)
					.setField("event", "securitySSLLaunch")
					.setField("command-line", commandLine);
    }


    /**
     * Only the message builder uses commandLine. The event lookup and the test() check do not
     * depend on it.
     */
    public final void  securitySSLLaunch(String  commandLine)
    {
		LogEvent  event;

		event = securitySSLLaunchEvent();
		if (event.test())
		{
			event.log(securitySSLLaunchMessage(commandLine));
		}
    }


    public final LogEvent  securitySSLExitedEvent()
    {
		// Uses "info" for a normal daemon exit. Unexpected exits are reported by
		// securitySSLUnknownFailure and the securityIErr... events.
		return  getLogEvent("info");
    }
	

    public final LogMessage  securitySSLExitedMessage()
    {
			return  getMessage()
				.setExplanation(
					getExplanation(
						new Object()
						{
							public String  toString()
							{
								// This fixed text is built lazily like the others. It is only
								// rendered if the log side calls toString on the explanation
								// object.
								return  "The SSL Daemon exited successfully.";
							}
						}
					)
				)
				.setField("event", "securitySSLExited");
    }


    public final void  securitySSLExited()
    {
		LogEvent  event;

		event = securitySSLExitedEvent();
		if (event.test())
		{
			event.log(securitySSLExitedMessage());
		}
    }


    public final LogEvent  securitySSLRestartedEvent()
    {
		// Uses "info". Unlike the launch event, a restart carries no command line or other fields
		// apart from "event".
		return  getLogEvent("info");
    }
	

    public final LogMessage  securitySSLRestartedMessage()
    {
			return  getMessage()
				.setExplanation(
					getExplanation(
						new Object()
						{
							public String  toString()
							{
								return  "The SSL Daemon has restarted.";
							}
						}
					)
				)
				.setField("event", "securitySSLRestarted");
    }


    public final void  securitySSLRestarted()
    {
		LogEvent  event;

		event = securitySSLRestartedEvent();
		if (event.test())
		{
			event.log(securitySSLRestartedMessage());
		}
    }


    public final LogEvent  securitySSLStopEvent()
    {
		// Shares the "auditinfo" level with securitySSLStartEvent, so start and stop are recorded
		// at the same level.
		return  getLogEvent("auditinfo");
    }
	

    public final LogMessage  securitySSLStopMessage()
    {
			return  getMessage()
				.setExplanation(
					getExplanation(
						new Object()
						{
							public String  toString()
							{
								return  "Stopping SSL security.";
							}
						}
					)
				)
				.setField("event", "securitySSLStop")
				.setField("keyword", "sslStop");
    }


    public final void  securitySSLStop()
    {
		LogEvent  event;

		event = securitySSLStopEvent();
		if (event.test())
		{
			event.log(securitySSLStopMessage());
		}
    }


    public final LogEvent  securitySSLRemoveFileEvent()
    {
		return  getLogEvent("info");
    }
	

    /**
     * file is captured by the anonymous class, so the text uses whatever the File renders to when
     * toString runs. The File object itself goes into the "file" field.
     */
    public final LogMessage  securitySSLRemoveFileMessage(File  file)
    {
			return  getMessage()
				.setExplanation(
					getExplanation(
						new Object()
						{
							public String  toString()
							{
								return
									"The SSL service is trying to remove file " +
									SecurityLogPolicy.toString(file)  +
									".";
							}
						}
					)
				)
				.setField("event", "securitySSLRemoveFile")
				.setField("file", file);
    }


    /**
     * The main logging form takes a File. The String overloads below turn their argument into a
     * File and end up here.
     */
    public final void  securitySSLRemoveFile(File  file)
    {
		LogEvent  event;

		event = securitySSLRemoveFileEvent();
		if (event.test())
		{
			event.log(securitySSLRemoveFileMessage(file));
		}
    }


    /**
     * new File(file) throws NullPointerException when file is null. A null path therefore fails
     * here instead of reaching the message.
     */
    public final LogMessage  securitySSLRemoveFileMessage(String file)
    {
		return securitySSLRemoveFileMessage(new File(file));
    }

    /**
     * The File is created before test() runs, so a null path throws even when the event would not
     * have been logged.
     */
    public final void  securitySSLRemoveFile(String file)
    {
		 securitySSLRemoveFile(new File(file));
    }

    public final LogEvent  securitySSLCreateFileEvent()
    {
		return  getLogEvent("info");
    }
	

    /**
     * Same shape as securitySSLRemoveFileMessage. Only the verb in the text and the "event" value
     * differ, and the File is stored under the same "file" key.
     */
    public final LogMessage securitySSLCreateFileMessage(File  file)
    {
		return getMessage()
			.setExplanation(
				getExplanation(
					new Object()
					{
						public String  toString()
						{
							return "The SSL service is trying to create file " +
							SecurityLogPolicy.toString(file)  + ".";
						}
					}
				)
			)
			.setField("event", "securitySSLCreateFile")
			.setField("file", file);
    }


    /**
     * The message is built only after test() returns true, as in the other logging methods.
     */
    public final void securitySSLCreateFile(File file)
    {
		LogEvent event;

		event = securitySSLCreateFileEvent();
		if (event.test())
		{
			event.log(securitySSLCreateFileMessage(file));
		}
    }

    /**
     * Converts the path with new File(file) and hands off, so a null String throws
     * NullPointerException here.
     */
    public final LogMessage  securitySSLCreateFileMessage(String file)
    {
		return securitySSLCreateFileMessage(new File(file));
    }

    /**
     * The conversion runs before the event check, so its cost and its null failure happen whether
     * or not the event is logged.
     */
    public final void  securitySSLCreateFile(String file)
    {
		 securitySSLCreateFile(new File(file));
    }

    public final LogEvent  securitySSLReOpenLogsEvent()
    {
		return  getLogEvent("info");
    }
	

    /**
     * Records that the reopen succeeded. Failure is a separate event, securitySSLReOpenLogsFailed,
     * at "error" level.
     */
    public final LogMessage  securitySSLReOpenLogsMessage()
    {
			return  getMessage()
				.setExplanation(
					getExplanation(
						new Object()
						{
							public String  toString()
							{
								return  "The SSL service has reopened its log files.";
							}
						}
					)
				)
				.setField("event", "securitySSLReOpenLogs");
    }


    public final void  securitySSLReOpenLogs()
    {
		LogEvent  event;

		event = securitySSLReOpenLogsEvent();
		if (event.test())
		{
			event.log(securitySSLReOpenLogsMessage());
		}
    }


    /**
     * Uses "info". Enable and disable requests have no matching failure events for SSL in this
     * class, whereas standard security does.
     */
    public final LogEvent  securitySSLEnableEvent()
    {
		return  getLogEvent("info");
    }
	

    public final LogMessage  securitySSLEnableMessage()
    {
			return  getMessage()
				.setExplanation(
					getExplanation(
						new Object()
						{
							public String  toString()
							{
								// The wording describes an attempt, not a result. The outcome has
								// to come from a later event.
								return  "Trying to enable the SSL service.";
							}
						}
					)
				)
				.setField("event", "securitySSLEnable");
    }


    public final void  securitySSLEnable()
    {
		LogEvent  event;

		event = securitySSLEnableEvent();
		if (event.test())
		{
			event.log(securitySSLEnableMessage());
		}
    }


    /**
     * Uses "info", the same level as securitySSLEnableEvent.
     */
    public final LogEvent  securitySSLDisableEvent()
    {
		return  getLogEvent("info");
    }
	

    public final LogMessage  securitySSLDisableMessage()
    {
			return  getMessage()
				.setExplanation(
					getExplanation(
						new Object()
						{
							public String  toString()
							{
								return  "Trying to disable the SSL service.";
							}
						}
					)
				)
				.setField("event", "securitySSLDisable");
    }


    public final void  securitySSLDisable()
    {
		LogEvent  event;

		event = securitySSLDisableEvent();
		if (event.test())
		{
			event.log(securitySSLDisableMessage());
		}
    }


    /**
     * Uses "info". Failure of the same action is reported through securitySTDEnableFailed at
     * "error".
     */
    public final LogEvent  securitySTDEnableEvent()
    {
		return  getLogEvent("info");
    }
	

    public final LogMessage  securitySTDEnableMessage()
    {
			return  getMessage()
				.setExplanation(
					getExplanation(
						new Object()
						{
							public String  toString()
							{
								// Past tense, unlike the SSL enable text. This event reports an
								// action that has finished.
								return  "Enabled standard security.";
							}
						}
					)
				)
				.setField("event", "securitySTDEnable");
    }


    public final void  securitySTDEnable()
    {
		LogEvent  event;

		event = securitySTDEnableEvent();
		if (event.test())
		{
			event.log(securitySTDEnableMessage());
		}
    }


    /**
     * Uses "info". Failure of the same action is reported through securitySTDDisableFailed.
     */
    public final LogEvent  securitySTDDisabledEvent()
    {
		return  getLogEvent("info");
    }
	

    public final LogMessage  securitySTDDisabledMessage()
    {
			return  getMessage()
				.setExplanation(
					getExplanation(
						new Object()
						{
							public String  toString()
							{
								return  "Disabled standard security.";
							}
						}
					)
				)
				.setField("event", "securitySTDDisabled");
    }


    public final void  securitySTDDisabled()
    {
		LogEvent  event;

		event = securitySTDDisabledEvent();
		if (event.test())
		{
			event.log(securitySTDDisabledMessage());
		}
    }


    public final LogEvent  securitySSLLogDirEvent()
    {
		// First of the "error" level events. From here on, most builders use getErrorMessage and
		// getErrorExplanation instead of the lazy informational form.
		return  getLogEvent("error");
    }
	

    public final LogMessage  securitySSLLogDirMessage(File  dir)
    {
			// Here the explanation string is joined as soon as this builder runs. The work is
			// still gated by test() when the builder is reached through securitySSLLogDir.
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"The SSL Daemon log directory, \"" +
						SecurityLogPolicy.toString(dir)  +
						"\",\n" + "does not exist or is not a directory.",
						"The SSL Daemon will not run.",
						"Change the log directory configuration."
					)
				)
				.setField("event", "securitySSLLogDir")
				.setField("file", dir);
    }


    /**
     * dir is used only by the message builder. A null File reaches the message unchanged, and no
     * check is made here.
     */
    public final void  securitySSLLogDir(File  dir)
    {
		LogEvent  event;

		event = securitySSLLogDirEvent();
		if (event.test())
		{
			event.log(securitySSLLogDirMessage(dir));
		}
    }


    /**
     * new File(dir) throws NullPointerException for a null String, before any message is built.
     */
    public final LogMessage  securitySSLLogDirMessage(String dir)
    {
		return securitySSLLogDirMessage(new File(dir));
    }

    /**
     * The path is converted before the event check, so a null dir throws even if the event is
     * filtered out.
     */
    public final void  securitySSLLogDir(String dir)
    {
		 securitySSLLogDir(new File(dir));
    }


    public final LogEvent  securitySSLDataDirEvent()
    {
		return  getLogEvent("error");
    }
	

    /**
     * Same three-part error as the log-directory event. Only the directory name in the text and
     * the suggested configuration change differ.
     */
    public final LogMessage  securitySSLDataDirMessage(File  dir)
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"The SSL Daemon data directory, \"" +
						SecurityLogPolicy.toString(dir)  +
						"\",\n" + "does not exist or is not a directory.",
						"The SSL Daemon will not run.",
						"Change the data directory configuration."
					)
				)
				.setField("event", "securitySSLDataDir")
				.setField("file", dir);
    }


    public final void  securitySSLDataDir(File  dir)
    {
		LogEvent  event;

		event = securitySSLDataDirEvent();
		if (event.test())
		{
			event.log(securitySSLDataDirMessage(dir));
		}
    }


    /**
     * Converts the String with new File(dir) and builds the File-based message.
     */
    public final LogMessage  securitySSLDataDirMessage(String  dir)
    {
		return  securitySSLDataDirMessage(new File(dir));
    }


    public final void  securitySSLDataDir(String  dir)
    {
		securitySSLDataDir(new File(dir));
    }


    /**
     * Uses "error", like the other directory checks.
     */
    public final LogEvent  securitySSLBinDirEvent()
    {
		return  getLogEvent("error");
    }
	

    /**
     * Same shape as the log and data directory messages. The path goes into the text in quotes and
     * into the "file" field.
     */
    public final LogMessage  securitySSLBinDirMessage(File  dir)
    {
			return  getErrorMessage()
					.setExplanation(
						getErrorExplanation(
							"The SSL Daemon binary directory, \"" +
							SecurityLogPolicy.toString(dir)  +
							"\",\n" + "does not exist or is not a directory.",
							"The SSL Daemon will not run.",
							"Change the binary directory configuration."
						)
					)
					.setField("event", "securitySSLBinDir")
					.setField("file", dir);
    }


    public final void  securitySSLBinDir(File dir)
    {
		LogEvent  event;

		event = securitySSLBinDirEvent();
		if (event.test())
		{
			event.log(securitySSLBinDirMessage(dir));
		}
    }


    public final LogMessage  securitySSLBinDirMessage(String dir)
    {
		return securitySSLBinDirMessage(new File(dir));
    }

    /**
     * Hands off to the File form after converting the path, so it has the same null behaviour as
     * the other String overloads.
     */
    public final void  securitySSLBinDir(String dir)
    {
		 securitySSLBinDir(new File(dir));
    }


    public final LogEvent  securitySSLBinEvent()
    {
		return  getLogEvent("error");
    }
	

    /**
     * Unlike the three directory messages, this one reports a path that is missing or is not a
     * regular file.
     */
    public final LogMessage  securitySSLBinMessage(File bin)
    {
			return  getErrorMessage()
					.setExplanation(
						getErrorExplanation(
							"The SSL Daemon binary, \"" +
							SecurityLogPolicy.toString(bin)  +
							"\",\n" + "does not exist or is not a normal file.",
							"The SSL Daemon will not run.",
							"Change the binary file configuration."
						)
					)
					.setField("event", "securitySSLBin")
					.setField("file", bin);
    }


    public final void  securitySSLBin(File bin)
    {
		LogEvent  event;

		event = securitySSLBinEvent();
		if (event.test())
		{
			event.log(securitySSLBinMessage(bin));
		}
    }


    public final LogMessage  securitySSLBinMessage(String bin)
    {
		return securitySSLBinMessage(new File(bin));
    }

    /**
     * Converts the binary path to a File before checking the event.
     */
    public final void  securitySSLBin(String bin)
    {
		 securitySSLBin(new File(bin));
    }

    public final LogEvent  securityLaunchFailedEvent()
    {
		return  getLogEvent("error");
    }
	

    /**
     * The Throwable is rendered into the text after "Exception was: ", and is also stored whole
     * under "java-exception". A structured reader can therefore get at it without parsing the
     * text.
     */
    public final LogMessage  securityLaunchFailedMessage(Throwable  e)
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"Failed to launch the SSL Daemon.\nException was: "
						+ SecurityLogPolicy.toString(e)  + ".",
						"The SSL Daemon will not run.",
						"Fix exception condition."
					)
				)
				.setField("event", "securityLaunchFailed")
				.setField("java-exception", e);
    }


    /**
     * The exception object is passed on as it is. Any rendering is left to
     * SecurityLogPolicy.toString and the log side.
     */
    public final void  securityLaunchFailed(Throwable  e)
    {
		LogEvent  event;

		event = securityLaunchFailedEvent();
		if (event.test())
		{
			event.log(securityLaunchFailedMessage(e));
		}
    }


    public final LogEvent  securitySSLNoConnectionEvent()
    {
		return  getLogEvent("error");
    }
	

    /**
     * Differs from securityLaunchFailedMessage in its consequence line. The daemon was launched,
     * but only secure connections are affected.
     */
    public final LogMessage  securitySSLNoConnectionMessage(Throwable  e)
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"Launched the SSL Daemon but could not communicate with it.\nException was: "
						+ SecurityLogPolicy.toString(e)  + ".",
						"Secure (SSL) connections will not be enabled.",
						"Fix exception condition."
					)
				)
				.setField("event", "securitySSLNoConnection")
				.setField("java-exception", e);
    }


    public final void  securitySSLNoConnection(Throwable  e)
    {
		LogEvent  event;

		event = securitySSLNoConnectionEvent();
		if (event.test())
		{
			event.log(securitySSLNoConnectionMessage(e));
		}
    }


    public final LogEvent  securitySSLNoSecureFileEvent()
    {
		return  getLogEvent("error");
    }
	

    /**
     * The explanation spans three lines joined with newlines, and the exception comes last.
     */
    public final LogMessage  securitySSLNoSecureFileMessage(Throwable  e)
    {
			return  getErrorMessage()
					.setExplanation(
						getErrorExplanation(
							"Launched the SSL Daemon, but couldn't create the secure file needed\n"
							+ "by the web server to inform the clients they can use SSL connections.\n"
							+ "Exception was: "
							+ SecurityLogPolicy.toString(e)  + ".",
							"Secure (SSL) connections will not be enabled.",
							"Fix exception condition."
						)
					)
					.setField("event", "securitySSLNoSecureFile")
					.setField("java-exception", e);
    }


    public final void  securitySSLNoSecureFile(Throwable  e)
    {
		LogEvent  event;

		event = securitySSLNoSecureFileEvent();
		if (event.test())
		{
			event.log(securitySSLNoSecureFileMessage(e));
		}
    }


    public final LogEvent  securitySSLUnknownFailureEvent()
    {
		return  getLogEvent("error");
    }
	

    /**
     * Takes an Integer, so a null exit code is accepted and passed to both the text and the
     * "external-prog-exit-code" field.
     */
    public final LogMessage  securitySSLUnknownFailureMessage(Integer exit)
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"The SSL Daemon has unexpectedly failed.\nError code was: "
						+ SecurityLogPolicy.toString(exit)  + ".",
						"Secure (SSL) connections will be disabled.",
						"Please contact Support. "
					)
				)
				.setField("event", "securitySSLUnknownFailure")
				.setField("external-prog-exit-code", exit);
    }


    public final void  securitySSLUnknownFailure(Integer exit)
    {
		LogEvent  event;

		event = securitySSLUnknownFailureEvent();
		if (event.test())
		{
			event.log(securitySSLUnknownFailureMessage(exit));
		}
    }


    public final LogMessage  securitySSLUnknownFailureMessage(int exit)
    {
		// Boxes the primitive with Integer.valueOf and hands off, so the int and Integer forms
		// give the same message.
		return securitySSLUnknownFailureMessage(Integer.valueOf(exit));
    }

    public final void  securitySSLUnknownFailure(int exit)
    {
		 // For example, securitySSLUnknownFailure(2) boxes 2 and calls
		 // securitySSLUnknownFailure(Integer), which then runs the usual event check.
		 securitySSLUnknownFailure(Integer.valueOf(exit));
    }

    public final LogEvent  securitySSLConfigFailureEvent()
    {
		return  getLogEvent("error");
    }
	

    /**
     * Unlike most exception messages here, the remedy is a restart, and the consequence concerns
     * user connections in general.
     */
    public final LogMessage  securitySSLConfigFailureMessage(Throwable  e)
    {
			return  getErrorMessage()
					.setExplanation(
						getErrorExplanation(
							"Failed to modify the security configuration. The configuration may\n"
							+ "be incorrect.\nException was: "
							+ SecurityLogPolicy.toString(e)  + ".",
							"User connections may fail.",
							"Restart the server."
						)
					)
					.setField("event", "securitySSLConfigFailure")
					.setField("java-exception", e);
    }


    public final void  securitySSLConfigFailure(Throwable  e)
    {
		LogEvent  event;

		event = securitySSLConfigFailureEvent();
		if (event.test())
		{
			event.log(securitySSLConfigFailureMessage(e));
		}
    }


    public final LogEvent  securitySSLAlreadyActiveEvent()
    {
		return  getLogEvent("error");
    }
	

    /**
     * Takes no arguments. It reports a mismatch between the startup state and the stored
     * configuration.
     */
    public final LogMessage  securitySSLAlreadyActiveMessage()
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"Configuration mismatch: security services are just starting, but\n"
						+ "according to the configuration the SSL Daemon is already active.",
						"Secure (SSL) connections may fail.",
						"Restart the server."
					)
				)
				.setField("event", "securitySSLAlreadyActive");
    }


    public final void  securitySSLAlreadyActive()
    {
		LogEvent  event;

		event = securitySSLAlreadyActiveEvent();
		if (event.test())
		{
			event.log(securitySSLAlreadyActiveMessage());
		}
    }


    public final LogEvent  securitySSLReOpenLogsFailedEvent()
    {
		return  getLogEvent("error");
    }
	

    /**
     * The consequence string spans two lines, so the explanation can be longer than the usual
     * three lines.
     */
    public final LogMessage  securitySSLReOpenLogsFailedMessage()
    {
			return  getErrorMessage()
					.setExplanation(
						getErrorExplanation(
							"The ssl service failed to reopen its log files.",
							"Archiving of the SSL Daemon logs may have failed. There may be\n"
							+ "a problem with the connection to the SSL Daemon.",
							"Restart the server."
						)
					)
					.setField("event", "securitySSLReOpenLogsFailed");
    }


    public final void  securitySSLReOpenLogsFailed()
    {
		LogEvent  event;

		event = securitySSLReOpenLogsFailedEvent();
		if (event.test())
		{
			event.log(securitySSLReOpenLogsFailedMessage());
		}
    }


    public final LogEvent  securitySSLFailedReduceEvent()
    {
		// Uses "fatalerror". This event and securitySSLFailedStop share the same first explanation
		// sentence and differ only in the stated consequence.
		return  getLogEvent("fatalerror");
    }
	

    public final LogMessage  securitySSLFailedReduceMessage()
    {
			// The consequence says the server keeps running without SSL. Compare
			// securitySSLFailedStopMessage, where the server stops.
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"The SSL service has failed.",
						"The server will continue, but secure (SSL) connections will be disabled.",
						"Restart the server."
					)
				)
				.setField("event", "securitySSLFailedReduce");
    }


    public final void  securitySSLFailedReduce()
    {
		LogEvent  event;

		event = securitySSLFailedReduceEvent();
		if (event.test())
		{
			event.log(securitySSLFailedReduceMessage());
		}
    }


    public final LogEvent  securitySSLFailedStopEvent()
    {
		// Also "fatalerror". A reader tells it apart from the reduce case by the "event" field.
		return  getLogEvent("fatalerror");
    }
	

    public final LogMessage  securitySSLFailedStopMessage()
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"The SSL service has failed.",
						"The server will stop.",
						"Restart the server."
					)
				)
				.setField("event", "securitySSLFailedStop");
    }


    public final void  securitySSLFailedStop()
    {
		LogEvent  event;

		event = securitySSLFailedStopEvent();
		if (event.test())
		{
			event.log(securitySSLFailedStopMessage());
		}
    }


    public final LogEvent  securityMechSetupFailedEvent()
    {
		return  getLogEvent("error");
    }
	

    /**
     * The "error" level counterpart of securitySetupFailedMessage. The text and the
     * "security-type" field are the same in shape, but the consequence says security was reduced,
     * not that the server shuts down.
     */
    public final LogMessage  securityMechSetupFailedMessage(String securityType)
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"The security service " +
						SecurityLogPolicy.toString(securityType)  +
						" has failed to start.",
						"The server has been configured to reduce security.",
						"Check security error messages for the problem."
					)
				)
				.setField("event", "securityMechSetupFailed")
				.setField("security-type", securityType);
    }


    public final void  securityMechSetupFailed(String securityType)
    {
		LogEvent  event;

		event = securityMechSetupFailedEvent();
		if (event.test())
		{
			event.log(securityMechSetupFailedMessage(securityType));
		}
    }


    public final LogEvent  securitySSLAddSecurityDesiredFailedEvent()
    {
		return  getLogEvent("error");
    }
	

    /**
     * The exception text is placed after a newline, and the same Throwable is stored under
     * "java-exception".
     */
    public final LogMessage  securitySSLAddSecurityDesiredFailedMessage(Throwable  e)
    {
			return  getErrorMessage()
					.setExplanation(
						getErrorExplanation(
							"Couldn't add SSL connections to the list of available connection types.\nException was: "
							+ SecurityLogPolicy.toString(e)  + ".",
							"The SSL service may fail to start.",
							"Stop the server, start security, and then start the server."
						)
					)
					.setField("event", "securitySSLAddSecurityDesiredFailed")
					.setField("java-exception", e);
    }


    /**
     * Logs securitySSLAddSecurityDesiredFailed event.
     *
     * @param e source exceptions
     */
    public final void  securitySSLAddSecurityDesiredFailed(Throwable  e)
    {
		LogEvent  event;

		event = securitySSLAddSecurityDesiredFailedEvent();
		if (event.test())
		{
			event.log(securitySSLAddSecurityDesiredFailedMessage(e));
		}
    }


    public final LogEvent  securitySSLRemoveSecurityDesiredFailedEvent()
    {
		return  getLogEvent("error");
    }
	

    /**
     * Mirrors the add case. Only the verb in the first sentence and the "event" value differ.
     */
    public final LogMessage  securitySSLRemoveSecurityDesiredFailedMessage(Throwable  e)
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"Couldn't remove SSL connections from the list of available connection types.\nException was: "
						+ SecurityLogPolicy.toString(e)  + ".",
						"The SSL service may fail to start.",
						"Stop the server, start security, and then start the server."
					)
				)
				.setField("event", "securitySSLRemoveSecurityDesiredFailed")
				.setField("java-exception", e);
    }


    public final void  securitySSLRemoveSecurityDesiredFailed(Throwable  e)
    {
		LogEvent  event;

		event = securitySSLRemoveSecurityDesiredFailedEvent();
		if (event.test())
		{
			event.log(securitySSLRemoveSecurityDesiredFailedMessage(e));
		}
    }


    public final LogEvent  securitySSLAddListenerFailedEvent()
    {
		return  getLogEvent("error");
    }
	

    public final LogMessage  securitySSLAddListenerFailedMessage(Throwable  e)
    {
			// The consequence and remedy mention a stop option that depends on the listener. The
			// SSL service itself still starts.
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"Failed to add a ConfigChangeListener.\nException was: "
						+ SecurityLogPolicy.toString(e)  + ".",
						"The SSL service will start, but \"lorranix stop --keep\" will not work.",
						"If you need the --keep option, try restarting the server."
					)
				)
				.setField("event", "securitySSLAddListenerFailed")
				.setField("java-exception", e);
    }


    /**
     * Logs securitySSLAddListenerFailed event.
     *
     * @param e source exceptions
     */
    public final void  securitySSLAddListenerFailed(Throwable  e)
    {
		LogEvent  event;

		event = securitySSLAddListenerFailedEvent();
		if (event.test())
		{
			event.log(securitySSLAddListenerFailedMessage(e));
		}
    }

    public final LogEvent  securitySSLExternalBindAddressesFailedEvent()
    {
		return  getLogEvent("error");
    }
	

    public final LogMessage  securitySSLExternalBindAddressesFailedMessage(Throwable  e)
    {
			// The first part spans three lines: the discovery failure, a hint about networking,
			// and the exception.
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"Failed to discover the network interfaces on this system.\nThere may be a problem with networking.\nException was: "
						+ SecurityLogPolicy.toString(e)  + ".",
						"The server may not work correctly.",
						"Check this system's network configuration. Restart the server."
					)
				)
				.setField("event", "securitySSLExternalBindAddressesFailed")
				.setField("java-exception", e);
    }


    /**
     * Logs securitySSLExternalBindAddressesFailed event.
     *
     * @param e source exceptions
     */
    public final void  securitySSLExternalBindAddressesFailed(Throwable  e)
    {
		LogEvent  event;

		event = securitySSLExternalBindAddressesFailedEvent();
		if (event.test())
		{
			event.log(securitySSLExternalBindAddressesFailedMessage(e));
		}
    }


    public final LogEvent  securitySSLDaemonStopFailedEvent()
    {
		return  getLogEvent("error");
    }
	

    public final LogMessage  securitySSLDaemonStopFailedMessage(Throwable  e)
    {
			// The consequence says the server is not affected, even though the level is "error".
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"Error trying to stop the SSL Daemon.\nException was: "
						+ SecurityLogPolicy.toString(e)  + ".",
						"The SSL Daemon may still be running. The server should not be affected.",
						"If the SSL Daemon is still running, kill it manually."
					)
				)
				.setField("event", "securitySSLDaemonStopFailed")
				.setField("java-exception", e);
    }


    /**
     * Logs securitySSLDaemonStopFailed event.
     *
     * @param e source exceptions
     */
    public final void  securitySSLDaemonStopFailed(Throwable  e)
    {
		LogEvent  event;

		event = securitySSLDaemonStopFailedEvent();
		if (event.test())
		{
			event.log(securitySSLDaemonStopFailedMessage(e));
		}
    }


    public final LogEvent  securitySSLConfigChangeFailedEvent()
    {
		return  getLogEvent("error");
    }
	

    public final LogMessage  securitySSLConfigChangeFailedMessage(Throwable  e)
    {
			// Despite the event name, the text reports that the daemon could not be contacted.
			return  getErrorMessage()
					.setExplanation(
						getErrorExplanation(
							"Failed to contact the SSL Daemon. It might not be running.\nException was: "
							+ SecurityLogPolicy.toString(e)  + ".",
							"Secure connections may not work.",
							"Try restarting the server."
						)
					)
					.setField("event", "securitySSLConfigChangeFailed")
					.setField("java-exception", e);
    }


    public final void  securitySSLConfigChangeFailed(Throwable  e)
    {
		LogEvent  event;

		event = securitySSLConfigChangeFailedEvent();
		if (event.test())
		{
			event.log(securitySSLConfigChangeFailedMessage(e));
		}
    }


    public final LogEvent  securitySSLDropSecureFailedEvent()
    {
		return  getLogEvent("error");
    }
	

    public final LogMessage  securitySSLDropSecureFailedMessage(Throwable  e)
    {
			// Reports a failure while dropping users who are on secure connections. The exception
			// is kept in both the text and the field.
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"Error trying to disconnect users currently using secure connections.\nException was: "
						+ SecurityLogPolicy.toString(e)  + ".",
						"Some user connections may be in an invalid state.",
						"Try restarting the server."
					)
				)
				.setField("event", "securitySSLDropSecureFailed")
				.setField("java-exception", e);
    }


    public final void  securitySSLDropSecureFailed(Throwable  e)
    {
		LogEvent  event;

		event = securitySSLDropSecureFailedEvent();
		if (event.test())
		{
			event.log(securitySSLDropSecureFailedMessage(e));
		}
    }


    public final LogEvent  securitySTDNotInstalledEvent()
    {
		return  getLogEvent("error");
    }
	

    /**
     * Takes no arguments. It is the only standard-security failure here that carries no exception.
     */
    public final LogMessage  securitySTDNotInstalledMessage()
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"Failed to enable standard security because it is not installed.",
						"Users configured for standard connections will not be able to log in.",
						"Check your configuration."
					)
				)
				.setField("event", "securitySTDNotInstalled");
    }


    public final void  securitySTDNotInstalled()
    {
		LogEvent  event;

		event = securitySTDNotInstalledEvent();
		if (event.test())
		{
			event.log(securitySTDNotInstalledMessage());
		}
    }


    public final LogEvent  securitySTDEnableFailedEvent()
    {
		return  getLogEvent("error");
    }
	

    /**
     * Paired with securitySTDEnableFailedMessage's disable counterpart below. The consequence
     * wording differs: users "may not" log in here, and "may still" log in there.
     */
    public final LogMessage  securitySTDEnableFailedMessage(Throwable  e)
    {
			return  getErrorMessage()
					.setExplanation(
						getErrorExplanation(
							"Failed to enable standard security.\nException was: "
							+ SecurityLogPolicy.toString(e)  + ".",
							"Users configured for standard connections may not be able to log in.",
							"Try restarting the server."
						)
					)
					.setField("event", "securitySTDEnableFailed")
					.setField("java-exception", e);
    }


    public final void  securitySTDEnableFailed(Throwable  e)
    {
		LogEvent  event;

		event = securitySTDEnableFailedEvent();
		if (event.test())
		{
			event.log(securitySTDEnableFailedMessage(e));
		}
    }


    public final LogEvent  securitySTDDisableFailedEvent()
    {
		return  getLogEvent("error");
    }
	

    /**
     * The consequence is the opposite of the enable case. Users may keep access that was meant to
     * be removed.
     */
    public final LogMessage  securitySTDDisableFailedMessage(Throwable  e)
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"Failed to disable standard security.\nException was: "
						+ SecurityLogPolicy.toString(e)  + ".",
						"Users configured for standard connections may still be able to log in.",
						"Try restarting the server."
					)
				)
				.setField("event", "securitySTDDisableFailed")
				.setField("java-exception", e);
    }


    public final void  securitySTDDisableFailed(Throwable  e)
    {
		LogEvent  event;

		event = securitySTDDisableFailedEvent();
		if (event.test())
		{
			event.log(securitySTDDisableFailedMessage(e));
		}
    }


    public final LogEvent  securitySTDStartFailedEvent()
    {
		return  getLogEvent("error");
    }
	

    /**
     * The consequence uses "will not", matching securitySTDNotInstalledMessage rather than the
     * softer enable-failure wording.
     */
    public final LogMessage  securitySTDStartFailedMessage(Throwable  e)
    {
			return  getErrorMessage()
					.setExplanation(
						getErrorExplanation(
							"Failed to start standard security.\nException was: "
							+ SecurityLogPolicy.toString(e)  + ".",
							"Users configured for standard connections will not be able to log in.",
							"Try restarting the server."
						)
					)
					.setField("event", "securitySTDStartFailed")
					.setField("java-exception", e);
    }


    public final void  securitySTDStartFailed(Throwable  e)
    {
		LogEvent  event;

		event = securitySTDStartFailedEvent();
		if (event.test())
		{
			event.log(securitySTDStartFailedMessage(e));
		}
    }


    public final LogEvent  securitySetupFailedEvent()
    {
		// Uses "fatalerror", whereas securityMechSetupFailedEvent uses "error" for the same kind
		// of failure.
		return  getLogEvent("fatalerror");
    }


    /**
     * Same text shape as securityMechSetupFailedMessage. The consequence here is shutdown, not
     * reduced security.
     */
    public final LogMessage  securitySetupFailedMessage(String securityType)
    {
			return  getErrorMessage()
					.setExplanation(
						getErrorExplanation(
							"The security service " +
							SecurityLogPolicy.toString(securityType)  +
							" has failed to start.",
							"The server has been configured to shut down.",
							"Check security error messages for the problem."
						)
					)
					.setField("event", "securitySetupFailed")
					.setField("security-type", securityType);
    }


    public final void  securitySetupFailed(String securityType)
    {
		LogEvent  event;

		event = securitySetupFailedEvent();
		if (event.test())
		{
			event.log(securitySetupFailedMessage(securityType));
		}
    }


    public final LogEvent  securityIErrWrongArgsEvent()
    {
		return  getLogEvent("fatalerror");
    }
	

    /**
     * Takes both the exit code and the launch command. Unlike securitySSLLaunchMessage, the
     * command is added to the text without surrounding quotes.
     */
    public final LogMessage  securityIErrWrongArgsMessage(Integer exit, String cmd)
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"The SSL Daemon has exited with exit code " +
						SecurityLogPolicy.toString(exit)  +
						".\nThe SSL Daemon couldn't parse its command-line arguments.\n"
						+ "Launch command was: "
						+ SecurityLogPolicy.toString(cmd),
						"Secure connections to this server are disabled.\n"
						+ "If the Secure Global Desktop server is configured to stop when the\n"
						+ "SSL Daemon fails to start, then the server will now stop and all\n"
						+ "connections will be disabled.",
						"Check your configuration has not been corrupted."
					)
				)
				.setField("event", "securityIErrWrongArgs")
				.setField("external-prog-exit-code", exit)
				.setField("command-line", cmd);
    }


    /**
     * Both arguments are passed through unchanged. A null cmd or exit reaches the message as it
     * is.
     */
    public final void  securityIErrWrongArgs(Integer exit, String cmd)
    {
		LogEvent  event;

		event = securityIErrWrongArgsEvent();
		if (event.test())
		{
			event.log(securityIErrWrongArgsMessage(exit, cmd));
		}
    }


    /**
     * Boxes only the exit code. cmd is a String already and needs no conversion.
     */
    public final LogMessage  securityIErrWrongArgsMessage(int exit, String cmd)
    {
			return securityIErrWrongArgsMessage(Integer.valueOf(exit), cmd);
    }

    public final void  securityIErrWrongArgs(int exit, String cmd)
    {
		 securityIErrWrongArgs(Integer.valueOf(exit), cmd);
    }

    public final LogEvent  securityIErrLoopBackEvent()
    {
		return  getLogEvent("fatalerror");
    }
	

    /**
     * Shares the common consequence text of the securityIErr... messages and stores only the exit
     * code as a field.
     */
    public final LogMessage  securityIErrLoopBackMessage(Integer exit)
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"The SSL Daemon has exited with exit code " +
						SecurityLogPolicy.toString(exit)  +
						".\nThere is a problem with the configuration of this system's loopback address.",
						"Secure connections to this server are disabled.\n"
							+ "If the Secure Global Desktop server is configured to stop when the\n"
							+ "SSL Daemon fails to start, then the server will now stop and all\n"
							+ "connections will be disabled.",
						"Fix your network configuration."
					)
				)
				.setField("event", "securityIErrLoopBack")
				.setField("external-prog-exit-code", exit);
    }


    public final void  securityIErrLoopBack(Integer exit)
    {
		LogEvent  event;

		event = securityIErrLoopBackEvent();
		if (event.test())
		{
			event.log(securityIErrLoopBackMessage(exit));
		}
    }


    public final LogMessage  securityIErrLoopBackMessage(int exit)
    {
		return securityIErrLoopBackMessage(Integer.valueOf(exit));
    }

    public final void  securityIErrLoopBack(int exit)
    {
		 securityIErrLoopBack(Integer.valueOf(exit));
    }

    public final LogEvent  securityIErrBindEvent()
    {
		return  getLogEvent("fatalerror");
    }
	

    /**
     * The port appears in the text and under "ip-port", and the exit code under
     * "external-prog-exit-code".
     */
    public final LogMessage  securityIErrBindMessage(Integer exit, Integer port)
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"The SSL Daemon has exited with exit code " +
						SecurityLogPolicy.toString(exit)  +
						".\nCan't bind to the configured port, " +
						SecurityLogPolicy.toString(port)  +
						".\nAnother process may be using that port.",
						"Secure connections to this server are disabled.\n"
							+ "If the Secure Global Desktop server is configured to stop when the\n"
							+ "SSL Daemon fails to start, then the server will now stop and all\n"
							+ "connections will be disabled.",
						"Check /etc/services, and make sure no other process listens on this port."
					)
				)
				.setField("event", "securityIErrBind")
				.setField("external-prog-exit-code", exit)
				.setField("ip-port", port);
    }


    public final void  securityIErrBind(Integer exit, Integer port)
    {
		LogEvent  event;

		event = securityIErrBindEvent();
		if (event.test())
		{
			event.log(securityIErrBindMessage(exit, port));
		}
    }


    /**
     * This and the five methods below cover every mix of int and Integer for exit and port.
     * Because of that, any call matches one overload exactly. With only some mixes present, a call
     * such as (Integer, int) could match several overloads through boxing and be rejected as
     * ambiguous.
     */
    public final LogMessage  securityIErrBindMessage(int exit, Integer port)
    {
			return securityIErrBindMessage(Integer.valueOf(exit), port);
    }

    /**
     * For example, securityIErrBindMessage(1, 8443) boxes both values with Integer.valueOf and
     * calls the (Integer, Integer) builder.
     */
    public final LogMessage  securityIErrBindMessage(int exit, int port)
    {
			return securityIErrBindMessage(Integer.valueOf(exit), Integer.valueOf(port));
    }

    public final void  securityIErrBind(int exit, Integer port)
    {
		 securityIErrBind(Integer.valueOf(exit), port);
    }

    public final void  securityIErrBind(int exit, int port)
    {
		 securityIErrBind(Integer.valueOf(exit), Integer.valueOf(port));
    }

    /**
     * Boxes only the port. A null exit Integer is passed through to the main builder unchanged.
     */
    public final LogMessage  securityIErrBindMessage(Integer exit, int port)
    {
		return securityIErrBindMessage(exit, Integer.valueOf(port));
    }

    public final void  securityIErrBind(Integer exit, int port)
    {
		 securityIErrBind(exit, Integer.valueOf(port));
    }

    public final LogEvent  securityIErrListenEvent()
    {
		return  getLogEvent("fatalerror");
    }
	

    /**
     * Same fields as the bind message. The explanation points to the daemon's own logs rather than
     * to other processes on the port.
     */
    public final LogMessage  securityIErrListenMessage(Integer exit, Integer port)
    {
			return  getErrorMessage()
					.setExplanation(
						getErrorExplanation(
							"The SSL Daemon has exited with exit code " +
							SecurityLogPolicy.toString(exit)  +
							".\nCan't listen on the configured port, " +
							SecurityLogPolicy.toString(port)  +
							".",
							"Secure connections to this server are disabled.\n"
								+ "If the Secure Global Desktop server is configured to stop when the\n"
								+ "SSL Daemon fails to start, then the server will now stop and all\n"
								+ "connections will be disabled.",
							"Check the SSL Daemon logs for more information."
						)
					)
					.setField("event", "securityIErrListen")
					.setField("external-prog-exit-code", exit)
					.setField("ip-port", port);
    }


    public final void  securityIErrListen(Integer exit, Integer port)
    {
		LogEvent  event;

		event = securityIErrListenEvent();
		if (event.test())
		{
			event.log(securityIErrListenMessage(exit, port));
		}
    }


    /**
     * Together with the other five overloads around it, this gives the listen event the full set
     * of int and Integer combinations, as for the bind event.
     */
    public final LogMessage  securityIErrListenMessage(int exit, Integer port)
    {
			return securityIErrListenMessage(Integer.valueOf(exit), port);
    }

    public final LogMessage  securityIErrListenMessage(int exit, int port)
    {
			return securityIErrListenMessage(Integer.valueOf(exit), Integer.valueOf(port));
    }

    public final void  securityIErrListen(int exit, Integer port)
    {
		 securityIErrListen(Integer.valueOf(exit), port);
    }

    public final void  securityIErrListen(int exit, int port)
    {
		 securityIErrListen(Integer.valueOf(exit), Integer.valueOf(port));
    }

    public final LogMessage  securityIErrListenMessage(Integer exit, int port)
    {
		return securityIErrListenMessage(exit, Integer.valueOf(port));
    }

    public final void  securityIErrListen(Integer exit, int port)
    {
		 securityIErrListen(exit, Integer.valueOf(port));
    }

    public final LogEvent  securityIErrConnectEvent()
    {
		return  getLogEvent("fatalerror");
    }
	

    /**
     * Its consequence text differs from the other securityIErr... messages. It warns that all
     * connections may be disabled and does not mention the configured stop behaviour.
     */
    public final LogMessage  securityIErrConnectMessage(Integer exit)
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"The SSL Daemon has exited with exit code " +
						SecurityLogPolicy.toString(exit)  +
							".\nFailed to contact the JServer. The JServer may not be running, or there\n"
						+ "may be network problems.",
						"Secure connections to this server are disabled.\n"
							+ "All connections may be disabled.",
						"Try restarting the server."
					)
				)
				.setField("event", "securityIErrConnect")
				.setField("external-prog-exit-code", exit);
    }


    public final void  securityIErrConnect(Integer exit)
    {
		LogEvent  event;

		event = securityIErrConnectEvent();
		if (event.test())
		{
			event.log(securityIErrConnectMessage(exit));
		}
    }


    /**
     * Builds the message for an int exit code by boxing it into an Integer.
     */
    public final LogMessage  securityIErrConnectMessage(int exit)
    {
		return securityIErrConnectMessage(Integer.valueOf(exit));
    }

    /**
     * Boxes the exit code and calls the Integer logging form, which performs the event check.
     */
    public final void  securityIErrConnect(int exit)
    {
		 securityIErrConnect(Integer.valueOf(exit));
    }


    public final LogEvent  securityIErrCallBackEvent()
    {
		return  getLogEvent("fatalerror");
    }
	

    /**
     * Reports an unrecoverable internal error. Only the exit code goes into the fields.
     */
    public final LogMessage  securityIErrCallBackMessage(Integer exit)
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"The SSL Daemon has exited with exit code " +
						SecurityLogPolicy.toString(exit)  +
						".\nInternal error - unrecoverable.",
						"Secure connections to this server are disabled.\n"
							+ "If the Secure Global Desktop server is configured to stop when the\n"
							+ "SSL Daemon fails to start, then the server will now stop and all\n"
							+ "connections will be disabled.",
						"Try restarting the server."
					)
				)
				.setField("event", "securityIErrCallBack")
				.setField("external-prog-exit-code", exit);
    }


    public final void  securityIErrCallBack(Integer exit)
    {
		LogEvent  event;

		event = securityIErrCallBackEvent();
		if (event.test())
		{
			event.log(securityIErrCallBackMessage(exit));
		}
    }


    public final LogMessage  securityIErrCallBackMessage(int exit)
    {
		return securityIErrCallBackMessage(Integer.valueOf(exit));
    }

    public final void  securityIErrCallBack(int exit)
    {
		 securityIErrCallBack(Integer.valueOf(exit));
    }

    public final LogEvent  securityIErrForwardSockEvent()
    {
		return  getLogEvent("fatalerror");
    }
	

    /**
     * Same structure as securityIErrCallBackMessage, with a different reason line.
     */
    public final LogMessage  securityIErrForwardSockMessage(Integer exit)
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"The SSL Daemon has exited with exit code " +
						SecurityLogPolicy.toString(exit)  +
						".\nFailed to connect the JServer.",
						"Secure connections to this server are disabled.\n"
						+ "If the Secure Global Desktop server is configured to stop when the\n"
						+ "SSL Daemon fails to start, then the server will now stop and all\n"
						+ "connections will be disabled.",
						"Try restarting the server."
					)
				)
				.setField("event", "securityIErrForwardSock")
				.setField("external-prog-exit-code", exit);
    }


    public final void  securityIErrForwardSock(Integer exit)
    {
		LogEvent  event;

		event = securityIErrForwardSockEvent();
		if (event.test())
		{
			event.log(securityIErrForwardSockMessage(exit));
		}
    }


    public final LogMessage  securityIErrForwardSockMessage(int exit)
    {
		return securityIErrForwardSockMessage(Integer.valueOf(exit));
    }

    public final void  securityIErrForwardSock(int exit)
    {
		 securityIErrForwardSock(Integer.valueOf(exit));
    }

    public final LogEvent  securityIErrProcFileEvent()
    {
		return  getLogEvent("fatalerror");
    }
	

    /**
     * The remedy points to file permissions, since the reported cause is a file that could not be
     * opened.
     */
    public final LogMessage  securityIErrProcFileMessage(Integer exit)
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"The SSL Daemon has exited with exit code " +
						SecurityLogPolicy.toString(exit)  +
						".\nCouldn't open the file containing the process number.",
						"Secure connections to this server are disabled.\n"
						+ "If the Secure Global Desktop server is configured to stop when the\n"
						+ "SSL Daemon fails to start, then the server will now stop and all\n"
						+ "connections will be disabled.",
						"Check the file permissions in the Security Pack directory."
					)
				)
				.setField("event", "securityIErrProcFile")
				.setField("external-prog-exit-code", exit);
    }


    public final void  securityIErrProcFile(Integer exit)
    {
		LogEvent  event;

		event = securityIErrProcFileEvent();
		if (event.test())
		{
			event.log(securityIErrProcFileMessage(exit));
		}
    }


    public final LogMessage  securityIErrProcFileMessage(int exit)
    {
		return securityIErrProcFileMessage(Integer.valueOf(exit));
    }

    public final void  securityIErrProcFile(int exit)
    {
		 securityIErrProcFile(Integer.valueOf(exit));
    }

    public final LogEvent  securityIErrNotRootEvent()
    {
		return  getLogEvent("fatalerror");
    }
	

    /**
     * Same common consequence text. The remedy is to run the server with root rights.
     */
    public final LogMessage  securityIErrNotRootMessage(Integer exit)
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"The SSL Daemon has exited with exit code " +
						SecurityLogPolicy.toString(exit)  +
						".\nThe SSL Daemon was not running as root.",
						"Secure connections to this server are disabled.\n"
							+ "If the Secure Global Desktop server is configured to stop when the\n"
							+ "SSL Daemon fails to start, then the server will now stop and all\n"
							+ "connections will be disabled.",
						"Run the server as root."
					)
				)
				.setField("event", "securityIErrNotRoot")
				.setField("external-prog-exit-code", exit);
    }


    public final void  securityIErrNotRoot(Integer exit)
    {
		LogEvent  event;

		event = securityIErrNotRootEvent();
		if (event.test())
		{
			event.log(securityIErrNotRootMessage(exit));
		}
    }


    public final LogMessage  securityIErrNotRootMessage(int exit)
    {
	    return securityIErrNotRootMessage(Integer.valueOf(exit));
    }

    public final void  securityIErrNotRoot(int exit)
    {
		 securityIErrNotRoot(Integer.valueOf(exit));
    }

    public final LogEvent  securityIErrNoCertEvent()
    {
		return  getLogEvent("fatalerror");
    }
	

    /**
     * Only the exit code is recorded. No certificate path is passed in or stored.
     */
    public final LogMessage  securityIErrNoCertMessage(Integer exit)
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"The SSL Daemon has exited with exit code " +
						SecurityLogPolicy.toString(exit)  +
						".\nCouldn't find the certificate file.",
						"Secure connections to this server are disabled.\n"
							+ "If the Secure Global Desktop server is configured to stop when the\n"
							+ "SSL Daemon fails to start, then the server will now stop and all\n"
							+ "connections will be disabled.",
						"Install an X.509 server certificate for this server."
					)
				)
				.setField("event", "securityIErrNoCert")
				.setField("external-prog-exit-code", exit);
    }


    public final void  securityIErrNoCert(Integer exit)
    {
		LogEvent  event;

		event = securityIErrNoCertEvent();
		if (event.test())
		{
			event.log(securityIErrNoCertMessage(exit));
		}
    }


    public final LogMessage  securityIErrNoCertMessage(int exit)
    {
	    return securityIErrNoCertMessage(Integer.valueOf(exit));
    }

    public final void  securityIErrNoCert(int exit)
    {
		 securityIErrNoCert(Integer.valueOf(exit));
    }

    public final LogEvent  securityIErrNoLogDirEvent()
    {
		return  getLogEvent("fatalerror");
    }
	

    /**
     * logDir goes only into the "file" field. The explanation text says the directory is invalid
     * without naming it.
     */
    public final LogMessage  securityIErrNoLogDirMessage(Integer exit, File logDir)
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"The SSL Daemon has exited with exit code " +
						SecurityLogPolicy.toString(exit)  +
						".\n" + "The configured logging directory is not valid.",
						"Secure connections to this server are disabled.\n"
							+ "If the Secure Global Desktop server is configured to stop when the\n"
							+ "SSL Daemon fails to start, then the server will now stop and all\n"
							+ "connections will be disabled.",
						"Check that your server configuration is not corrupt."
					)
				)
				.setField("event", "securityIErrNoLogDir")
				.setField("external-prog-exit-code", exit)
				.setField("file", logDir);
    }


    public final void  securityIErrNoLogDir(Integer exit, File logDir)
    {
		LogEvent  event;

		event = securityIErrNoLogDirEvent();
		if (event.test())
		{
			event.log(securityIErrNoLogDirMessage(exit, logDir));
		}
    }


    /**
     * This and the next five overloads cover int or Integer for exit, and File or String for the
     * directory. Each String form converts the path with new File, which throws
     * NullPointerException for a null path.
     */
    public final LogMessage  securityIErrNoLogDirMessage(int exit, File logDir)
    {
			return securityIErrNoLogDirMessage(Integer.valueOf(exit), logDir);
    }

    public final LogMessage  securityIErrNoLogDirMessage(int exit, String logDir)
    {
			return securityIErrNoLogDirMessage(Integer.valueOf(exit), new File(logDir));
    }

    public final void  securityIErrNoLogDir(int exit, File logDir)
    {
		 securityIErrNoLogDir(Integer.valueOf(exit), logDir);
    }

    /**
     * Converts both arguments before the event check, so a null path throws even when the event is
     * filtered out.
     */
    public final void  securityIErrNoLogDir(int exit, String logDir)
    {
		 securityIErrNoLogDir(Integer.valueOf(exit), new File(logDir));
    }

    public final LogMessage  securityIErrNoLogDirMessage(Integer exit, String logDir)
    {
		return securityIErrNoLogDirMessage(exit, new File(logDir));
    }

    public final void  securityIErrNoLogDir(Integer exit, String logDir)
    {
		 securityIErrNoLogDir(exit, new File(logDir));
    }

    public final LogEvent  securityIErrNoLicenseEvent()
    {
		return  getLogEvent("fatalerror");
    }
	

    /**
     * The remedy asks for a licence to be added. Only the exit code is stored as a field.
     */
    public final LogMessage  securityIErrNoLicenseMessage(Integer exit)
    {
			return  getErrorMessage()
				.setExplanation(
					getErrorExplanation(
						"The SSL Daemon has exited with exit code " +
						SecurityLogPolicy.toString(exit)  +
						".\nCouldn't obtain a license.",
						"Secure connections to this server are disabled.\n"
							+ "If the Secure Global Desktop server is configured to stop when the\n"
							+ "SSL Daemon fails to start, then the server will now stop and all\n"
							+ "connections will be disabled.",
						"Add a license for the Oracle Secure Global Desktop Security Pack."
					)
				)
				.setField("event", "securityIErrNoLicense")
				.setField("external-prog-exit-code", exit);
    }


    public final void  securityIErrNoLicense(Integer exit)
    {
		LogEvent  event;

		event = securityIErrNoLicenseEvent();
		if (event.test())
		{
			event.log(securityIErrNoLicenseMessage(exit));
		}
    }


    public final LogMessage  securityIErrNoLicenseMessage(int exit)
    {
	    return securityIErrNoLicenseMessage(Integer.valueOf(exit));
    }

    public final void  securityIErrNoLicense(int exit)
    {
		 securityIErrNoLicense(Integer.valueOf(exit));
    }

    public final LogEvent  peerSSLSocketCreatedEvent()
    {
		// Uses "moreinfo", the only level of that name in this class apart from the cipher-suite
		// details event.
		return  getLogEvent("moreinfo");
    }
	

    /**
     * The text renders as peer, a colon, then port, with no final full stop. The peer string goes
     * into "host" and the port into "ip-port".
     */
    public final LogMessage  peerSSLSocketCreatedMessage(String peer, Integer port)
    {
			return  getMessage()
				.setExplanation(
					getExplanation(
						new Object()
						{
							public String  toString()
							{
								return
									"Created a Peer SSL server socket, connected to " +
									SecurityLogPolicy.toString(peer)  + ":"+ 
									SecurityLogPolicy.toString(port);
							}
						}
					)
				)
				.setField("event", "peerSSLSocketCreated")
				.setField("host", peer)
				.setField("ip-port", port);
    }


    /**
     * Accepts a null Integer port, which is passed through to both the text and the field.
     */
    public final void  peerSSLSocketCreated(String peer, Integer port)
    {
		LogEvent  event;

		event = peerSSLSocketCreatedEvent();
		if (event.test())
		{
			event.log(peerSSLSocketCreatedMessage(peer, port));
		}
    }


    /**
     * Boxes the port with Integer.valueOf. peer is passed through unchanged.
     */
    public final LogMessage  peerSSLSocketCreatedMessage(String peer, int port)
    {
	    return peerSSLSocketCreatedMessage(peer, Integer.valueOf(port));
    }

    public final void  peerSSLSocketCreated(String peer, int port)
    {
		peerSSLSocketCreated(peer, Integer.valueOf(port));
    }

    public final LogEvent  peerSSLCipherSuitesDetailsEvent()
    {
		return  getLogEvent("moreinfo");
    }
	

    /**
     * The anonymous object keeps references to the three arrays and reads them only when its
     * toString runs. Changing an array after logging can therefore change the rendered text. The
     * same arrays are also stored as fields.
     */
    public final LogMessage  peerSSLCipherSuitesDetailsMessage(String[] supported, String[] configured, String[] enabled)
    {
			return  getMessage()
				.setExplanation(
					getExplanation(
						new Object()
						{
							public String  toString()
							{
								// Three blocks separated by blank lines, in the order supported,
								// configured, enabled. Each array is rendered by
								// SecurityLogPolicy.toString(String[]).
								return
									"The following cipher suites are supported for secure intra-array\n"
									+ "communications:\n"
									+ SecurityLogPolicy.toString(supported)  +
									"\n" + "\n" + "The following cipher suites were configured for secure "
									+ "intra-array\n"
									+ "communications:\n"
									+ SecurityLogPolicy.toString(configured)  +
									"\n" + "\n" + "The following cipher suites have been enabled for "
									+ "secure intra-array\n"
									+ "communications:\n"
									+ SecurityLogPolicy.toString(enabled);
									}
						}
					)
				)
				.setField("event", "peerSSLCipherSuitesDetails")
    	        .setField("supported-ciphersuites", supported)
	            .setField("configured-ciphersuites", configured)
		        .setField("enabled-ciphersuites", enabled);
    }

    /**
     * All three arrays are passed to the builder only after test() returns true.
     */
    public final void  peerSSLCipherSuitesDetails(String[] supported, String[] configured, String[] enabled)
    {
		LogEvent  event;

		event = peerSSLCipherSuitesDetailsEvent();
		if (event.test())
		{
			event.log(peerSSLCipherSuitesDetailsMessage(supported, configured, enabled));
		}
    }

    public final LogEvent  activeConfigUpdateFailureEvent()
    {
		return  getLogEvent("error");
    }
	

    /**
     * Takes no arguments. It covers the empty-string case, while activeConfigUpdateBadString
     * covers a non-empty invalid value.
     */
    public final LogMessage  activeConfigUpdateFailureMessage()
    {
			return  getErrorMessage()
					.setExplanation(
						getErrorExplanation(
							"Attempt to update the active security configuration with an empty string.",
							"The active security configuration will not be changed.",
							"Make sure the installed and desired security mechanisms are\ncorrectly configured."
						)
					)
					.setField("event", "activeConfigUpdateFailure");
    }


    public final void  activeConfigUpdateFailure()
    {
		LogEvent  event;

		event = activeConfigUpdateFailureEvent();
		if (event.test())
		{
			event.log(activeConfigUpdateFailureMessage());
		}
    }


    public final LogEvent  activeConfigUpdateBadStringEvent()
    {
		return  getLogEvent("error");
    }
	

    /**
     * The rejected string is quoted in the text and stored under "security-type", the same key
     * used for the mechanism name in the setup events.
     */
    public final LogMessage  activeConfigUpdateBadStringMessage(String str)
    {
			return  getErrorMessage()
					.setExplanation(
						getErrorExplanation( 
							"Attempt to update active security configuration with the invalid string\n\"" +
							SecurityLogPolicy.toString(str)  + "\".",
							"The active security configuration will not be changed.",
							"Make sure the installed and desired security mechanisms are\n" +
							"correctly configured."
						)
					)
					.setField("event", "activeConfigUpdateBadString")
					.setField("security-type", str);
    }


    public final void  activeConfigUpdateBadString(String str)
    {
		LogEvent  event;

		event = activeConfigUpdateBadStringEvent();
		if (event.test())
		{
			event.log(activeConfigUpdateBadStringMessage(str));
		}
    }


	/**
	 * Written in a more compact style than the methods above, but it follows the same event,
	 * message and logging pattern.
	 */
	public final LogEvent cannotGetPeerSSLCiphersEvent() {
		return getLogEvent("error");
	}

	/**
	 * Takes no arguments. It reports that the cipher list could not be read, whereas the next two
	 * events report problems with the cipher names that were read.
	 */
	public final LogMessage cannotGetPeerSSLCiphersMessage() {
		return getErrorMessage()
			.setExplanation(
				getErrorExplanation(
					"Cannot get a list of peer SSL ciphers from the server configuration.",
					"Intra-array communications will not function.",
					"Check that your server configuration is correct."))
			.setField("event", "cannotGetPeerSSLCiphers");
	}

	public final void cannotGetPeerSSLCiphers() {
		// The event is declared and fetched in one statement. Behaviour is the same as in the
		// older logging methods.
		LogEvent event = cannotGetPeerSSLCiphersEvent();
		if (event.test()) {
			event.log(cannotGetPeerSSLCiphersMessage());
		}
	}
	
	public final LogEvent unsupportedPeerSSLCiphersuitesEvent() {
		return getLogEvent("error");
	}

	/**
	 * The array is rendered into the explanation at once and also stored under
	 * "unsupported-ciphersuites". A null array is passed to both unchanged.
	 */
	public final LogMessage unsupportedPeerSSLCiphersuitesMessage(
											String[] peerSSLUnsupportedCiphersuites) {
		return getErrorMessage()
			.setExplanation(
				getErrorExplanation(
					"The following cipher suites are not supported for secure intra-array\n" +
					"communications:\n" +
					SecurityLogPolicy.toString(peerSSLUnsupportedCiphersuites),
					"These cipher suites will not be used for secure connections between array\n" +
					"members.",
					"Check that the names used are valid JSSE cipher suite names."))
			.setField("event", "unsupportedPeerSSLCiphersuites")
			.setField("unsupported-ciphersuites", peerSSLUnsupportedCiphersuites);
	}

	/**
	 * The array is handed to the builder only when test() returns true.
	 */
	public final void unsupportedPeerSSLCiphersuites(String[] peerSSLUnsupportedCiphersuites) {
		LogEvent event = unsupportedPeerSSLCiphersuitesEvent();
		if (event.test()) {
			event.log(unsupportedPeerSSLCiphersuitesMessage(peerSSLUnsupportedCiphersuites));
		}
	}

	public final LogEvent noSupportedPeerSSLCiphersuitesEvent() {
		return getLogEvent("error");
	}

	/**
	 * Covers the case where the configured list has no usable entries at all, so no array is
	 * needed.
	 */
	public final LogMessage noSupportedPeerSSLCiphersuitesMessage() {
		return getErrorMessage()
			.setExplanation(
				getErrorExplanation(
					"None of the cipher suites configured are supported for secure "
						+ "intra-array\n"
						+ "communications.",
					"Intra-array communications will not function.",
					"Check that the cipher suite list contains valid JSSE cipher suite names."))
			.setField("event", "noSupportedPeerSSLCiphersuites");
	}

	public final void noSupportedPeerSSLCiphersuites() {
		LogEvent event = noSupportedPeerSSLCiphersuitesEvent();
		if (event.test()) {
			event.log(noSupportedPeerSSLCiphersuitesMessage());
		}
	}

	public final LogEvent cannotGetPeerSSLCiphersOrderEvent() {
		return getLogEvent("error");
	}

	/**
	 * Reports that the ordering setting, not the cipher list, could not be read. The consequence
	 * and remedy are the same as for cannotGetPeerSSLCiphersMessage.
	 */
	public final LogMessage cannotGetPeerSSLCiphersOrderMessage() {
		return getErrorMessage()
			.setExplanation(
				getErrorExplanation(
					"Cannot get the peer SSL cipher suite ordering flag from the server\n"
						+ "configuration.",
					"Intra-array communications will not function.",
					"Check that your server configuration is correct."))
			.setField("event", "cannotGetPeerSSLCiphersOrder");
	}

	/**
	 * Same gate as the other logging methods: nothing is built unless test() returns true.
	 */
	public final void cannotGetPeerSSLCiphersOrder() {
		LogEvent event = cannotGetPeerSSLCiphersOrderEvent();
		if (event.test()) {
			event.log(cannotGetPeerSSLCiphersOrderMessage());
		}
	}
}
