/*
 * Defines the log events for the server messaging code and builds their records, under the
 * category "server/messaging". The private constructor means `POLICY` is the only instance. Each
 * event is a trio of methods. `xxxEvent` asks the base policy for a `LogEvent` at a level name
 * ("moreinfo", "info" or "error"). `xxxMessage` builds a `LogMessage` with an explanation and
 * named fields. `xxx` builds and logs that message only when `test()` on the event returns true.
 * The chunk events also have `int` overloads that box the chunk number and delegate to the
 * `Integer` versions.
 */
package com.jalnotor.tta.server.messaging;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import javax.naming.directory.Attributes;

public class MessagingLogPolicy
    extends LogPolicy
{

    /**
     * Sole instance of the policy, since the constructor is private; callers log through this
     * object or a reference to it.
     */
    public static final MessagingLogPolicy POLICY     = new MessagingLogPolicy();
    public static final String CATEGORY   = "server/messaging";

    private MessagingLogPolicy()
    {
        // `CATEGORY` is a compile-time constant, so the compiler inlines its value. `POLICY`,
        // declared above it, is therefore still built with "server/messaging" and not null.
        super(CATEGORY);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    //  sendingMessage                                                        moreinfo
    //
    ///////////////////////////////////////////////////////////////////////////////////////

    public final LogEvent sendingMessageEvent()
    {
        // "moreinfo" is the level shared by the sending and clearing events, which record an
        // attempt before its outcome is known.
        return getLogEvent("moreinfo");
    }

    public final LogMessage sendingMessageMessage(final String tfnName,
                                                  final Attributes attributes)
    {
        // The explanation text sits in an anonymous `Object`, and the string is only concatenated
        // when something calls its `toString`. The parameters are `final` because the inner class
        // captures them. The setter chain adds the event name, the recipient and the attributes as
        // separate fields, and its result is cast to `LogMessage`.
        return (LogMessage) getMessage().setExplanation(getExplanation(new Object()
        {
            public String toString()
            {
                // Every value goes through `LogPolicy.toString` rather than plain concatenation.
                // The text is a line naming the recipient, a blank line, an "Message info:"
                // header, then the rendered attributes.
                return "Sending message to "+LogPolicy.toString(tfnName)+".\n\nMessage info:\n"+LogPolicy.toString(attributes);
            }
        })).setField("event","sendingMessage")
           .setField("tfn-name",tfnName)
           .setField("attributes",attributes);
    }

    public final void sendingMessage(String tfnName, Attributes attributes)
    {
        LogEvent   event   = sendingMessageEvent();
        // The message and its fields are built only when the event passes `test()`, so a disabled
        // level costs just the event lookup.
        if (event.test() == true)
        {
            event.log(sendingMessageMessage(tfnName, attributes));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    //  clearingMessage                                                       moreinfo
    //
    ///////////////////////////////////////////////////////////////////////////////////////

    public final LogEvent clearingMessageEvent()
    {
        // Same "moreinfo" level as `sendingMessageEvent`; the two are told apart only by the
        // "event" field and the explanation text.
        return getLogEvent("moreinfo");
    }

    public final LogMessage clearingMessageMessage(final String tfnName,
                                                   final Attributes attributes)
    {
        return (LogMessage) getMessage().setExplanation(getExplanation(new Object()
        {
            public String toString()
            {
                // Uses the header "Info:" rather than "Message info:". The attributes passed here
                // are the clear request, which may carry a "locale" attribute.
                return "Clearing message to "+LogPolicy.toString(tfnName)+".\n\nInfo:\n"+LogPolicy.toString(attributes);
            }
        })).setField("event","clearingMessage")
           .setField("tfn-name",tfnName)
           .setField("attributes",attributes);
    }

    public final void clearingMessage(String tfnName, Attributes attributes)
    {
        LogEvent   event   = clearingMessageEvent();
        // Called once per recipient by the clear loop, before the store is touched, so it is
        // logged even when the clear later fails.
        if (event.test() == true)
        {
            event.log(clearingMessageMessage(tfnName, attributes));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    //  sendingAlert                                                          moreinfo
    //
    ///////////////////////////////////////////////////////////////////////////////////////

    public final LogEvent sendingAlertEvent()
    {
        // "moreinfo", like the other sending events; the matching success event `alertSent` is at
        // "info".
        return getLogEvent("moreinfo");
    }

    public final LogMessage sendingAlertMessage(final String tfnName,
                                                final Attributes attributes)
    {
        return (LogMessage) getMessage().setExplanation(getExplanation(new Object()
        {
            public String toString()
            {
                // Same layout as the sending-message text, but names the action as an alert.
                return "Sending alert to "+LogPolicy.toString(tfnName)+".\n\nMessage info:\n"+LogPolicy.toString(attributes);
            }
        })).setField("event","sendingAlert")
           .setField("tfn-name",tfnName)
           .setField("attributes",attributes);
    }

    public final void sendingAlert(String tfnName, Attributes attributes)
    {
        LogEvent   event   = sendingAlertEvent();
        // Logged once for a direct alert to "array" or to the local server, just before dispatch.
        if (event.test() == true)
        {
            event.log(sendingAlertMessage(tfnName, attributes));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    //  sendingAlertChunk                                                     moreinfo
    //
    ///////////////////////////////////////////////////////////////////////////////////////

    public final LogEvent sendingAlertChunkEvent()
    {
        return getLogEvent("moreinfo");
    }

    public final LogMessage sendingAlertChunkMessage(final String tfnName,
                                                     final Integer chunkNumber,
                                                     final Attributes attributes)
    {
        // Besides the usual fields, the chunk number is stored under the field name "new-int".
        return (LogMessage) getMessage().setExplanation(getExplanation(new Object()
        {
            public String toString()
            {
                // The chunk number is rendered before the recipient. For the first chunk sent to a
                // filter, the text names chunk 0.
                return "Sending alert chunk #"+LogPolicy.toString(chunkNumber)+" to "+LogPolicy.toString(tfnName)+".\n\nMessage info:\n"+LogPolicy.toString(attributes);
            }
        })).setField("event","sendingAlertChunk")
           .setField("tfn-name",tfnName)
           .setField("new-int",chunkNumber)
           .setField("attributes",attributes);
    }

    public final void sendingAlertChunk(String tfnName, Integer chunkNumber, Attributes attributes)
    {
        LogEvent   event   = sendingAlertChunkEvent();
        if (event.test() == true)
        {
            // Passes the boxed chunk number straight through; a null `Integer` is handed on
            // unchanged to the message builder.
            event.log(sendingAlertChunkMessage(tfnName, chunkNumber, attributes));
        }
    }

    /**
     * Lets callers holding a primitive `int` build the message; `Integer.valueOf` boxes it before
     * delegating.
     */
    public final LogMessage sendingAlertChunkMessage(String tfnName, int chunkNumber, Attributes attributes)
    {
        return sendingAlertChunkMessage(tfnName, Integer.valueOf(chunkNumber), attributes);
    }

    /**
     * A call such as `sendingAlertChunk(to, 0, attrs)` with an `int` argument resolves to this
     * overload as the exact match, then boxes and delegates.
     */
    public final void sendingAlertChunk(String tfnName, int chunkNumber, Attributes attributes)
    {
        sendingAlertChunk(tfnName, Integer.valueOf(chunkNumber), attributes);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    //  savedSystemMessage                                                    info
    //
    ///////////////////////////////////////////////////////////////////////////////////////

    public final LogEvent savedSystemMessageEvent()
    {
        // "info" marks completed actions: saved, sent, cleared, and stored-but-waiting.
        return getLogEvent("info");
    }

    public final LogMessage savedSystemMessageMessage(final String tfnName,
                                                      final Attributes attributes)
    {
        return (LogMessage) getMessage().setExplanation(getExplanation(new Object()
        {
            public String toString()
            {
                // The attributes here are the stored form, a single "body" attribute whose values
                // are "key=value" strings.
                return "Saved "+LogPolicy.toString(tfnName)+" system message. \n\nMessage body:\n"+LogPolicy.toString(attributes);
            }
        })).setField("event","savedSystemMessage")
           .setField("tfn-name",tfnName)
           .setField("attributes",attributes);
    }

    public final void savedSystemMessage(String tfnName, Attributes attributes)
    {
        LogEvent   event   = savedSystemMessageEvent();
        if (event.test() == true)
        {
            // Logged only after the store write returns without an exception.
            event.log(savedSystemMessageMessage(tfnName, attributes));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    //  alertSent                                                             info
    //
    ///////////////////////////////////////////////////////////////////////////////////////

    public final LogEvent alertSentEvent()
    {
        // "info" level; logged once per direct alert and once per chunk.
        return getLogEvent("info");
    }

    public final LogMessage alertSentMessage(final String tfnName,
                                             final Attributes attributes)
    {
        return (LogMessage) getMessage().setExplanation(getExplanation(new Object()
        {
            public String toString()
            {
                // Uses a colon after the recipient and the header "Alert message body:".
                return "Sent alert to "+LogPolicy.toString(tfnName)+":\n\nAlert message body:\n"+LogPolicy.toString(attributes);
            }
        })).setField("event","alertSent")
           .setField("tfn-name",tfnName)
           .setField("attributes",attributes);
    }

    public final void alertSent(String tfnName, Attributes attributes)
    {
        LogEvent   event   = alertSentEvent();
        // Same gate as the other events: nothing is built when the event is disabled.
        if (event.test() == true)
        {
            event.log(alertSentMessage(tfnName, attributes));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    //  alertChunkSent                                                        info
    //
    ///////////////////////////////////////////////////////////////////////////////////////

    public final LogEvent alertChunkSentEvent()
    {
        return getLogEvent("info");
    }

    /**
     * Chunk counterpart of `alertSentMessage`, with the chunk number in the "new-int" field.
     */
    public final LogMessage alertChunkSentMessage(final String tfnName,
                                                  final Integer chunkNumber,
                                                  final Attributes attributes)
    {
        return (LogMessage) getMessage().setExplanation(getExplanation(new Object()
        {
            public String toString()
            {
                // The header here is "Message body:" rather than "Message info:".
                return "Sent alert chunk #"+LogPolicy.toString(chunkNumber)+" to "+LogPolicy.toString(tfnName)+".\n\nMessage body:\n"+LogPolicy.toString(attributes);
            }
        })).setField("event","alertChunkSent")
           .setField("tfn-name",tfnName)
           .setField("new-int",chunkNumber)
           .setField("attributes",attributes);
    }

    public final void alertChunkSent(String tfnName, Integer chunkNumber, Attributes attributes)
    {
        LogEvent   event   = alertChunkSentEvent();
        if (event.test() == true)
        {
            // The `Integer` overload; the `int` overload below boxes and lands here.
            event.log(alertChunkSentMessage(tfnName, chunkNumber, attributes));
        }
    }

    public final LogMessage alertChunkSentMessage(String tfnName, int chunkNumber, Attributes attributes)
    {
        // Boxes the primitive chunk number so that only one builder holds the text.
        return alertChunkSentMessage(tfnName, Integer.valueOf(chunkNumber), attributes);
    }

    public final void alertChunkSent(String tfnName, int chunkNumber, Attributes attributes)
    {
        // Same boxing delegation as the message overload above.
        alertChunkSent(tfnName, Integer.valueOf(chunkNumber), attributes);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    //  clearedSystemMessage                                                  info
    //
    ///////////////////////////////////////////////////////////////////////////////////////

    public final LogEvent clearedSystemMessageEvent()
    {
        // "info" level, logged after the clear writes finish for a recipient.
        return getLogEvent("info");
    }

    public final LogMessage clearedSystemMessageMessage(final String tfnName,
                                                        final Attributes attributes)
    {
        return (LogMessage) getMessage().setExplanation(getExplanation(new Object()
        {
            public String toString()
            {
                // No header before the attributes: the recipient line, a blank line, then the
                // attributes.
                return "Cleared "+LogPolicy.toString(tfnName)+".\n\n"+LogPolicy.toString(attributes);
            }
        })).setField("event","clearedSystemMessage")
           .setField("tfn-name",tfnName)
           .setField("attributes",attributes);
    }

    public final void clearedSystemMessage(String tfnName, Attributes attributes)
    {
        LogEvent   event   = clearedSystemMessageEvent();
        if (event.test() == true)
        {
            // Skipped entirely when the event's `test()` is false, like every event here.
            event.log(clearedSystemMessageMessage(tfnName, attributes));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    //  messageSetButNotSent                                                  info
    //
    ///////////////////////////////////////////////////////////////////////////////////////

    public final LogEvent messageSetButNotSentEvent()
    {
        // "info" rather than "error", since the message was stored successfully.
        return getLogEvent("info");
    }

    public final LogMessage messageSetButNotSentMessage(final String tfnName,
                                                        final Attributes attributes)
    {
        return (LogMessage) getMessage().setExplanation(getExplanation(new Object()
        {
            public String toString()
            {
                // The text says the message was stored but not delivered because the target is
                // disabled, and that it will go out once the target is enabled.
                return "Message to "+LogPolicy.toString(tfnName)+" was set but not sent as the target is not\nenabled. The message will be sent when the target is enabled.\n\nMessage body:\n"+LogPolicy.toString(attributes);
            }
        })).setField("event","messageSetButNotSent")
           .setField("tfn-name",tfnName)
           .setField("attributes",attributes);
    }

    public final void messageSetButNotSent(String tfnName, Attributes attributes)
    {
        LogEvent   event   = messageSetButNotSentEvent();
        if (event.test() == true)
        {
            // Logged by the send path right after `savedSystemMessage`, when the destination check
            // reports it disabled.
            event.log(messageSetButNotSentMessage(tfnName, attributes));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    //  unableToClearMessage                                                  error
    //
    ///////////////////////////////////////////////////////////////////////////////////////

    public final LogEvent unableToClearMessageEvent()
    {
        // "error" level; the error events below use `getErrorMessage` and `getErrorExplanation`
        // instead of the plain builders.
        return getLogEvent("error");
    }

    public final LogMessage unableToClearMessageMessage(final String tfnName,
                                                        final Attributes attributes,
                                                        final Throwable e)
    {
        // The error explanation takes three strings. The first names the failure and renders the
        // exception, the second names the recipient and the message body, and the third is empty.
        // The exception is also stored under "java-exception".
        return (LogMessage) getErrorMessage().setExplanation(getErrorExplanation("Failed to clear message to "+LogPolicy.toString(tfnName)+".\n\nError:\n"+LogPolicy.toString(e),
                                                                                 "Could not clear message to "+LogPolicy.toString(tfnName)+".    \n\nMessage body:\n"+LogPolicy.toString(attributes),
                                                                                 "")).setField("event","unableToClearMessage")
                                                                                     .setField("tfn-name",tfnName)
                                                                                     .setField("attributes",attributes)
                                                                                     .setField("java-exception",e);
    }

    public final void unableToClearMessage(String tfnName, Attributes attributes, Throwable e)
    {
        LogEvent   event   = unableToClearMessageEvent();
        if (event.test() == true)
        {
            // The exception passed in is logged as data; this method does not rethrow it.
            event.log(unableToClearMessageMessage(tfnName, attributes, e));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    //  unableToSendMessage                                                   error
    //
    ///////////////////////////////////////////////////////////////////////////////////////

    public final LogEvent unableToSendMessageEvent()
    {
        // "error" level, used for both `NamingException` and `DataAccessException` from the send
        // loop.
        return getLogEvent("error");
    }

    public final LogMessage unableToSendMessageMessage(final String tfnName,
                                                       final Attributes attributes,
                                                       final Throwable e)
    {
        // Same three-string shape as the clear error, with "send" in place of "clear" and an empty
        // third string.
        return (LogMessage) getErrorMessage().setExplanation(getErrorExplanation("Failed to send message to "+LogPolicy.toString(tfnName)+".\n\nError:\n"+LogPolicy.toString(e),
                                                                                 "Could not send message to "+LogPolicy.toString(tfnName)+".\n\nMessage body:\n"+LogPolicy.toString(attributes),
                                                                                 "")).setField("event","unableToSendMessage")
                                                                                     .setField("tfn-name",tfnName)
                                                                                     .setField("attributes",attributes)
                                                                                     .setField("java-exception",e);
    }

    public final void unableToSendMessage(String tfnName, Attributes attributes, Throwable e)
    {
        LogEvent   event   = unableToSendMessageEvent();
        if (event.test() == true)
        {
            // Logged per recipient, so the send loop can go on to the next recipient after a
            // failure.
            event.log(unableToSendMessageMessage(tfnName, attributes, e));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    //  unknownMessageRecipient                                               error
    //
    ///////////////////////////////////////////////////////////////////////////////////////

    public final LogEvent unknownMessageRecipientEvent()
    {
        // "error" level, with no exception field, since nothing was thrown.
        return getLogEvent("error");
    }

    public final LogMessage unknownMessageRecipientMessage(final String tfnName,
                                                           final Attributes attributes)
    {
        // Unlike the other error events, the first string carries the message body. The second
        // says the recipient was ignored, and the third is a non-empty text telling the user which
        // recipients are valid.
        return (LogMessage) getErrorMessage().setExplanation(getErrorExplanation("Failed to send message to "+LogPolicy.toString(tfnName)+".\n\nMessage body:\n"+LogPolicy.toString(attributes),
                                                                                 "Recipient "+LogPolicy.toString(tfnName)+" ignored.",
                                                                                 "Enter a valid recipient of either \"array\" or an SGD server hostname.")).setField("event","unknownMessageRecipient")
                                                                                                                                                          .setField("tfn-name",tfnName)
                                                                                                                                                          .setField("attributes",attributes);
    }

    public final void unknownMessageRecipient(String tfnName, Attributes attributes)
    {
        LogEvent   event   = unknownMessageRecipientEvent();
        if (event.test() == true)
        {
            // Logged by both the send and clear loops when a recipient matches none of the handled
            // cases.
            event.log(unknownMessageRecipientMessage(tfnName, attributes));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    //
    //  failedToGetMessage                                                    error
    //
    ///////////////////////////////////////////////////////////////////////////////////////

    public final LogEvent failedToGetMessageEvent()
    {
        // "error" level for a failure to read a message.
        return getLogEvent("error");
    }

    public final LogMessage failedToGetMessageMessage(final String tfnName,
                                                      final Throwable e)
    {
        // Takes no attributes, so the record holds only the recipient and the exception. The third
        // string reuses the valid-recipient text of `unknownMessageRecipient`.
        return (LogMessage) getErrorMessage().setExplanation(getErrorExplanation("Failed to get message for "+LogPolicy.toString(tfnName)+".\n\nError:\n"+LogPolicy.toString(e),
                                                                                 "Message for "+LogPolicy.toString(tfnName)+" ignored.",
                                                                                 "Enter a valid recipient of either \"array\" or an SGD server hostname.")).setField("event","failedToGetMessage")
                                                                                                                                                          .setField("tfn-name",tfnName)
                                                                                                                                                          .setField("java-exception",e);
    }

    public final void failedToGetMessage(String tfnName, Throwable e)
    {
        LogEvent   event   = failedToGetMessageEvent();
        if (event.test() == true)
        {
            event.log(failedToGetMessageMessage(tfnName, e));
        }
    }

}
