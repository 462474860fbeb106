package com.sun.jndi.nis;

import com.sun.jndi.internal.onc.rpc.InetEndpoint;
import com.sun.jndi.internal.onc.rpc.TimeoutException;
import com.sun.jndi.internal.onc.yp.service2;

import java.io.IOException;

/**
 * A thread which calls ypbind_check in an independent thread.
 * Intended for fast concurrent binding checks: 
 * clients.length >= 1 means yes, bound.
 */
class BCThread extends Thread {
    String domain;
    /**
     * This stays null unless a check succeeds with at least one server.
     */
    String server = null;

    BCThread(String domain)
    {
        this.domain = domain;
    }

    // get method -- only works after thread has finished
    synchronized String getServer() 
    {
	return server;
    }

    // main method
    public void run()
    {
	InetEndpoint[] srvs;
        
        try {
            srvs = service2.ypbind_check(domain);
	} catch (TimeoutException e) {
	    // A failed check leaves server null instead of reporting the error.
	    return;
        } catch (IOException e) {
	    return;
        }
	
        // Only the first endpoint is kept, as a numeric address string.
        if (srvs.length >= 1)
            setServer(srvs[0].ip.getHostAddress());
    }
    
    // set method -- indicates thread has finished
    synchronized void setServer(String server) 
    {
	this.server = server;
    }
}
