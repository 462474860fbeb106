/*
 * Builds and writes the structured log records for webtop generation under the server/webtop
 * category. Each record has three methods: one returns the LogEvent for a level (error, info or
 * moreinfo), one builds the LogMessage with readable text and named fields, and one tests the
 * event and only then builds and logs the message. Callers share the single instance POLICY, since
 * the constructor is private. Error records pass getErrorExplanation three strings (what failed,
 * its effect, what to do); info records pass an object whose toString builds the text.
 */
package com.jalnotor.tta.server.webtop;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

public class WebtopLogPolicy extends LogPolicy {
    /**
     * Private, so POLICY is the only instance and every record shares its category.
     */
    private WebtopLogPolicy() {
        super( CATEGORY );
    }

    /**
     * Created during class initialization before CATEGORY's declaration, yet the constructor still
     * gets the category text: a static final String set from a literal is a compile-time constant,
     * inlined where used, so it is never read as null here.
     */
    public final static WebtopLogPolicy POLICY = new WebtopLogPolicy();
    
    public final static String CATEGORY = "server/webtop";
            
    
    /* =============== BadBeanType =========================
     */

    public final LogEvent badBeanTypeEvent() { return getLogEvent( "error" ); }
    
    /**
     * Explains a model bean that failed to load because it does not implement the interface named
     * in external_info; state names the bean and tfn_name where it came from. All three also go in
     * as fields, so each can be read apart from the text.
     */
    public final LogMessage badBeanTypeMessage(final String tfn_name, 
                                               final String state,
                                               final String external_info) {

        // setExplanation and setField return the message, so the calls chain; the event field
        // holds the record's key, here badBeanType, matching the section name.
        return getErrorMessage()
            .setExplanation(
                getErrorExplanation( "Failed to load webtop model bean: " + toString(state) + " from " + toString(tfn_name) + ".\n" +
                                     "The bean must implement the " + toString(external_info) + " interface.",
                                     "Some part of the webtop generation will fail.",
                                     "Modify the bean property to point to a valid bean using the\n" +
                                          "lorranix config edit command." )
            )
            .setField( "event", "badBeanType" )
            .setField( "tfn-name", tfn_name )
            .setField( "state", state )
            .setField( "external-info", external_info );
    }

    /**
     * Entry point for callers: fetches the error event and builds the message only if event.test()
     * passes, so the string work is skipped when the test fails.
     */
    public final void badBeanType(final String tfn_name, 
                                  final String state,
                                  final String external_info) {
        LogEvent event = badBeanTypeEvent();
        if( event.test() )
            event.log( badBeanTypeMessage( tfn_name, state, external_info ) );
    }


    /* =============== FailedToLoadApp =========================
     */

    public final LogEvent failedToLoadAppEvent() { return getLogEvent( "error" ); }
    
    /**
     * Reports an application entry that could not be turned into a webtop object; the exception is
     * rendered into the text and also kept whole in the java-exception field.
     */
    public final LogMessage failedToLoadAppMessage(final String user, final String tfn_name, final Throwable exception) {

        return getErrorMessage().setExplanation(
                getErrorExplanation( "Failed to convert the application " + toString(tfn_name) + " into webtop.\n" +
                                     "Exception was " + toString(exception) + ".",
                                     "The object will not appear on the webtop of " + toString(user) + ".",
                                     "Make sure the object has the correct attributes." ) )
            .setField( "event", "failedToLoadApp" )
            .setField( "user", user )
            .setField( "tfn-name", tfn_name )
            .setField( "java-exception", exception );
    }

    /**
     * Same test-then-log pattern as badBeanType; user names whose webtop loses the entry.
     */
    public final void failedToLoadApp( final String user, final String tfn_name, final Throwable exception) {
        LogEvent event = failedToLoadAppEvent();
        if( event.test() )
            event.log( failedToLoadAppMessage( user, tfn_name, exception ) );
    }

    /* =============== FailedToRunAppFinder =========================
     */

    public final LogEvent failedToRunAppFinderEvent() { return getLogEvent( "error" ); }
    
