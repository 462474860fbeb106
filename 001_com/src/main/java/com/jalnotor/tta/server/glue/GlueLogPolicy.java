/*
 * Builds and emits structured log records for the glue layer under the "server/glue" category, all
 * through the single shared POLICY instance. Each event has three methods: one picks the LogEvent
 * for its level, one builds a LogMessage with an explanation and named fields, and a third joins
 * them, testing the event before building the message. commandLoaded and exception log at "info",
 * prerequisitesNotSupported and messageDropped at "warningerror", and commandNotLoaded at "error".
 */
package com.jalnotor.tta.server.glue;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

/**
 * The constructor is private, so POLICY is the only instance and callers reach every event through
 * it.
 */
public class GlueLogPolicy extends LogPolicy
{
  // variables
  public static final GlueLogPolicy POLICY = new GlueLogPolicy();
  /**
   * POLICY is declared above this line, but a static final String literal is a compile-time
   * constant, so the constructor already sees "server/glue" here rather than null.
   */
  public static final String CATEGORY = "server/glue";

  // constructors

  private GlueLogPolicy()
  {
    super(CATEGORY);
  }

////////////////////////////////////////////////////////////anchor:start:commandLoaded

  public final LogEvent commandLoadedEvent()
  {
    return getLogEvent("info");
  }

  public final LogMessage commandLoadedMessage
  (
    final Object component
  , final String command_role
  )
  {
    // The explanation is given an object whose toString builds the text, so the sentence is only
    // assembled when something calls toString on it.
    return getMessage()
    .setExplanation(getExplanation(new Object()
     {
       public String toString()
       {
         // For example, a component X and role "lookup" give "Loaded X for performing lookup.",
         // with each value passed through LogPolicy.toString.
         return "Loaded " + LogPolicy.toString(component)
         + " for performing " + LogPolicy.toString(command_role) + ".";
       }
     }))
    .setField("event", "commandLoaded")
    .setField("component", component)
    .setField("command-role", command_role);
  }

  public final void commandLoaded
  (
    final Object component
  , final String command_role
  )
  {
    LogEvent event = commandLoadedEvent();
    // Testing first means a disabled event skips building the message and its explanation object.
    if (event.test())
      event.log(commandLoadedMessage(component, command_role));
  }

////////////////////////////////////////////////////////////anchor:start:exception

  public final LogEvent exceptionEvent()
  {
    return getLogEvent("info");
  }

  public final LogMessage exceptionMessage(final Throwable java_exception)
  {
    return getMessage()
    .setExplanation(getExplanation(new Object()
     {
       public String toString()
       {
         // The exception text follows a newline, so a multi-line exception description starts on
         // its own line.
         return "Encountered an exception during an ASAD operation:\n"
         + LogPolicy.toString(java_exception);
       }
     }))
    .setField("event", "exception")
    .setField("java-exception", java_exception);
  }

  public final void exception(final Throwable java_exception)
  {
    LogEvent event = exceptionEvent();
    if (event.test())
      event.log(exceptionMessage(java_exception));
  }

////////////////////////////////////////////////////////////anchor:start:prerequisitesNotSupported

  public final LogEvent prerequisitesNotSupportedEvent()
  {
    return getLogEvent("warningerror");
  }

  public final LogMessage prerequisitesNotSupportedMessage
  (
    final String external_info
  )
  {
    // Unlike the info events, this uses the error message and explanation builders, which take
    // three text parts instead of one object.
    return getErrorMessage()
    .setExplanation(getErrorExplanation("Use of ASAD prequisites are not supported."
    , "The following message cannot be processed:\n" + LogPolicy.toString(external_info)
    , ""))
    .setField("event", "prerequisitesNotSupported")
    .setField("external-info", external_info);
  }

  public final void prerequisitesNotSupported(final String external_info)
  {
    LogEvent event = prerequisitesNotSupportedEvent();
    if (event.test())
      event.log(prerequisitesNotSupportedMessage(external_info));
  }

////////////////////////////////////////////////////////////anchor:start:messageDropped

  public final LogEvent messageDroppedEvent()
  {
    return getLogEvent("warningerror");
  }

  public final LogMessage messageDroppedMessage
  (
    final String external_info
  , final Throwable java_exception
  )
  {
    // The dropped message and the exception are put both in the explanation text and in separate
    // fields, so either form of the record carries them.
    return getErrorMessage()
    .setExplanation(getErrorExplanation("Asad message could not be queued."
    , "The following message has been dropped:\n"
      + LogPolicy.toString(external_info)
      + "\n\nReason:\n"
      + LogPolicy.toString(java_exception)
    , ""))
    .setField("event", "messageDropped")
    .setField("external-info", external_info)
    .setField("java-exception", java_exception);
  }

  public final void messageDropped
  (
    final String external_info
  , final Throwable java_exception
  )
  {
    LogEvent event = messageDroppedEvent();
    if (event.test())
      event.log(messageDroppedMessage(external_info, java_exception));
  }

////////////////////////////////////////////////////////////anchor:start:commandNotLoaded

  public final LogEvent commandNotLoadedEvent()
  {
    return getLogEvent("error");
  }

  public final LogMessage commandNotLoadedMessage
  (
    final String java_class
  , final String command_role
  , final Throwable java_exception
  )
  {
    // Only this event fills the third part, with advice to check the ASAD command bean
    // configuration. Its second part names the role whose requests can no longer be handled.
    return getErrorMessage()
    .setExplanation(getErrorExplanation
     (
      "Failed to load " + LogPolicy.toString(java_class)
      + " for performing " + LogPolicy.toString(command_role) + "."
      + "\nThe exception encountered was "
      + LogPolicy.toString(java_exception) + "."
     , "The server is unable to handle ASAD requests for "
       + LogPolicy.toString(command_role) + "."
     , "Check the configuration of ASAD command beans for the server."
     ))
    .setField("event", "commandNotLoaded")
    .setField("java-class", java_class)
    .setField("command-role", command_role)
    .setField("java-exception", java_exception);
  }

  public final void commandNotLoaded
  (
    final String java_class
  , final String command_role
  , final Throwable java_exception
  )
  {
    LogEvent event = commandNotLoadedEvent();
    // The log call takes the same three arguments that identify the failed class, role and
    // exception.
    if (event.test())
      event.log(commandNotLoadedMessage(java_class, command_role, java_exception));
  }
}
