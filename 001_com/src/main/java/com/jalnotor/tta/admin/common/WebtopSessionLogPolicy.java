/*
 * Supplies the log messages for the webtop session commands under the category
 * "admin/webtopsession". Each event comes as a trio of methods: an Event method fetches the
 * "moreinfo" log event, a Message method builds a LogMessage with a deferred explanation, an
 * "event" field and one field per argument, and a plain method tests the event and only then
 * builds and logs the message. The only instance is POLICY. Because all three methods are public,
 * a caller may test the Event itself and then build the Message, or use the plain method, which
 * does both steps.
 */
package com.jalnotor.tta.admin.common;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

import javax.naming.directory.SearchControls;

/**
 * Defines message policy for the webtop session command objects.
 */
public class WebtopSessionLogPolicy extends LogPolicy {
    /**
     * Get the singleton instance of this class.
     */
    public static final WebtopSessionLogPolicy POLICY;

    /**
     * Passed to the LogPolicy constructor by the private constructor below.
     */
    public static final String CATEGORY = "admin/webtopsession"; //$NON-NLS-1$

    static {
       // Runs once when the class is initialised, so POLICY is assigned before any caller can read
       // it.
       POLICY = new WebtopSessionLogPolicy();
    }

    /**
     * Prevent instantiation.
     */
    private WebtopSessionLogPolicy() {
        // Only the static block calls this constructor, so POLICY is the only instance built.
        super(CATEGORY);
    }

    /**
     * Every Event method in this class passes the same name, "moreinfo", to getLogEvent. The
     * methods differ only in the message that is built afterwards.
     */
    public final LogEvent logDetectedFormatOptionEvent() {
        return getLogEvent( "moreinfo" );
    }

    /**
     * The explanation is an anonymous Object whose toString assembles the text. The concatenation
     * and the LogPolicy.toString calls run only when something calls toString, not when the
     * message is created. The argument also goes into its own "state" field.
     */
    public final LogMessage logDetectedFormatOptionMessage(final String state) {
        return getMessage()
            .setExplanation( getExplanation( new Object() {
                @Override
                public String toString() {
                    return "The output format " + LogPolicy.toString(state)
                        + " has been requested";
                }
            })).setField( "event", "logDetectedFormatOption" )
            .setField("state", state );
    }

    /**
     * Testing the event first means that, while the event is disabled, no LogMessage and no
     * explanation object are allocated. Every plain log method below follows this same
     * test-then-log order.
     */
    public final void logDetectedFormatOption(final String state) {
        final LogEvent event = logDetectedFormatOptionEvent();

        if ( event.test() ) {
            event.log( logDetectedFormatOptionMessage( state ) );
        }
    }

    public final LogEvent logDetectedAttributeOutputListEvent() {
        return getLogEvent( "moreinfo" );
    }

    /**
     * The argument is stored under the key "state", the same key the format option message uses.
     * Only the "event" field tells the two apart in a log consumer.
     */
    public final LogMessage logDetectedAttributeOutputListMessage(final String state) {
        return getMessage()
            .setExplanation( getExplanation( new Object() {
                @Override
                public String toString() {
                    return "The following attributes are to be output: "
                        + LogPolicy.toString(state);
                }
            })).setField( "event", "logDetectedAttributeOutputList" )
            .setField("state", state );
    }

    public final void logDetectedAttributeOutputList(final String state) {
        final LogEvent event = logDetectedAttributeOutputListEvent();

        if ( event.test() ) {
            event.log( logDetectedAttributeOutputListMessage( state ) );
        }
    }

    public final LogEvent logFailedToFindActionMapEvent() {
        return getLogEvent( "moreinfo" );
    }

    /**
     * Takes no argument, so the message carries only the "event" field and fixed text.
     */
    public final LogMessage logFailedToFindActionMapMessage() {
        return getMessage()
            .setExplanation( getExplanation( new Object() {
                @Override
                public String toString() {
                    return "Failed to find the required ActionMap to load the command from";
                }
            })).setField( "event", "logFailedToFindActionMap" );
    }