    /**
     * Covers a whole AppFinder run that threw; unlike failedToLoadApp, the stated effect is that
     * no entries from that finder reach the user, not just one object.
     */
    public final LogMessage failedToRunAppFinderMessage(final String user, final String tfn_name, final Throwable exception) {

        return getErrorMessage().setExplanation(
                getErrorExplanation( "Failed to generate webtop for user " + toString(user) + " from AppFinder.\n" +
                                     "AppFinder was " + toString(tfn_name) + ".\n" +
                                     "Exception was " + toString(exception) + ".",
                                     "No webtop from this AppFinder will appear for the user.",
                                     "Make sure any bean properties for this AppFinder bean are valid." ) )
            .setField( "event", "failedToRunAppFinder" )
            .setField( "user", user )
            .setField( "tfn-name", tfn_name )
            .setField( "java-exception", exception );
    }

    /**
     * Tests the error event first, so the message and its strings are built only when it will be
     * logged.
     */
    public final void failedToRunAppFinder( final String user, final String tfn_name, final Throwable exception) {
        LogEvent event = failedToRunAppFinderEvent();
        if( event.test() )
            event.log( failedToRunAppFinderMessage( user, tfn_name, exception ) );
    }


    /* =============== LDAPGenerationError =========================
     */

    public final LogEvent LDAPGenerationErrorEvent() { return getLogEvent( "error" ); }
    
    /**
     * state here is the action in progress when LDAP-based generation threw; the parameters need
     * not be final because no anonymous class captures them.
     */
    public final LogMessage LDAPGenerationErrorMessage(String user, String state, Throwable exception) {

        return getErrorMessage().setExplanation(
                getErrorExplanation( "An exception was thrown while generating LDAP based webtop for user: " + toString(user) + "\n" +
                                     "Action was: " + toString(state) + "\n" +
                                     "Exception was: " + toString(exception),
                                     "The LDAP webtop for this user may not have all items on it.",
                                     "Check the bean properties on com.jalnotor.tta.server.webtop.multi.LDAPAppFinder." ) )
            .setField( "event", "LDAPGenerationError" )
            .setField( "user", user )
            .setField( "state", state )
            .setField( "java-exception", exception );
    }

    /**
     * Logs through the LDAPGenerationError event; e becomes the java-exception field.
     */
    public final void LDAPGenerationError( String user, String state, Throwable e ) {
        LogEvent event = LDAPGenerationErrorEvent();
        if( event.test() )
            event.log( LDAPGenerationErrorMessage( user, state, e ) );
    }

    /* =============== BadAttributeValue =========================
     */

    public final LogEvent badAttributeValueEvent() { return getLogEvent( "error" ); }
    
    /**
     * Reports an attribute whose value, state, was rejected; external_info gives the reason and
     * follows the words "because:". Five fields are set, one per parameter, so each part can be
     * searched apart from the text.
     */
    public final LogMessage badAttributeValueMessage(final String user, 
                                                     final String tfn_name,
                                                     final String attribute_name,
                                                     final String state,
                                                     final String external_info) {

        return getErrorMessage()
            .setExplanation(
                getErrorExplanation( "The webtop attribute " + toString(attribute_name) + " for " + toString(tfn_name) + " is " + toString(state) + ".\n" +
                                     "This is not a valid value because: " + toString(external_info),
                                     "The object will not appear on the webtop of " + toString(user) + ".",
                                     "Correct the value." )
            )
            .setField( "event", "badAttributeValue" )
            .setField( "user", user )
            .setField( "tfn-name", tfn_name )
            .setField( "attribute-name", attribute_name )
            .setField( "state", state )
            .setField( "external-info", external_info );
    }
    
    /**
     * The five strings pass straight through to badAttributeValueMessage once the event test
     * passes.
     */
    public final void badAttributeValue(final String user, 
                                        final String tfn_name,
                                        final String attribute_name,
                                        final String state,
                                        final String external_info) {
        LogEvent event = badAttributeValueEvent();
        if( event.test() )
            event.log( badAttributeValueMessage(user, 
                                                tfn_name,
                                                attribute_name,
                                                state,
                                                external_info) );
    }


    /* =============== NoLicense =========================
     */

    public final LogEvent noLicenseEvent() { return getLogEvent( "error" ); }
    
    /**
     * Takes no arguments: the text is fixed and the only field is the event key.
     */
    public final LogMessage noLicenseMessage() {

        return getErrorMessage()
            .setExplanation(
                getErrorExplanation( "The server is not licensed to generate LDAP webtops.",
                                     "No applications linked via the LDAP attributes will appear on the users webtop.",
                                     "Install a license key including the LDAP component." )
            )
            .setField( "event", "noLicense" );
    }
    
