/*
 * Runs a flush, refresh or populate control on the local server and returns what the lookup
 * yields. execute splits the second argument into a mode word and a DN and picks a control class
 * from the mode. issueRemoteControlCommand builds a URL to the local peer port that ends in that
 * control class, then resolves it and looks up the DN. The lookup runs through a single timeout
 * runner shared by all calls and created on first use.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.cid.common.Procedure;
import com.jalnotor.cid.common.TimeoutableOperation;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.config.IBootstrapValues;

import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.directory.DirContext;

public class FlushCommand extends BaseCommand
{

    /**
     * Holds the scheduler thread started alongside the shared runner; it is only written once,
     * inside the synchronized block.
     */
    static Thread timeoutthread;
    /**
     * Volatile so that the unlocked null check on the fast path sees a fully built runner.
     */
    static volatile TimeoutableOperation timeoutable;

    /**
     * Returns the object found at objDN, cast to DirContext, or null when the lookup hits a
     * CommunicationException; other failures propagate.
     */
    public static DirContext issueRemoteControlCommand(String controlClass, String objDN) throws Exception
    {
    	Object value = null;
    	IBootstrapValues values = BootstrapValues.instance();
                    	
		// The URL is the scheme and localhost, the peer port, a fixed path segment, then
		// controlClass and one more fixed character.
		StringBuffer buff = new StringBuffer("asad://");
		buff.append("localhost");
		buff.append((char) 58);
		buff.append(values.getPeerPort());
		buff.append((char) 47).append((char) 46).append((char) 46).append(
				(char) 46).append((char) 47).append((char) 95).append((char) 98).append(
				(char) 101).append((char) 97).append((char) 110).append((char) 115).append(
				(char) 47);
		buff.append(controlClass).append((char) 47);
        final String theName = buff.toString();
        
        try {
        	// Nothing is resolved here; the URL is resolved and objDN looked up only when the
        	// runner calls execute.
        	Procedure proc = new Procedure() {
                public Object execute() throws Exception {
                    DirContext ctx = (DirContext) CCContextProvider.resolveToObjectWithURL(
                           theName, null);
                    try {
                    	return ctx.lookup(objDN);
                    }
                    catch (CommunicationException expectedWeChanged) {
                        // A CommunicationException during the lookup becomes a null result instead
                        // of an error.
                        return null;
                    }
                }
            };
        	
            // Double-checked creation: the second check inside the lock stops two callers from
            // each starting a scheduler thread.
            if (timeoutable == null) {
            	synchronized (FlushCommand.class) {
                    if (timeoutable == null) {
            	        // Lazily start the shared timeout scheduler thread
            	        TimeoutableOperation to = new TimeoutableOperation( 30000 );
            	        timeoutthread = new Thread( to.getScheduler(), "flush cache timeout thread" );
            	        timeoutthread.setDaemon( true );
            	        timeoutthread.start();
            	        // Published only after the thread has started, so any non-null runner
            	        // already has a running scheduler.
            	        timeoutable = to;
                    }
            	}
            }
            value = timeoutable.executeProcedure( proc );
        } catch (InterruptedNamingException e) {
        	// An interrupted JNDI call is rethrown as a plain InterruptedException; other
        	// exceptions pass through unchanged.
        	throw new InterruptedException();
        }
        return (DirContext) value;
    }

    public void execute() throws Exception
    {
    	// The argument must hold at least two tokens separated by single spaces, e.g. "flush cn=a"
    	// gives mode "flush" and DN "cn=a"; text after a further space is not used.
    	String[] tmpParam = arguments[1].toString().split(ICommand.SEPARATOR);
    	Object result = null;
    	// Any mode other than these three leaves the result unset.
    	if (tmpParam[0].equals("flush")) {
    		result = issueRemoteControlCommand("com.jalnotor.tta.server.controls.Flush", tmpParam[1]);
    		setResult(result);
    	} else if (tmpParam[0].equals("refresh")) {
    		result = issueRemoteControlCommand("com.jalnotor.tta.server.controls.Refresh", tmpParam[1]);
    		setResult(result);
    	} else if (tmpParam[0].equals("populate")) {
    		result = issueRemoteControlCommand("com.jalnotor.tta.server.controls.Populate", tmpParam[1]);
    		setResult(result);
    	}
    }
}
