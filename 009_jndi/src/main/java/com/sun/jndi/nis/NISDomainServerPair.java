/*
 * Holds an NIS domain with one or more servers and parses "nis:" URLs into such pairs. A server
 * can also be discovered by starting a broadcast thread and waiting for it up to a timeout.
 * getServers yields the first server alone until addServer is called, and after that it yields the
 * full list.
 */
package com.sun.jndi.nis;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class NISDomainServerPair {

    public String domain;
    public String server;
    /**
     * Created on the first addServer call and seeded with the original server, so that server
     * stays first in the list.
     */
    Vector v = null;
    public static final String nisURLPrefix = "nis:";

    public NISDomainServerPair (String domain, String server) {
	this.domain = domain;
	this.server = server;
    }

    public void addServer (String name) {
	if (v == null) {
	    v = new Vector ();
	    v.addElement (server);
	}
	v.addElement (name);
    }

    public static String broadcastForServer (String domain) {
	return broadcastForServer (domain, 1000);
    }

    /**
     * Waits up to timeout milliseconds (1000 by default), stops the thread and returns whatever
     * its getServer reports; an interrupt returns null.
     */
    public static String broadcastForServer (String domain, int timeout) {
	try {
	    BCThread t = new BCThread (domain);
	    t.start ();
	    t.join (timeout);
	    t.stop ();
	    return t.getServer ();
	} catch (InterruptedException ie) {
	    return null;
	}
    }

    public Enumeration getServers () {
	if (v != null) {
	    return v.elements ();
	} else {
	    return new SingleEnum ();
	}
    }

    // sample URLs: nis:domain, nis:/domain, nis://server/domain
    // return null if the format is bad

    public static NISDomainServerPair parseURL (String url) {
	if (!url.startsWith (nisURLPrefix))
	    return null;

	url = url.substring (nisURLPrefix.length());
	int j = 0;
	String domain = null;
	String server = null;

	if (url.startsWith ("//")) {
	    j += 2;
	    int k = url.indexOf ('/', j);
	    if (k > j)
		server = url.substring (j, k++);
	    else if (k == j)
		k = j + 1;
	    else
		return null;

	    if (k < url.length ())
		domain = url.substring (k);
	} else if (url.startsWith ("/")) {
	    if (url.length () > 1)
		domain = url.substring(1);
	} else if (url.length () > 0)
	    domain = url;

	if (domain != null) {
	    // remove the trailing slash if any
	    if (domain.endsWith ("/"))
		domain = domain.substring (0, domain.length() - 1);
	    return new NISDomainServerPair (domain, server);
	} else
	    return null;
    }

    /**
     * Yields the single server exactly once, then throws NoSuchElementException.
     */
    class SingleEnum implements Enumeration {
	boolean more = true;

	public boolean hasMoreElements () {
	    return more;
	}

	public Object nextElement () {
	    if (more) {
		more = false;
		return server;
	    } else
		throw new NoSuchElementException ();
	}
    }

}