    /**
     * Tests the error event, then logs the fixed no-license message.
     */
    public final void noLicense() {
        LogEvent event = noLicenseEvent();
        if( event.test() )
            event.log( noLicenseMessage() );
    }



    /* =============== LoadedModel =========================
     */

    public final LogEvent loadedModelEvent() { return getLogEvent( "info" ); }

    /**
     * Info record for a model bean that loaded. Instead of a string, getExplanation gets an
     * anonymous object whose toString builds the text, so the concatenation runs only when
     * something calls toString, not when the message is made.
     */
    public final LogMessage loadedModelMessage(final String state) {
        return getMessage().setExplanation(
                getExplanation( new Object() {
                                    // The call must be written LogPolicy.toString: inside this
                                    // anonymous class a bare toString(state) would search only
                                    // this class's own toString methods, none of which takes an
                                    // argument, and would not compile. state is captured here,
                                    // which is why it is final.
                                    public String toString() {
                                        return "Successfully loaded webtop model bean: " + LogPolicy.toString(state) + ".";
                                    }
                                }  ) )
            .setField( "event", "loadedModel" )
            .setField( "state", state );
    }

    /**
     * Fetches the info-level event and logs only if its test passes.
     */
    public final void loadedModel(String state) {
        LogEvent event = loadedModelEvent();
        if( event.test() )
            event.log( loadedModelMessage( state ) );
    }

    /* =============== LicensedWhileRunning =========================
     */

    public final LogEvent licensedWhileRunningEvent() { return getLogEvent( "info" ); }
    
    /**
     * Uses the same anonymous-object form as loadedModel, though its text is a single literal.
     */
    public final LogMessage licensedWhileRunningMessage() {
        return getMessage().setExplanation(
                getExplanation( new Object() {
                                    public String toString() {
                                        return "The LDAP webtop component is now licensed.";
                                    }
                                }  ) )
            .setField( "event", "licensedWhileRunning" );
    }

    public final void licensedWhileRunning() {
        LogEvent event = licensedWhileRunningEvent();
        if( event.test() )
            event.log( licensedWhileRunningMessage() );
    }


    /* =============== LDAPWebtopHit =========================
     */

    public final LogEvent LDAPWebtopHitEvent() { return getLogEvent( "info" ); }
    
    /**
     * Info record of the apps the LDAP generator matched, with the time it took; tfn_name holds
     * the user and external_info the matched apps. time_period is a boxed Long so it can be stored
     * as a field object.
     */
    public final LogMessage LDAPWebtopHitMessage(final String tfn_name, 
                                                 final Long time_period,
                                                 final String external_info) {
        return getMessage().setExplanation(
                getExplanation( new Object() {
                                    public String toString() {
                                        // No separator is added between the user and
                                        // external_info, so any line break or spacing must come
                                        // from external_info itself.
                                        return "The LDAP Webtop generator matched the following apps (taking " + LogPolicy.toString(time_period) + "ms)\n" +
                                               "user: " + LogPolicy.toString(tfn_name) + LogPolicy.toString(external_info);
                                    }
                                }  ) )
            .setField( "event", "LDAPWebtopHit" )
            .setField( "tfn-name", tfn_name )
            .setField( "time-period", time_period )
            .setField( "external-info", external_info );
    }

    /**
     * Boxed-Long form; the long overloads below box their argument and delegate here.
     */
    public final void LDAPWebtopHit(final String tfn_name, 
                                    final Long time_period,
                                    final String external_info) {
        LogEvent event = LDAPWebtopHitEvent();
        if( event.test() )
            event.log( LDAPWebtopHitMessage( tfn_name,  time_period, external_info ) );
    }

    /**
     * Overload for a primitive long: boxes with Long.valueOf and calls the Long form, so both
     * yield the same message; Java picks this one for a long argument and the other for a Long.
     */
    public final LogMessage LDAPWebtopHitMessage(final String tfn_name, 
                                                 final long time_period,
                                                 final String external_info) {
        return LDAPWebtopHitMessage( tfn_name, Long.valueOf( time_period ), external_info );
    }

    /**
     * Same boxing delegation for the logging entry point; the event test happens once, in the Long
     * form.
     */
    public final void LDAPWebtopHit(final String tfn_name, 
                                    final long time_period,
                                    final String external_info) {
        LDAPWebtopHit( tfn_name, Long.valueOf( time_period ), external_info );
    }

