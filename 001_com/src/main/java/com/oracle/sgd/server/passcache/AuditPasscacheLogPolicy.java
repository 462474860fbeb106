/*
 * Audit log policy for the audit/passcache category, used through its single POLICY instance. Each
 * of its six audit events has three public methods. The Event method fetches the log event named
 * auditinfo. The Message method fills a message with a lazy explanation and named fields. The
 * logging method fetches the event, tests it, and only then builds and logs the message.
 * PasscacheAuditor calls the logging methods with details taken from directory events.
 */
package com.oracle.sgd.server.passcache;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import javax.naming.Binding;
import javax.naming.directory.Attributes;

public class AuditPasscacheLogPolicy extends LogPolicy
{
    /**
     * Shared instance; the constructor is private, and the class adds no fields, so the instance
     * holds no per-event state of its own.
     */
    public static final AuditPasscacheLogPolicy POLICY = new AuditPasscacheLogPolicy();


    /**
     * Category name handed to LogPolicy's constructor and shared by every event below.
     */
    public static final String CATEGORY = "audit/passcache";


    private AuditPasscacheLogPolicy ()
    {
        super(CATEGORY);
    }


    /**
     * Category event: create
     * Log Policy class accessor methods<br>
     * <br>
     * SYNTAX: <br>
     * log.create(user, tfn_name, attributes, jndi_change_info, java_exception);
     * <br>
     * PARAMETERS:<ul>
     *
     * <li>*user         - null [String]<br>
     * <li>*tfn_name     - null [String]<br>
     * <li>*attributes   - null [Attributes]<br>
     * <li>*jndi_change_info<br>
     * <li>*java_exception<br>
     * </ul>
    **/
    public final LogEvent createEvent() { return getLogEvent("auditinfo"); }


    /**
     * The explanation is an anonymous object whose toString builds the text, so the concatenation
     * runs only when something calls toString. user and tfn_name are final because that anonymous
     * class captures them. For user "u" and resource "r" the text is "Passcache Create: Person: "
     * followed by LogPolicy.toString("u"), ", Resource: " and LogPolicy.toString("r").
     */
    public final LogMessage createMessage (final String user,
                                final String tfn_name,
                                Attributes attributes,
                                Object jndi_change_info,
                                Throwable java_exception)
    {
        // Each setField adds one named field to the message, and the chain's final result is
        // returned; the field names are the keys under which the values appear in the audit
        // record.
        return 
            getMessage()
                .setExplanation (getExplanation (new Object() {
                    public String toString() {
                        return "Passcache Create: Person: " +
                        LogPolicy.toString(user) +
                        ", Resource: " + LogPolicy.toString(tfn_name);}
                }))
                .setField ("event",     "create")
                .setField ("user",      user)
                .setField ("tfn-name",  tfn_name)
                .setField ("attributes",  attributes)
                .setField ("jndi-change-info",  jndi_change_info)
                .setField ("java-exception",    java_exception);
    }


    /**
     * Called by the auditor when a passcache entry is added; the attributes it passes have already
     * had salt and password removed.
     */
    public final void create (String      user,
                                String      tfn_name,
                                Attributes  attributes,
                                Object      jndi_change_info,
                                Throwable   java_exception)
    {
        // The event is fetched first so that its test can decide whether any work is needed.
        LogEvent le = createEvent();
        // The message, including its attributes field, is built only when test() returns true.
        if (le.test())
        le.log (createMessage(user, tfn_name, attributes, jndi_change_info, java_exception));
    }


    /**
     * Category event: delete
     * Log Policy class accessor methods<br>
     * <br>
     * SYNTAX: <br>
     * log.delete(user, tfn_name, java_exception);
     * <br>
     * PARAMETERS:<ul>
     *
     * <li>*user         - null [String]<br>
     * <li>tfn_name<br>
     * <li>java_exception<br>
     * </ul>
    **/
    public final LogEvent deleteEvent() { return getLogEvent("auditinfo"); }


