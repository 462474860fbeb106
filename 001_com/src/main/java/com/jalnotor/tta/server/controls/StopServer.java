/*
 * Stops, restarts or kills the server through JServer. The default execute first searches the
 * local session service root for application or webtop sessions and stops the server only when
 * none are found; otherwise it returns an attribute flag and leaves the server running.
 * getProcedure maps kill and reallykill, really, and restart to procedures that act at once
 * without that session check, and any other name falls back to this instance's guarded execute.
 */
package com.jalnotor.tta.server.controls;

import com.jalnotor.cid.common.Procedure;
import com.jalnotor.tta.common.jndi.provider.exec.ServerControl;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.server.JServer;

import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * Stop the server.
 *
 */
public class StopServer implements ServerControl {

    public StopServer() {
    }

    /**
     * If there are active sessions, the stop does not happen, and a flag
     * is set in the return value.
     */
    public Object execute() throws Exception {
        IServerPolicy serverPolicy = ServerPolicy.getServerPolicy();
        DirContext srvctx = serverPolicy.getInitialTFNContext();
        // Only the local server's session root is searched, so sessions held elsewhere do not
        // block the stop.
        DirContext sessions = (DirContext)
            srvctx.lookup( serverPolicy.getTFNLocalServiceRoot( "session" ) );

        // The arguments fill the {0} and {1} placeholders, so an entry of either object class
        // matches.
        Object[] filterArgs = { "scottaapplicationsession", "scottawebtopsession" };
        String filter = "(|(objectclass={0})(objectclass={1}))";

        NamingEnumeration e = null;
        boolean running;
        try {
            // Null search controls mean the JNDI defaults, which search one level below the
            // session root.
            e = sessions.search("", filter, filterArgs, null );

            // Only whether at least one match exists is needed, so the enumeration is not read
            // further.
            running = e.hasMore();
        } finally {
            // The nested finally closes the sessions context even if closing the enumeration
            // throws; the enumeration is still null when the search itself threw.
            try {
                if (e != null) {
                    e.close();
                }
            } finally {
                sessions.close();
            }
        }

        if (running) {
            return new BasicAttributes("stuff-still-running", "true");
        } else {
            return stopServer();
        }
    }
    
    private Object stopServer() throws Exception {
        try {
            // Runtime failures are wrapped in a NamingException with the original as root cause.
            JServer.stopJServer();
        } catch ( RuntimeException rex ) {
            NamingException namingException = new NamingException( "StopServer got an exception" );
            namingException.setRootCause( rex );
            throw namingException;
        }

        return new BasicAttributes(true);
    }

    /**
     * Reached only through the restart procedure; failures are wrapped the same way as in
     * stopServer.
     */
    private Object restartServer() throws Exception {
        try {
            JServer.restartJServer();
        } catch ( RuntimeException rex ) {
            NamingException namingException = new NamingException( "restartServer got an exception" );
            namingException.setRootCause( rex );
            throw namingException;
        }

        return new BasicAttributes(true);
    }

    public Procedure getProcedure( String name, Attributes controls, Hashtable environment ) throws Exception {
        // The kill procedures return null rather than an attribute set, as do the really and
        // restart procedures.
        if (name.equals("kill") || name.equals("reallykill") )
            return new Procedure() {
                public Object execute() throws Exception {
                    try {
                    	JServer.killJServer();
                    } catch (RuntimeException rex) {
                        NamingException namingException = new NamingException( "Kill server got an exception" );
                        namingException.setRootCause( rex );
                        throw namingException;
                    }
                    return null;
                }
            };
        else if (name.equals("really") )
            return new Procedure() {
                public Object execute() throws Exception {
                    stopServer();
                    return null;
                }
            };
        else if (name.equals("restart"))
            return new Procedure() {
                public Object execute() throws Exception {
                	restartServer();
                    return null;
                }
            };
            
        else
            return this;
    }
}