    /* =============== LDAPWebtopMiss =========================
     */
    public final LogEvent LDAPWebtopMissEvent() { return getLogEvent( "moreinfo" ); }
    
    /**
     * Counterpart of LDAPWebtopHit for apps that did not match; it has no time field and logs at
     * the moreinfo level rather than info.
     */
    public final LogMessage LDAPWebtopMissMessage(final String tfn_name, 
                                                  final String external_info) {

        return getMessage().setExplanation(
                getExplanation( new Object() {
                                    public String toString() {
                                        return "The LDAP Webtop generator did not match the following apps\n" +
                                               "user: " + LogPolicy.toString(tfn_name) + LogPolicy.toString(external_info);
                                    }
                                }  ) )
            .setField( "event", "LDAPWebtopMiss" )
            .setField( "tfn-name", tfn_name )
            .setField( "external-info", external_info );
    }

    /**
     * Tests the moreinfo event before building the message.
     */
    public final void LDAPWebtopMiss(final String tfn_name, 
                                     final String external_info) {
        LogEvent event = LDAPWebtopMissEvent();
        if( event.test() )
            event.log( LDAPWebtopMissMessage( tfn_name, external_info ) );
    }

    /* ================== existingEmSessionsError ========================
     */
    public final LogEvent existingEmSessionsErrorEvent() { return getLogEvent( "error" ); }

    /**
     * Reports a failed search for existing emulator sessions under searchRoot, which is stored in
     * the tfn-name field; per the text, generation goes on without those sessions.
     */
    public final LogMessage existingEmSessionsErrorMessage( final String searchRoot,
                                                            final Throwable exception ) {
        return getErrorMessage().setExplanation(
                getErrorExplanation( "Searching for existing emulator sessions failed.\n" +
                                     "Search root: " + toString( searchRoot ) + "\n" +
                                     "Error: " + toString( exception ),
                                     "Existing emulator sessions from " + toString( searchRoot ) + " cannot be added to the webtop. " +
                                         "Webtop generation will continue.",
                                     "" ))
	    .setField( "event", "existingEmSessionsError" )
	    .setField( "tfn-name", searchRoot )
	    .setField( "java-exception", exception );
    }

    /**
     * Builds and logs only when the error event's test passes.
     */
    public final void existingEmSessionsError( String searchRoot, Throwable exception ) {
        LogEvent event = existingEmSessionsErrorEvent();
        if( event.test() ) {
            event.log( existingEmSessionsErrorMessage( searchRoot, exception ) );
        }
    }

    /* ================== registerEnsListenerFailed ========================
     */
    public final LogEvent registerEnsListenerFailedEvent() {
        return getLogEvent( "error" );
    }

    /**
     * Reports that registering as an ENS listener failed; per the text, inherited webtop content
     * may then not follow ENS changes. Only the exception is recorded as a field.
     */
    public final LogMessage registerEnsListenerFailedMessage( final Throwable exception ) {
        return getErrorMessage().setExplanation(
                getErrorExplanation( "Registering as an ENS listener failed.\n" +
                                     "Error: " + toString( exception ),
                                     "Webtop content that is inherited from multiple ENS objects may not be correctly " +
                                         "updated when ENS objects change.",
                                     "" ))
            .setField( "event", "registerEnsListenerFailed" )
            .setField( "java-exception", exception );
    }

    /**
     * Tests the error event, then logs the registration failure.
     */
    public final void registerEnsListenerFailed( Throwable exception ) {
        LogEvent event = registerEnsListenerFailedEvent();
        if( event.test() ) {
            event.log( registerEnsListenerFailedMessage( exception ) );
        }
    }

    /* ================== noAttFromObj ========================
     */
    
    public final LogEvent noAttFromObjEvent() { return getLogEvent( "error" ); }

    /**
     * Reports an attribute that could not be read from one object while building inherited values;
     * unlike most records, tfn-name gets a one-element array wrapping objNName rather than the
     * bare string.
     */
    public final LogMessage noAttFromObjMessage( final String objNName,
                                                 final String attrName,
                                                 final Throwable exception ) {
        return getErrorMessage().setExplanation(
                getErrorExplanation( "Unable to get attribute " + toString( attrName ) + " for object\n" + toString( objNName ) + ".\n" + toString( exception ),
                                     "This object's " + toString( attrName ) + " value will be omitted from " +
                                     "the value\nbeing generated for its descendants.",
                                     "Confirm that the value of " + toString( attrName ) + " is valid for this object.")
            )
            .setField( "event", "noAttFromObj" )
            .setField( "tfn-name", new String[] { objNName } )
            .setField( "attribute-name", attrName )
            .setField( "java-exception", exception );
    }

