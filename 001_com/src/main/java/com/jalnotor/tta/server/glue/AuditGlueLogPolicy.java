/*
 * Builds and emits audit log entries under the category audit/glue for create, delete, modify and
 * rename operations, through the single shared instance POLICY. Each operation has three methods:
 * one fetches the log event, one builds the message with the operation's fields, and one tests the
 * event and logs the message only when test() returns true. All four event getters ask getLogEvent
 * for the same name, moreinfo.
 */
package com.jalnotor.tta.server.glue;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import javax.naming.directory.Attributes;

public class AuditGlueLogPolicy 
	extends LogPolicy
{
	public static final AuditGlueLogPolicy POLICY = new AuditGlueLogPolicy();

	public static final String CATEGORY = "audit/glue"; 

	/**
	 * Private, so POLICY stays the only instance; the category string is handed to LogPolicy.
	 */
	private AuditGlueLogPolicy()
	{
		super(CATEGORY);
	}

	//= = =

 	public final LogEvent createEvent()
 	{
		return getLogEvent("moreinfo");
	}

	public final LogMessage createMessage(
		final String user, 
		final String tfnName, 
		final Attributes attributes,
        final Object changeInfo,
		final Throwable ex)
	{
		// The explanation is built from an object whose toString yields the operation label, while
		// the event field holds the lowercase name; ex is passed as is, null included, and create
		// alone also records a change-info object.
		return getMessage()
			.setExplanation(getExplanation(new Object() {
				@Override
				public String toString() {
					return "Create";
				}
			})).setField("event",             "create")
			.setField("user",        user)
			.setField("tfn-name",    tfnName)
			.setField("attributes",  attributes)
            .setField("jndi-change-info", changeInfo)
			.setField("java-exception",  ex);
	}

	public final void create(
		final String user, 
		final String tfnName, 
		final Attributes attributes,
        final Object changeInfo,
		final Throwable ex)
	{
		final LogEvent log = createEvent();
		// The message is built only when test() returns true, so callers can use create directly
		// without their own guard; delete, modify and rename follow the same pattern.
		if (log.test()) log.log(createMessage(user, tfnName, attributes, changeInfo, ex));
	}

	//= = =

 	public final LogEvent deleteEvent()
 	{
		return getLogEvent("moreinfo");
	}

	public final LogMessage deleteMessage(
		final String user, 
		final String tfnName, 
		final Throwable ex)
	{
		// Delete records no attributes, only the user, the name and the exception.
		return getMessage()
			.setExplanation(getExplanation(new Object() {
				@Override
				public String toString() {
					return "Delete";
				}
			})).setField("event",             "delete")
			.setField("user",        user)
			.setField("tfn-name",    tfnName)
			.setField("java-exception",  ex);
	}

	public final void delete(
		final String user, 
		final String tfnName, 
		final Throwable ex)
	{
		final LogEvent log = deleteEvent();
		if (log.test()) log.log(deleteMessage(user, tfnName, ex));
	}

	//= = =

 	public final LogEvent modifyEvent()
 	{
		return getLogEvent("moreinfo");
	}

	public final LogMessage modifyMessage(
		final String user, 
		final String tfnName, 
		final Attributes attributes,
		final String eventType,
		final Throwable ex)
	{
		// Modify records an event-type string under jndi-event-type instead of the change-info
		// object that create records.
		return getMessage()
			.setExplanation(getExplanation(new Object() {
				@Override
				public String toString() {
					return "Modify";
				}
			})).setField("event",             "modify")
			.setField("user",        user)
			.setField("tfn-name",    tfnName)
			.setField("attributes",  attributes)
			.setField("jndi-event-type",  eventType)
			.setField("java-exception",  ex);
	}

	public final void modify(
		final String user, 
		final String tfnName, 
		final Attributes attributes,
		final String eventType,
		final Throwable ex)
	{
		final LogEvent log = modifyEvent();
		if (log.test()) log.log(modifyMessage(user, tfnName, attributes, eventType, ex));
	}

	//= = =

 	public final LogEvent renameEvent()
 	{
		return getLogEvent("moreinfo");
	}

	public final LogMessage renameMessage(
		final String user, 
		final String oldTfnName, 
		final String newTfnName, 
		final Throwable ex)
	{
		// Rename stores both names under the single tfn-name key as a two-element array, old name
		// first; renaming a to b stores {"a", "b"}.
		return getMessage()
			.setExplanation(getExplanation(new Object() {
				@Override
				public String toString() {
					return "Rename";
				}
			})).setField("event",             "rename")
			.setField("user",        user)
			.setField("tfn-name",    new String[] { oldTfnName, newTfnName })
			.setField("java-exception",  ex);
	}

	public final void rename(
		final String user, 
		final String oldTfnName, 
		final String newTfnName, 
		final Throwable ex)
	{
		final LogEvent log = renameEvent();
		if (log.test()) log.log(renameMessage(user, oldTfnName, newTfnName, ex));
	}

}