    /**
     * With no input to format, the only work skipped when the test fails is building the message
     * itself.
     */
    public final void logFailedToFindActionMap() {
        final LogEvent event = logFailedToFindActionMapEvent();

        if ( event.test() ) {
            event.log( logFailedToFindActionMapMessage() );
        }
    }

    public final LogEvent logCanonicalisedDNSNameEvent() {
        return getLogEvent( "moreinfo" );
    }

    /**
     * The host appears twice: once in the explanation text after the colon, and once under the
     * "host" field.
     */
    public final LogMessage logCanonicalisedDNSNameMessage(final String host) {
        return getMessage()
            .setExplanation( getExplanation( new Object() {
                @Override
                public String toString() {
                    return "Canonicalised the passed in DNS name into: "
                        + LogPolicy.toString(host);
                }
            })).setField( "event", "logCanonicalisedDNSName" )
            .setField("host", host );
    }

    public final void logCanonicalisedDNSName(final String host) {
        final LogEvent event = logCanonicalisedDNSNameEvent();

        if ( event.test() ) {
            event.log( logCanonicalisedDNSNameMessage( host ) );
        }
    }

    public final LogEvent logCreatedNameinViewsTableEvent() {
        return getLogEvent( "moreinfo" );
    }

    /**
     * The parameter is stored under the hyphenated key "tfn-name". The name-not-found message
     * reuses that key, so entries from both events can be matched on it.
     */
    public final LogMessage logCreatedNameinViewsTableMessage(final String tfn_name) {
        return getMessage()
            .setExplanation( getExplanation( new Object() {
                @Override
                public String toString() {
                    return "Created the following name in the sessions table: "
                        + LogPolicy.toString(tfn_name);
                }
            })).setField( "event", "logCreatedNameinViewsTable" )
            .setField("tfn-name", tfn_name );
    }

    public final void logCreatedNameinViewsTable(final String tfn_name) {
        final LogEvent event = logCreatedNameinViewsTableEvent();

        if ( event.test() ) {
            event.log( logCreatedNameinViewsTableMessage( tfn_name ) );
        }
    }

    public final LogEvent logStartingSearchForSessionsEvent() {
        return getLogEvent( "moreinfo" );
    }

    /**
     * The explanation has four lines joined by "\n": a heading, then filter, arguments and search
     * controls. Each of the three inputs also becomes its own field, with underscores turned into
     * hyphens in the key, for example jndi_search_filter becomes "jndi-search-filter".
     */
    public final LogMessage logStartingSearchForSessionsMessage(final String jndi_search_filter, final Object[] jndi_filter_args, final SearchControls jndi_search_controls) {
        return getMessage()
            .setExplanation( getExplanation( new Object() {
                @Override
                public String toString() {
                    return "Starting a search for webtop sessions with the following arguments:\n"
                        + "filter: " + LogPolicy.toString(jndi_search_filter) + "\n"
                        + "arguments: " + LogPolicy.toString(jndi_filter_args) + "\n"
                        + "search controls: " + LogPolicy.toString(jndi_search_controls);
                }
            })).setField( "event", "logStartingSearchForSessions" )
            .setField("jndi-search-filter", jndi_search_filter )
            .setField("jndi-filter-args", jndi_filter_args )
            .setField("jndi-search-controls", jndi_search_controls );
    }

    /**
     * The filter, the argument array and the SearchControls are read only after test() succeeds,
     * when the message is built.
     */
    public final void logStartingSearchForSessions(final String jndi_search_filter, final Object[] jndi_filter_args, final SearchControls jndi_search_controls) {
        final LogEvent event = logStartingSearchForSessionsEvent();

        if ( event.test() ) {
            event.log( logStartingSearchForSessionsMessage( jndi_search_filter, jndi_filter_args, jndi_search_controls ) );
        }
    }

    public final LogEvent logFailedToCreateNameInViewsTableEvent() {
        return getLogEvent( "moreinfo" );
    }