    /**
     * Tests the error event before building the message.
     */
    public final void noAttFromObj( String objNName, String attrName, Throwable exception ) {
        LogEvent event = noAttFromObjEvent();
        if( event.test() ) {
            event.log( noAttFromObjMessage( objNName, attrName, exception ) );
        }
    }

    /* ================== generateAttributeFailed ========================
     */
    
    public final LogEvent generateAttributeFailedEvent() { return getLogEvent( "error" ); }

    /**
     * Reports a failure to build the inherited value of attrName for objNName as a whole, where
     * noAttFromObj covers one ancestor's value; tfn-name again holds a one-element array.
     */
    public final LogMessage generateAttributeFailedMessage( final String objNName,
                                                            final String attrName,
                                                            final Throwable exception ) {
        return getErrorMessage().setExplanation(
                getErrorExplanation( "Couldn't generate the inherited value of " + toString( attrName ) + " for the object " +
                                     toString( objNName ) + ".\n" + toString( exception ),
                                     "The correct value of " + toString( attrName ) + " will not be generated for " + toString( objNName ) + ".",
                                     "Confirm that the objects in this user's hierarchy have valid\n"
                                     + toString( attrName ) + " values." ))
            .setField( "event", "generateAttributeFailed" )
            .setField( "tfn-name", new String[] { objNName } )
            .setField( "attribute-name", attrName )
            .setField( "java-exception", exception );
    }

    /**
     * Tests the error event before building the message.
     */
    public final void generateAttributeFailed( String objNName, String attrName, Throwable exception ) {
        LogEvent event = generateAttributeFailedEvent();
        if( event.test() ) {
            event.log( generateAttributeFailedMessage( objNName, attrName, exception ) );
        }
    }


    /* ================== updateCacheOnChangeFailed ========================
     */
    public final LogEvent updateCacheOnChangeFailedEvent() { return getLogEvent( "error" ); }

    /**
     * Reports a cache entry that could not be updated after an ENS listener event; listenerAction
     * names the event kind and is the only field besides the event key.
     */
    public final LogMessage updateCacheOnChangeFailedMessage( final String listenerAction ) {
        return getErrorMessage().setExplanation(
                getErrorExplanation( "Received a " + toString( listenerAction ) + " event.  Couldn't update the cache entry for\n" + 
                                     "the ENS object.",
                                     "The cache of inherited application attributes may be invalid.",
                                     "" ))
            .setField( "event", "updateCacheOnChangeFailed" )
            .setField( "listener-action", listenerAction );
    }

    /**
     * Tests the error event before building the message.
     */
    public final void updateCacheOnChangeFailed( String listenerAction ) {
        LogEvent event = updateCacheOnChangeFailedEvent();
        if( event.test() ) {
            event.log( updateCacheOnChangeFailedMessage( listenerAction ) );
        }
    }


    /* ================== lookupNonexistantObject ========================
     */
    public final LogEvent lookupNonexistantObjectEvent() { return getLogEvent( "info" ); }

    /**
     * Info record, not an error, for an attribute lookup on an object that does not exist; the
     * text is built lazily by the anonymous object, which captures both final parameters, and
     * tfn-name holds a one-element array.
     */
    public final LogMessage lookupNonexistantObjectMessage( final String objectNName,
                                                            final String attributeName ) {
        return getMessage().setExplanation(
                getExplanation( new Object() { public String toString() {
                                    return ( "Couldn't lookup attribute " + LogPolicy.toString( attributeName ) + " of object " +
                                             LogPolicy.toString( objectNName ) + ".\nThe object does not exist." );
                                }
                            } ) )
            .setField( "event", "lookupNonexistantObject" )
            .setField( "tfn-name", new String[] { objectNName } )
            .setField( "attribute-name", attributeName );
    }

    /**
     * Fetches the info event and logs only if its test passes.
     */
    public final void lookupNonexistantObject( String objectNName, String attributeName ) {
        LogEvent event = lookupNonexistantObjectEvent();
        if( event.test() ) {
            event.log( lookupNonexistantObjectMessage( objectNName, attributeName ) );
        }
    }


}
