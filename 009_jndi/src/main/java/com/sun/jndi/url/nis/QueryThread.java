package com.sun.jndi.url.nis;

import com.sun.jndi.internal.onc.rpc.InetEndpoint;
import com.sun.jndi.internal.onc.rpc.TimeoutException;
import com.sun.jndi.internal.onc.yp.service2;
import com.sun.jndi.nis.NISDomainServerPair;

import java.io.IOException;

/**
 * Class used to query a given domain to see if it exists on the local
 * subnet.  When a response arrived or it times out, if this domain
 * responds first, pass it back to the QueryResults object.
 */
class QueryThread extends Thread {
    QueryResults result;
    private String domain;
    static boolean trace=false;

    public QueryThread(QueryResults q, String domain) {
        this.result = q;
        this.domain = domain;
    }

    /**
     * The first thread to find a bound server records it and wakes the waiter. Later threads see
     * first already set and change nothing.
     */
    public void run() {
        try {
        // check if domain bound and if returns server names...
        InetEndpoint[] peers = service2.ypbind_check(domain);
        if (QueryThread.trace) {
            for (int i = 0; i < peers.length; i++) {
                System.err.println("peer addr is " + peers[i]);
            }
        }
        // An empty peer array is a valid result but records nothing.
        if (peers.length >= 1){
            // Got one - let's see if it is in the right time frame
            synchronized(result) {
                // see if wait still going on
                if (result.first == null) {
                    // Only the first peer's address is kept as the server for this domain.
                    result.first = new NISDomainServerPair(domain,
                        (peers[0].ip).getHostAddress());
                    // notify wait, which reaps all the other threads
                    result.notify();
                }
            }
        }

        }catch(TimeoutException e) {
            // A timeout only means this domain did not answer; the failure is reported and the
            // thread ends quietly.
            System.err.println("no YP servers for domain <"+domain+">");
        } catch (IOException e) {
            System.err.println("Query Thread failed");
            e.printStackTrace();
        }

    }
}
