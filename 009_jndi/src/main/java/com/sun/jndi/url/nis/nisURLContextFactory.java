package com.sun.jndi.url.nis;

import com.sun.jndi.nis.NISDomainServerPair;
import com.sun.jndi.nis.NISInitCtx;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;
import javax.naming.spi.ResolveResult;

/**
  * Object factory for NIS URLs: creates an NISInitCtx from a
  * URL string or from an array of URL strings.
  */
public class nisURLContextFactory implements ObjectFactory {

    // time in milliseconds to wait for a server on the subnet to respond
    final static int nisBroadcastTimeout=1000;

    /**
     * Given a Hashtable of names and NISServerDomainPairs, return
     * the server and domain name pair of a server that responds.
     * @param listtable  Hashtable of name, NISServerDomainPairs
     * @return NISServerDomainPair if a server is found on this subnet
     * - else null.
     */
    private static NISDomainServerPair
                            findDomainOnSubnet(Hashtable listtable) {

        // Runs one query thread per domain at the same time and waits at most nisBroadcastTimeout
        // ms, 1000 ms, for the first answer.
        QueryResults q = new QueryResults();
        Thread[] queryThreads = new Thread[listtable.size()];

        // start one thread per domain
        Enumeration keys = listtable.keys();
        for (int i = 0; i < queryThreads.length && keys.hasMoreElements();
            i++) {
            queryThreads[i] = new QueryThread(q, (String)keys.nextElement());
        }

        // trash all but first responding thread
        synchronized(q) {

            // start all the threads
            for (int i=0; i <queryThreads.length; i++) {
                // The threads are started while the lock on q is held. None of them can record a
                // result until wait() releases the lock, so a notify cannot come before the wait
                // begins.
                queryThreads[i].start();
            }

            // now wait for a timout or a result - or both
            try {
                // This waits for whichever comes first, the first notify or the 1000 ms timeout.
                // Either way, the code goes on to stop every query thread.
                q.wait(nisBroadcastTimeout);
            }catch (InterruptedException e) {
                System.err.println("wait interrupted");
            }

            // finally kill all threads
            for (int i=0; i <queryThreads.length; i++) {
                queryThreads[i].stop();
            }
        }

        // check if a good result from the find domain on subnet
        // NIS entry exists
        if (q.first != null)
            return (NISDomainServerPair)q.first;

        // Null means no domain answered within the timeout.
        return null;
    }


    public Object getObjectInstance(Object urlInfo, Name name,
        Context nameCtx, Hashtable environment)
        throws Exception {
        // A null urlInfo gives a plain URL context with no target. Any type other than a String or
        // a String array is rejected.
        if (urlInfo == null) {
            return new nisURLContext(environment);
        } else if (urlInfo instanceof String) {
            return getUsingURL((String) urlInfo, environment);
        } else if (urlInfo instanceof String[]) {
            return getUsingURLs((String[]) urlInfo, environment);
        } else {
        throw new IllegalArgumentException(
        "argument must be an NIS URL string or an array of them");
        }
    }

    static Context getUsingURL(String url, Hashtable env) {
        try {
            // A failure to build the context is turned into a null return, not an exception.
            return new NISInitCtx(url, env, true, true);
        } catch (NamingException e) {
            return null;
        }
    }

    //  Operations that don't require resolution need to take any
    //  trailing components of the URL (name) into account.
    //
    //  This means removing the trailing (relative) components from
    //  the URL and returning the resulting Context as the ctx and
    //  the Name as the remaining name.
    static ResolveResult getUsingURLIgnoreRest(String url, Hashtable env)
                                                throws NamingException {
        int len;
        int pos;    // pos in url string for '/' to start from
        int count;  // desired number of "/" to skip
        int start;  // index after "nis:", "nis:/", "nis://", "nis:///"
        String rest;  // remaining part of name (after host and domain)
        String nisURL;  // URL composed from scheme, host and domain name

        if (url.startsWith("nis:///")) {
            start = 7;
            count = 1;
        } else if (url.startsWith("nis://")) {
            start = 6;
            count = 2;
        } else if (url.startsWith("nis:/")) {
            start = 5;
            count = 1;
        } else if (url.startsWith("nis:")) {
            start = 4;
            count = 1;
        } else {
            throw new ConfigurationException(
                "Unsupported URL scheme: " + url);
        }

        // Skip past count '/', starting from url[pos]
        pos = start;
        len = url.length();
        int found = 0;  // number of '/' skipped so far
        // pos becomes -1 when no further '/' exists, and that ends the loop with found below
        // count.
        while (found < count && pos < len && pos >= 0) {
            pos = url.indexOf('/', pos);
            if (pos >= 0) {
                pos++; // skip '/'
                found++;
            }
        }

        // If too few slashes are found, or nothing follows the last one, the whole URL is used and
        // no name is left over.
        if ((pos >= len) || (found != count)) {
            rest = "";
            nisURL = url;
        } else {
            // pos is position right after count'th '/'
            rest = url.substring(pos);
            nisURL = url.substring(0, pos);
        }

        NISInitCtx ctx = new NISInitCtx(nisURL, env, true, true);
        return new ResolveResult(ctx, rest);
    }

    static Context getUsingURLs(String[]
        urls, Hashtable env) {

        int count = urls.length;

        // hashtable of names and nisServerList - NISDomainPairs
        Hashtable  listNames = new Hashtable(count);

        for (int i = 0; i < count; i++) {
            NISDomainServerPair p = NISDomainServerPair.parseURL(urls[i]);
            if (p != null) {
                NISDomainServerPair p2 = (NISDomainServerPair)
                                    listNames.get(p.domain);
                if (p2 == null) {
                    listNames.put(p.domain, p);
                } else {
                    // add server to existing server list
                    p2.addServer(p.server);
                }
            }
        }

        // if a server is found on this subnet - try using it!
        NISDomainServerPair pair = nisURLContextFactory.findDomainOnSubnet(
                                                        listNames);
        String nisURLcomplete;
        // A domain that answered on the local subnet is bound directly, using the server it
        // reported.
        if (pair != null) {
            nisURLcomplete = makeNISURL(pair.domain, pair.server);
            return new NISInitCtx(pair.domain, pair.server, env);
        } else {
            // we have no luck and still have an unresolved domain name,
            // so try and bind to one of the servers in each domainServer
            // list in order
            Enumeration e = listNames.elements();

            // Otherwise every server listed for every domain is tried in turn, and the first
            // context that can be built is returned. Failures are ignored so the next server can
            // be tried.
            while (e.hasMoreElements()) {
                NISDomainServerPair pair1 = (NISDomainServerPair)
                                                    e.nextElement();
                Enumeration f = pair1.getServers();
                while(f.hasMoreElements()) {
                    try {
                        nisURLcomplete = makeNISURL(pair1.domain,
                                            (String)f.nextElement());
                        return new NISInitCtx(nisURLcomplete,
                                                env, false, true);
                    } catch (NamingException ne) { }
                }
            }
        }
        // no server could be bound
        return null;
    }

    static String makeNISURL(String domain, String server) {
        StringBuffer sb = new StringBuffer("nis://");
        sb.append(server);
        sb.append("/");
        sb.append(domain);
        return (sb.toString());
    }
}