    /**
     * Same explanation format as create, but the message carries only user, resource and exception
     * fields, with no attributes or change info.
     */
    public final LogMessage deleteMessage (final String user,
                                final String tfn_name,
                                Throwable java_exception)
    {
        return 
            getMessage()
                .setExplanation (getExplanation (new Object() {
                    public String toString() {
                        return "Passcache Delete: Person: " +
                        LogPolicy.toString(user) + 
                        ", Resource: " + LogPolicy.toString(tfn_name);}
                }))
                .setField ("event",     "delete")
                .setField ("user",      user)
                .setField ("tfn-name",  tfn_name)
                .setField ("java-exception", java_exception);
    }


    public final void delete (String    user,
                                String      tfn_name,
                                Throwable   java_exception)
    {
        // Same test-then-log order as create: no message is built unless the event passes its
        // test.
        LogEvent le = deleteEvent();
        if (le.test())
        le.log (deleteMessage(user, tfn_name, java_exception));
    }


    /**
     * Category event: modify
     * Log Policy class accessor methods<br>
     * <br>
     * SYNTAX: <br>
     * log.modify(user, tfn_name, attributes, jndi_event_type, java_exception);
     * <br>
     * PARAMETERS:<ul>
     *
     * <li>*user         - null [String]<br>
     * <li>tfn_name<br>
     * <li>*attributes   - null [Attributes]<br>
     * <li>jndi_event_type<br>
     * <li>*java_exception<br>
     * </ul>
    **/
    public final LogEvent modifyEvent() { return getLogEvent("auditinfo"); }


    /**
     * The explanation is fixed text with no user or resource, so those appear only in the fields.
     * jndi_event_type is a plain string; the auditor passes a value from its event table such as
     * "CHANGED".
     */
    public final LogMessage modifyMessage (final String user,
                                final String tfn_name,
                                Attributes attributes,
                                String jndi_event_type,
                                Throwable java_exception)
    {
        return 
            getMessage()
                .setExplanation (getExplanation (new Object() {
                    public String toString() { return "Passcache Modify";
                }}))
                .setField ("event",     "modify")
                .setField ("user",      user)
                .setField ("tfn-name",  tfn_name)
                .setField ("attributes", attributes)
                .setField ("jndi-event-type", jndi_event_type)
                .setField ("java-exception", java_exception);
    }


    public final void modify (String    user,
                                String      tfn_name,
                                Attributes  attributes,
                                String      jndi_event_type,
                                Throwable   java_exception)
    {
        // Builds the message only after test() passes, as for the other events.
        LogEvent le = modifyEvent();
        if (le.test())
        le.log (modifyMessage(user, tfn_name, attributes, jndi_event_type, java_exception));
    }


    /**
     * Category event: rename
     * Log Policy class accessor methods<br>
     * <br>
     * SYNTAX: <br>
     * log.rename(user, tfn_name__old, tfn_name__new, java_exception);
     * <br>
     * PARAMETERS:<ul>
     *
     * <li>*user         - null [String]<br>
     * <li>tfn_name__old [String]<br>
     * <li>tfn_name__new <br>
     * <li>java_exception<br>
     * </ul>
    **/
    public final LogEvent renameEvent() { return getLogEvent("auditinfo"); }


    /**
     * The old and new names share the single tfn-name field as a two-element array, old first,
     * e.g. {"a", "b"} for a rename of a to b. The explanation is fixed text.
     */
    public final LogMessage renameMessage (final String user,
                                final String tfn_name__old,
                                String tfn_name__new,
                                Throwable java_exception)
    {
        return 
            getMessage()
                .setExplanation (getExplanation (new Object() {
                    public String toString() { return "Passcache Rename";
                }}))
                .setField ("event",     "rename")
                .setField ("user",      user)
                .setField ("tfn-name",  new String[] {tfn_name__old, tfn_name__new})
                .setField ("java-exception", java_exception);
    }


    public final void rename (String    user,
                                String      tfn_name__old,
                                String      tfn_name__new,
                                Throwable   java_exception)
    {
        // Same test-then-log order; the two-name array is allocated only when the event is
        // enabled.
        LogEvent le = renameEvent();
        if (le.test())
        le.log (renameMessage(user, tfn_name__old, tfn_name__new, java_exception));
    }


