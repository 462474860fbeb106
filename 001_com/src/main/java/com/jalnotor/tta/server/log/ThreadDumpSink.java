package com.jalnotor.tta.server.log;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.common.config.BasicServerPolicy;

/** 
 * A console sink that also dumps the threads when it logs an OutOfMemoryError
 */
public class ThreadDumpSink extends ConsoleSink {
    /**
     * Created in the static initializer right after the native library loads, so it is always set
     * before dump can run.
     */
    private static Object lock;
    /**
     * The process ID is read from the bootstrap values when the sink is constructed, so that
     * information must already be available.
     */
    private int jserverPID = BasicServerPolicy.getBasicServerPolicy().getBootstrapValues().getProcessID();
    
    static {
        System.loadLibrary("ttaipc");
        lock = new Object();
    }    

    public void log(LogEvent e) {
	super.log(e);
	LogMessage msg = e.getMessage();
	if(!(msg instanceof JServerLogMessage)) {
	  return;
	}

	// A thread dump is taken only when the logged exception is an OutOfMemoryError, and only after
	// the message has been printed to the console.
	if(((JServerLogMessage)msg).getField("java-exception") instanceof OutOfMemoryError) {
	    dump();
	}
    }

    public void dump() {
	ThreadDumpSink.dump(jserverPID);
    }

    public static void dump(int pid) {
	// only one dump can be running at a time
	synchronized(lock) {
	  dump0(pid);
	}
    }

    private static native void dump0(int pid);
}
// end of ThreadDumpSink.java