    /**
     * Typed Throwable, so any error or exception can be passed. The object itself is stored under
     * "java-exception", not just its text.
     */
    public final LogMessage logFailedToCreateNameInViewsTableMessage(final Throwable java_exception) {
        return getMessage()
            .setExplanation( getExplanation( new Object() {
                @Override
                public String toString() {
                    return "Failed to create a name in the sessions table. Got the following exception:\n"
                        + LogPolicy.toString(java_exception);
                }
            })).setField( "event", "logFailedToCreateNameInViewsTable" )
            .setField("java-exception", java_exception );
    }

    public final void logFailedToCreateNameInViewsTable(final Throwable java_exception) {
        final LogEvent event = logFailedToCreateNameInViewsTableEvent();

        if ( event.test() ) {
            event.log( logFailedToCreateNameInViewsTableMessage( java_exception ) );
        }
    }

    public final LogEvent logLimitExceededExceptionEvent() {
        return getLogEvent( "moreinfo" );
    }

    /**
     * The heading names LimitExceededException whatever Throwable is actually passed. Only the
     * second line comes from the argument.
     */
    public final LogMessage logLimitExceededExceptionMessage(final Throwable java_exception) {
        return getMessage()
            .setExplanation( getExplanation( new Object() {
                @Override
                public String toString() {
                    return "LimitExceededException caught when processing search results.\n"
                        + LogPolicy.toString(java_exception);
                }
            })).setField( "event", "logLimitExceededException" )
            .setField("java-exception", java_exception );
    }

    public final void logLimitExceededException(final Throwable java_exception) {
        final LogEvent event = logLimitExceededExceptionEvent();

        if ( event.test() ) {
            event.log( logLimitExceededExceptionMessage( java_exception ) );
        }
    }

    public final LogEvent logPartialResultExceptionEvent() {
        return getLogEvent( "moreinfo" );
    }

    /**
     * The explanation has three lines: two fixed lines, then the exception. The wording about
     * treating the exception as the end of the results is fixed text; this method only builds the
     * message.
     */
    public final LogMessage logPartialResultExceptionMessage(final Throwable java_exception) {
        return getMessage()
            .setExplanation( getExplanation( new Object() {
                @Override
                public String toString() {
                    return "PartialResultException caught when processing search results.\n"
                        + "Treating it as the end of the results.\n"
                        + LogPolicy.toString(java_exception);
                }
            })).setField( "event", "logPartialResultException" )
            .setField("java-exception", java_exception );
    }

    public final void logPartialResultException(final Throwable java_exception) {
        final LogEvent event = logPartialResultExceptionEvent();

        if ( event.test() ) {
            event.log( logPartialResultExceptionMessage( java_exception ) );
        }
    }

    public final LogEvent logNumberOfResultsFoundEvent() {
        return getLogEvent( "moreinfo" );
    }

    /**
     * Takes the boxed Integer. The int overloads further down box their argument and delegate to
     * this one.
     */
    public final LogMessage logNumberOfResultsFoundMessage(final Integer session_number) {
        return getMessage()
            .setExplanation( getExplanation( new Object() {
                @Override
                public String toString() {
                    return "The search found " + LogPolicy.toString(session_number)
                        + " results";
                }
            })).setField( "event", "logNumberOfResultsFound" )
            .setField("session-number", session_number );
    }

    public final void logNumberOfResultsFound(final Integer session_number) {
        final LogEvent event = logNumberOfResultsFoundEvent();

        if ( event.test() ) {
            event.log( logNumberOfResultsFoundMessage( session_number ) );
        }
    }

    /**
     * Java overload resolution picks this method for a plain int argument, for example 12, because
     * an exact primitive match beats boxing. Integer.valueOf(12) then hands the value to the
     * Integer version, so both overloads yield the same message.
     */
    public final LogMessage logNumberOfResultsFoundMessage(final int session_number) {
        return logNumberOfResultsFoundMessage( Integer.valueOf( session_number ) );
    }

