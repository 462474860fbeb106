/*
 * Defines the log events of the TFN provider as one shared instance, POLICY, of a LogPolicy
 * registered under the category "server/tfn". Each event has up to three methods: one returns the
 * LogEvent for its level ("info", "error" or "fatalerror"), one builds the LogMessage with an
 * explanation and named fields, and one tests the event and only then builds and logs the message.
 * Info explanations are built by the toString of an anonymous object passed to getExplanation,
 * while error explanations are plain strings passed to getErrorExplanation. Events that take a
 * port also have int overloads that box the port and delegate.
 */
package com.jalnotor.tta.common.jndi.provider.tfn;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.log.LogPolicy;

/**
 * <code>TFNLogPolicy</code> holds the log events and messages of the TFN provider.
 */
public class TFNLogPolicy
    extends LogPolicy
{
    /**
     * default instance 
     */
    public static final TFNLogPolicy POLICY = new TFNLogPolicy();

    /**
     * log category: <code>server/tfn</code>
     */
    public static final String CATEGORY     = "server/tfn"; 

    
// analyze INFO messages
    
    private TFNLogPolicy()
    {
        // The constructor is private, so POLICY is the only instance and every event is logged
        // under CATEGORY.
        super(CATEGORY);
    }
    
    public final LogEvent    tableCreationStartedEvent()
    {
        // All the methods ending in Event look up the level by name on each call; the start,
        // success, logic-load and server events all use "info".
        return getLogEvent( "info" );
    }

    /**
     * The parameters are final because the anonymous object below reads them in its toString.
     */
    public final LogMessage  tableCreationStartedMessage(final String tfn_flavour, final String url)
    {
        return getMessage()
            .setExplanation( getExplanation( new Object() {
                // The text is joined only when this toString runs, not when the message is built;
                // each argument goes through LogPolicy.toString before concatenation.
                public String toString()
                {
                    return 
                        "Creating a TFN table for the flavor \""+
                        LogPolicy.toString( tfn_flavour )+"\"\n"+
                        "using properties at "+
                        LogPolicy.toString( url )+
                        ".";
                } } ) )
                .setField( "event"      , "tableCreationStarted" )
                .setField( "tfn-flavour", tfn_flavour            )
                .setField( "url"        , url                    )
                ;
    }
    
    public final void tableCreationStarted( String tfn_flavour, String url )
    {
        LogEvent event; 
        
        // The assignment and the test share one expression, so the message is built and logged
        // only when test() returns true; when it returns false, no message is built.
        if ((event = tableCreationStartedEvent()).test())
        {
            // The event object that passed the test is the one that logs, so this method does not
            // fetch the level a second time.
            event.log( tableCreationStartedMessage( tfn_flavour, url ) );
        }
    }

    public final LogEvent    tableCreationSuccessEvent()
    {
        return getLogEvent( "info" );
    }

    public final LogMessage  tableCreationSuccessMessage(final String tfn_flavour)
    {
        return getMessage()
            .setExplanation( getExplanation( new Object() {
                public String toString()
                {
                    return 
                        "Created a TFN table for the flavor \""+
                        LogPolicy.toString( tfn_flavour )+
                        "\".";
                } } ) )
                .setField( "event"      , "tableCreationSuccess" )
                .setField( "tfn-flavour", tfn_flavour            )
                ;
    }
    
    /**
     * Same test-then-log pattern as tableCreationStarted, with the flavour as the only argument
     * and field.
     */
    public final void tableCreationSuccess( String tfn_flavour )
    {
        LogEvent event; 
        
        if ((event = tableCreationSuccessEvent()).test())
        {
            event.log( tableCreationSuccessMessage( tfn_flavour ) );
        }
    }

    public final LogEvent    logicLoadSuccessEvent()
    {
        return getLogEvent( "info" );
    }

    public final LogMessage  logicLoadSuccessMessage(final String java_class)
    {
        return getMessage()
            .setExplanation( getExplanation( new Object() {
                public String toString()
                {
                    // The explanation breaks the line after the class name; "java-class" records
                    // the same class name as a field.
                    return 
                        "Loading "+LogPolicy.toString( java_class )+"\n"+
                        "as logic for determining the TFN flavor.";
                } } ) )
                .setField( "event"     , "logicLoadSuccess" )
                .setField( "java-class", java_class         )
                ;
    }
    
    public final void logicLoadSuccess( String java_class )
    {
        LogEvent event; 
        
        if ((event = logicLoadSuccessEvent()).test())
        {
            event.log( logicLoadSuccessMessage( java_class ) );
        }
    }
    
    public final LogEvent    checkingServerEvent()
    {
        return getLogEvent( "info" );
    }

    /**
     * The port is an Integer here, so the "ip-port" field holds the boxed value passed in.
     */
    public final LogMessage  checkingServerMessage(final String host, final Integer ip_port)
    {
        return getMessage()
            .setExplanation( getExplanation( new Object() {
                public String toString()
                {
                    // Host and port are each rendered with LogPolicy.toString and joined with a
                    // colon, followed by a full stop.
                    return 
                        "Looking for ASAD server on "+LogPolicy.toString( host )+":"+LogPolicy.toString( ip_port )+".";
                } } ) )
                .setField( "event"  , "checkingServer" )
                .setField( "host"   , host             ) 
                .setField( "ip-port", ip_port          )
                ;
    }
 
    public final void checkingServer( String host, Integer ip_port )
    {
        LogEvent event; 
        
        if ((event = checkingServerEvent()).test())
        {
            event.log( checkingServerMessage( host, ip_port ) );
        }
    }

    /**
     * Boxes the int port with Integer.valueOf and delegates, so both overloads give the same
     * explanation and fields.
     */
    public final LogMessage  checkingServerMessage(String host, int ip_port)
    {
        return checkingServerMessage( host, Integer.valueOf( ip_port ) );
    }
    
    public final void checkingServer( String host, int ip_port )
    {
        // The int form boxes the port, then follows the same test-then-log path as the Integer
        // form.
        checkingServer( host, Integer.valueOf( ip_port ) );
    }

    public final LogEvent    serverUpEvent()
    {
        return getLogEvent( "info" );
    }

    public final LogMessage  serverUpMessage(final String host, final Integer ip_port)
    {
        return getMessage()
            .setExplanation( getExplanation( new Object() {
                public String toString()
                {
                    // Same layout as the checking text; only the wording ("Found an") and the
                    // "serverUp" event value differ.
                    return 
                        "Found an ASAD server on "+LogPolicy.toString( host )+":"+LogPolicy.toString( ip_port )+".";
                } } ) )
                .setField( "event"  , "serverUp" )
                .setField( "host"   , host       ) 
                .setField( "ip-port", ip_port    )
                ;
    }
 
    public final void serverUp( String host, Integer ip_port )
    {
        LogEvent event; 
        
        if ((event = serverUpEvent()).test())
        {
            event.log( serverUpMessage( host, ip_port ) );
        }
    }

    public final LogMessage  serverUpMessage(String host, int ip_port)
    {
        return serverUpMessage( host, Integer.valueOf( ip_port ) );
    }
    
    public final void serverUp( String host, int ip_port )
    {
        serverUp( host, Integer.valueOf( ip_port ) );
    }

    public final LogEvent    serverDownEvent()
    {
        return getLogEvent( "info" );
    }

    public final LogMessage  serverDownMessage(final String host, final Integer ip_port)
    {
        return getMessage()
            .setExplanation( getExplanation( new Object() {
                public String toString()
                {
                    // Same layout as serverUp; only the wording ("Found no") and the "serverDown"
                    // event value differ.
                    return 
                        "Found no ASAD server on "+LogPolicy.toString( host )+":"+LogPolicy.toString( ip_port )+".";
                } } ) )
                .setField( "event"  , "serverDown" )
                .setField( "host"   , host         ) 
                .setField( "ip-port", ip_port      )
                ;
    }
 
    public final void serverDown( String host, Integer ip_port )
    {
        LogEvent event; 
        
        if ((event = serverDownEvent()).test())
        {
            event.log( serverDownMessage( host, ip_port ) );
        }
    }

    public final LogMessage  serverDownMessage(String host, int ip_port)
    {
        return serverDownMessage( host, Integer.valueOf( ip_port ) );
    }
    
    public final void serverDown( String host, int ip_port )
    {
        serverDown( host, Integer.valueOf( ip_port ) );
    }

// analyse ERROR messages
    
    public final LogEvent    errorGettingLdapConnectionEvent()
    {
        // This one uses "error", not "fatalerror", which matches its text: login for LDAP users
        // fails but nothing says the server stops.
        return getLogEvent( "error" );
    }
   
    public final LogMessage errorGettingLdapConnectionMessage(final Throwable e)
    {
        // getErrorExplanation takes three strings: what failed, including the exception as
        // rendered by LogPolicy.toString, the effect, and what to check.
        return getErrorMessage()
            .setExplanation( getErrorExplanation(
                "Failed to create an LDAP context. Exception was:\n"+
                LogPolicy.toString( e ),
                "LDAP users will be unable to log in.",
                "Check the installation for missing files.") )
        .setField( "event"         , "errorGettingLdapConnection" )
        .setField( "java-exception", e                            )
        ;
    }

    public final void errorGettingLdapConnection( Throwable e )
    {
        LogEvent event;
        
        if ((event = errorGettingLdapConnectionEvent()).test())
        {
            event.log( errorGettingLdapConnectionMessage( e ) );
        }
    }

    public final LogEvent    tableCreationFailureEvent()
    {
        // "fatalerror" marks a failed table creation as stopping the server, as the explanation's
        // second string says.
        return getLogEvent( "fatalerror" );
    }

    public final LogMessage  tableCreationFailureMessage(final String tfn_flavour, final Throwable e)
    {
        // Unlike the info messages, this text is concatenated right away, because
        // getErrorExplanation takes plain strings rather than an object rendered later.
        return getErrorMessage()
            .setExplanation( getErrorExplanation(
                "Failed to create the TFN table for the flavor \""+
                LogPolicy.toString( tfn_flavour )+"\".\n"+
                "Exception was: "+LogPolicy.toString( e )+".",
                "The server will not run.",
                "Check the installation for missing or corrupt properties files.")
            )
            .setField( "event"         , "tableCreationFailure" )
            .setField( "tfn-flavour"   , tfn_flavour            )
            .setField( "java-exception", e                      )
        ;
    }
 
    public final void tableCreationFailure( String tfn_flavour, Throwable e )
    {
        LogEvent event; 
        
        // Logging is still gated by test(); this method only logs and does not itself stop
        // anything.
        if ((event = tableCreationFailureEvent()).test())
        {
            event.log( tableCreationFailureMessage( tfn_flavour, e ) );
        }
    }
    
    public final LogEvent    logicLoadFailureEvent()
    {
        // A failed logic load is logged at "fatalerror", the same level as a failed table
        // creation.
        return getLogEvent( "fatalerror" );
    }

    /**
     * The fields keep both the class name and the Throwable, so either can be read from the record
     * without parsing the text.
     */
    public final LogMessage  logicLoadFailureMessage(final String java_class, final Throwable e)
    {
        return getErrorMessage()
            .setExplanation( getErrorExplanation(
                "Failed to load "+LogPolicy.toString( java_class )+
                " as logic for determining the TFN flavor.\n"+
                "Exception was: "+LogPolicy.toString( e )+".",
                "The server will not run.",
                "Check the installation for missing or corrupt properties files.")
            )
            .setField( "event"         , "logicLoadFailure" )
            .setField( "java-class"    , java_class         )
            .setField( "java-exception", e                  )
        ;
    }
 
    public final void logicLoadFailure( String java_class, Throwable e )
    {
        LogEvent event; 
        
        if ((event = logicLoadFailureEvent()).test())
        {
            // The last test-then-log method; like all the others it returns nothing and throws
            // nothing of its own.
            event.log( logicLoadFailureMessage( java_class, e ) );
        }
    }
} // TFNLogPolicy