    /**
     * Category event: profileChange
     * Log Policy class accessor methods<br>
     * <br>
     * SYNTAX: <br>
     * log.profileChange(user, tfn_name, jndi_change_info, jndi_binding__old, jndi_binding__new);
     * <br>
     * PARAMETERS:<ul>
     *
     * <li>*user         [String]<br>
     * <li>tfn_name<br>
     * <li>*jndi_change_info<br>
     * <li>jndi_binding__old<br>
     * <li>jndi_binding__new<br>
     * </ul>
    **/
    public final LogEvent profileChangeEvent() { return getLogEvent("auditinfo"); }


    /**
     * Both bindings are written into the explanation through LogPolicy.toString and stored
     * together in one jndi-binding field as a two-element array, old binding first.
     */
    public final LogMessage profileChangeMessage ( final String user,
                                final String tfn_name,
                                Object jndi_change_info,
                                Binding jndi_binding__old,
                                Binding jndi_binding__new)
    {
        return 
            getMessage()
                .setExplanation (getExplanation (new Object() {
                    public String toString() { return "Passcache Profile Update: Person " +
                            LogPolicy.toString(user) + 
                            ", Resource: " + LogPolicy.toString(tfn_name) + 
                            ", Old binding: " + LogPolicy.toString(jndi_binding__old) +
                            ", New binding: " + LogPolicy.toString(jndi_binding__new);
                }}))
                .setField ("event",     "profileChange")
                .setField ("user",      user)
                .setField ("tfn-name",  tfn_name)
                .setField ("jndi-change-info",  jndi_change_info)
                .setField ("jndi-binding",  new Binding[] {jndi_binding__old, 
                                                           jndi_binding__new});
    }


    public final void profileChange ( String    user,
                                String      tfn_name,
                                Object      jndi_change_info,
                                Binding     jndi_binding__old,
                                Binding     jndi_binding__new)
    {
        // The bindings are formatted only if test() passes and something later calls the
        // explanation's toString.
        LogEvent le = profileChangeEvent();
        if (le.test())
        le.log (profileChangeMessage(user, tfn_name, jndi_change_info, jndi_binding__old, jndi_binding__new));
    }


    /**
     * Category event: profileChangeFailure
     * Log Policy class accessor methods<br>
     * <br>
     * SYNTAX: <br>
     * log.profileChangeFailure(user, tfn_name, jndi_change_info, java_exception);
     * <br>
     * PARAMETERS:<ul>
     *
     * <li>*user         [String]<br>
     * <li>tfn_name<br>
     * <li>jndi_change_info<br>
     * <li>java_exception<br>
     * </ul>
    **/
    public final LogEvent profileChangeFailureEvent() { return getLogEvent("auditinfo"); }


    /**
     * Records the change info and the exception but no bindings, so the old and new values are not
     * kept for a failed change.
     */
    public final LogMessage profileChangeFailureMessage ( final String user,
                                final String tfn_name,
                                Object jndi_change_info,
                                Throwable java_exception)
    {
        return 
            getMessage()
                .setExplanation (getExplanation (new Object() {
                    public String toString() {return "Passcache Profile Update Failure: Person " +
                            LogPolicy.toString(user) + 
                            ", Resource: " + LogPolicy.toString(tfn_name);
                }}))
                .setField ("event",     "profileChangeFailure")
                .setField ("user",      user)
                .setField ("tfn-name",  tfn_name)
                .setField ("jndi-change-info",  jndi_change_info)
                .setField ("java-exception",  java_exception);
    }


    public final void profileChangeFailure ( String    user,
                                String      tfn_name,
                                Object      jndi_change_info,
                                Throwable   java_exception)
    {
        // Same pattern as the other logging methods: fetch the event, test it, then build and log.
        LogEvent le = profileChangeFailureEvent();
        if (le.test())
        le.log (profileChangeFailureMessage(user, tfn_name, jndi_change_info, java_exception));
    }
}