    /**
     * Boxing happens here, before the Integer version calls test(), so it takes place even when
     * the event is disabled.
     */
    public final void logNumberOfResultsFound(final int session_number) {
        logNumberOfResultsFound( Integer.valueOf( session_number ) );
    }

    public final LogEvent logNameNotFoundExceptionEvent() {
        return getLogEvent( "moreinfo" );
    }

    /**
     * The name line comes first, then the exception on its own line. Both are also stored as the
     * "tfn-name" and "java-exception" fields.
     */
    public final LogMessage logNameNotFoundExceptionMessage(final String tfn_name, final Throwable java_exception) {
        return getMessage()
            .setExplanation( getExplanation( new Object() {
                @Override
                public String toString() {
                    return "NameNotFoundException when searching for webtopsessions with the name "
                        + LogPolicy.toString(tfn_name) + "\n"
                        + LogPolicy.toString(java_exception);
                }
            })).setField( "event", "logNameNotFoundException" )
            .setField("tfn-name", tfn_name )
            .setField("java-exception", java_exception );
    }

    public final void logNameNotFoundException(final String tfn_name, final Throwable java_exception) {
        final LogEvent event = logNameNotFoundExceptionEvent();

        if ( event.test() ) {
            event.log( logNameNotFoundExceptionMessage( tfn_name, java_exception ) );
        }
    }

    public final LogEvent logNamingExceptionEvent() {
        return getLogEvent( "moreinfo" );
    }

    /**
     * Same single-exception shape as the other failure messages, with its own heading text.
     */
    public final LogMessage logNamingExceptionMessage(final Throwable java_exception) {
        return getMessage()
            .setExplanation( getExplanation( new Object() {
                @Override
                public String toString() {
                    return "NamingException caught when trying to do the search:\n"
                        + LogPolicy.toString(java_exception);
                }
            })).setField( "event", "logNamingException" )
            .setField("java-exception", java_exception );
    }

    public final void logNamingException(final Throwable java_exception) {
        final LogEvent event = logNamingExceptionEvent();

        if ( event.test() ) {
            event.log( logNamingExceptionMessage( java_exception ) );
        }
    }

    public final LogEvent logGeneralExceptionThrownEvent() {
        return getLogEvent( "moreinfo" );
    }

    /**
     * The heading line is fixed; only the following line varies with the Throwable passed.
     */
    public final LogMessage logGeneralExceptionThrownMessage(final Throwable java_exception) {
        return getMessage()
            .setExplanation( getExplanation( new Object() {
                @Override
                public String toString() {
                    return "An exception has been caught in the catch all area. This could mean that something abnormal has happened\n"
                        + LogPolicy.toString(java_exception);
                }
            })).setField( "event", "logGeneralExceptionThrown" )
            .setField("java-exception", java_exception );
    }

    public final void logGeneralExceptionThrown(final Throwable java_exception) {
        final LogEvent event = logGeneralExceptionThrownEvent();

        if ( event.test() ) {
            event.log( logGeneralExceptionThrownMessage( java_exception ) );
        }
    }

    public final LogEvent logIOExceptionThrownEvent() {
        return getLogEvent( "moreinfo" );
    }

    /**
     * The explanation is the fixed heading line followed by the exception on its own line.
     */
    public final LogMessage logIOExceptionThrownMessage(final Throwable java_exception) {
        return getMessage()
            .setExplanation( getExplanation( new Object() {
                @Override
                public String toString() {
                    return "An IOException was caught wile trying to output the results:\n"
                        + LogPolicy.toString(java_exception);
                }
            })).setField( "event", "logIOExceptionThrown" )
            .setField("java-exception", java_exception );
    }

    /**
     * Last event in the class; it follows the same test-then-log order as every other plain log
     * method.
     */
    public final void logIOExceptionThrown(final Throwable java_exception) {
        final LogEvent event = logIOExceptionThrownEvent();

        if ( event.test() ) {
            event.log( logIOExceptionThrownMessage( java_exception ) );
        }
    }
}
