package com.jalnotor.jndi.provider.junction;

import com.jalnotor.cid.common.URLParser;
import com.jalnotor.jndi.toolkit.provider.Continuation;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.ConfigurationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 * Junction to URLs.
 */
public class HostJunctionContext extends JunctionContext {
	// For cached host resolution from InetAddress.getByName() and InetAddresses[] list.
	private static Map<String, InetAddress[]> sm_LookedUpArray = Collections.synchronizedMap(new HashMap<String, InetAddress[]>());
	/**
	 * The single-address cache is keyed by the first ipHostNumber value and the array cache by all
	 * values; neither is ever cleared, so a host that later resolves differently keeps its first
	 * answer for the life of the JVM.
	 */
	private static Map<String, InetAddress> sm_LookedUpSingle = Collections.synchronizedMap(new HashMap<String, InetAddress>());

	/*
	 * The following variables: sysprop and localhost are used to maintain the state of the cached resolution value of
	 * 'sys.interfaces' for the sake of future 'isLocalHost' requests.
	 */
	static InetAddress localhost[] = null; // Will contain: gethostName and 'sys.interfaces' values.
	/**
	 * Holds the property value localhost was last built from, or null when localhost was built
	 * from the host name.
	 */
	static String sysprop = null; // 'sys.interfaces' value

	/**
	 * Copy constructor called by getObjectInstance.
	 **/
	public HostJunctionContext( HostJunctionContext inCtx )
			throws NamingException {
		super( inCtx );
	}

	/**
	 * If this is a root context ( caller does not supply a parent context ) then the provider urls
	 * given by the provider.urls property are set for this namespace, using the continuation's
	 * host address when one is available.
	 **/
	protected HostJunctionContext( Hashtable inTable,
								   JunctionContext parent,
								   String name,
								   Hashtable children )
			throws NamingException {

		// build this junction
		super( inTable, parent, name, children );

		// if this isn't a root context, we are set up
		if ( parent != null ) {
			return;
		}

		// see if more than one URL was supplied
		String urls = getPropertyString( "provider.urls" );

		// no urls means nothing to do
		if ( urls == null ) {
			return;
		}

		// Resolved once before the loop, so every URL in the list gets the same host.
		InetAddress addr = getInetAddress( getContinuation() );

		try {
			StringTokenizer stok = new StringTokenizer( urls );

			URLParser url = null;

			// for each url, set the corresponding protocol url prop
			while ( stok.hasMoreTokens() ) {
				url = new URLParser( stok.nextToken() );
				// optionally convert host to IP
				if ( addr == null ) {
					// Rebuilds the URL from its parts even when the host is kept, so each toString
					// is in the parser's normal form.
					url = new URLParser( url.getProtocol(),
										 url.getHost(),
										 url.getPort(),
										 url.getFile() );
				}
				else {
					// Replaces the host of every configured URL with the IP address of the
					// continuation's host, keeping protocol, port and file.
					url = new URLParser( url.getProtocol(),
										 addr.getHostAddress(),
										 url.getPort(),
										 url.getFile() );
				}
				// One property per protocol; with two URLs of the same protocol, the later one
				// wins.
				addToEnvironment( "java.naming." + url.getProtocol() + ".provider.url", url.toString() );
			}

			/*
			 ** set the last url as the default
			 */
			if ( url != null ) {
				// With "a b" tokens, b becomes the default provider URL; with an empty or blank
				// list no default is set.
				addToEnvironment( "java.naming.provider.url", url.toString() );
			}
		}
		catch ( MalformedURLException e ) {
			// Any malformed token aborts the whole constructor, and per-protocol properties
			// already added stay in the environment.
			ConfigurationException newE = new ConfigurationException( "bad url" );
			newE.setRootCause( e );
			throw newE;
		}
	}

	/**
	 * Get an IP address for the host identified by the continuation.
	 * If the continuation supplies an ipHostNumber attribute, the address
	 * is resolved from the first value of this attribute.
	 * Else null is returned.
	 **/
	public static InetAddress getInetAddress(Continuation inCont)
			throws NamingException {
		Attribute hosts = inCont.getAttribute("ipHostNumber");
		if ((hosts == null) || (hosts.size() == 0)) {
			return null;
		}

		// Try retrieving the InetAddress from the cache
		String host = hosts.get().toString();
		// Synchronized static map; two threads may still both resolve the same host and both put,
		// the last put winning.
		InetAddress addr = sm_LookedUpSingle.get(host);
		if (null != addr) {
			return addr; // Already resolved once. Retrieve from cache.
		}

		try {
			// May block on a DNS lookup; a failure is not cached, so each later call retries.
			addr = InetAddress.getByName(host);
			sm_LookedUpSingle.put(host, addr);
		} catch ( Exception e ) {
			NamingException newE = new NamingException();
			newE.setRootCause( e );
			throw newE;
		}
		return addr;
	}

	/**
	 * Get IP addresses for the host identified by the continuation.
	 * If the continuation supplies an ipHostNumber attribute, all addresses
	 * for each of its values are returned.
	 * Else an empty array is returned.
	 **/
	public static InetAddress[] getInetAddresses( Continuation inCont )
			throws NamingException {
		Attribute hosts = inCont.getAttribute( "ipHostNumber" );
		if ((hosts == null) || (hosts.size() == 0)) {
			return new InetAddress[0];
		}

		// Try retrieving the InetAddress list from the cache
		String host = hosts.get().toString();
		StringBuilder key = new StringBuilder();
		NamingEnumeration<?> vals = hosts.getAll();
		while (vals.hasMore()) {
			key.append(vals.next()).append(',');
		}
		InetAddress[] addrs = sm_LookedUpArray.get(key.toString());
		if (null != addrs) {
			// The cache key holds every value, so a multi-valued attribute and a
			// single-valued one that share a first value are cached apart.
			return addrs; // Already resolved once.
		}

		// No cached value, so let's try to resolve the host.

		try {
			if (hosts.size() == 1) {
				addrs = InetAddress.getAllByName( host );
				// Every address of the one name is returned, not just the first.
				sm_LookedUpArray.put(key.toString(), addrs);
				return addrs;
			}

			// There is more than one value for this host, so build up
			// an array of all their addresses.
			List<InetAddress> list = new ArrayList<InetAddress>(hosts.size());
			NamingEnumeration<?> enm = hosts.getAll();
			while (enm.hasMore()) {
				// Addresses from all values are concatenated in attribute order; duplicates are
				// kept.
				InetAddress[] addr = InetAddress.getAllByName(enm.next().toString());
				list.addAll(Arrays.asList(addr));
			}
			addrs = new InetAddress[list.size()];
			list.toArray(addrs);
			sm_LookedUpArray.put(key.toString(), addrs);
			return addrs;

		} catch ( Exception e ) {
			NamingException newE = new NamingException();
			newE.setRootCause( e );
			throw newE;
		}
	}

	/**
	 * Check if any of the IP addresses for the host identified by the
	 * continuation are identical to any of the IP addresses for this host.
	 * If the continuation supplies no addresses, then return the supplied default.
	 **/
	public static boolean isLocalHost( Continuation inCont, boolean inDefault )
			throws NamingException {
		InetAddress[] addrs = getInetAddresses( inCont );
		if ( addrs.length == 0 ) {
			// With no addresses, the caller decides, so a missing ipHostNumber never by itself
			// rejects a context.
			return inDefault;
		}

		for (int i = 0; i < addrs.length; i++) {
			if (isLocalHost( addrs[i] )) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Check if the IP address for the host identified by the
	 * address is identical to any of the IP addresses for this host.
	 **/
	public static boolean isLocalHost( InetAddress inAddr )
			throws NamingException {
		InetAddress[] localhost = getLocalHost();

		for (int i = 0; i < localhost.length; i++) {
			if (localhost[i].equals( inAddr )) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the addresses of this host, taken from the 'sys.interfaces'
	 * system property if set, else from the local host name.
	 **/
	private static InetAddress[] getLocalHost()
			throws NamingException {
		String curprop = System.getProperty("sys.interfaces");

		// If the current 'sys.interfaces' system property is identical to the last
		// cached value, then return that resolved cached value.
		if (localhost != null && (curprop == null ? sysprop == null : curprop.equals(sysprop))) {
			return localhost;
		}

		try {
			// We are here when 'sys.interfaces' system property is either non-existent
			// or has changed since the last time we computed its value.

			if (curprop == null) {
				// Lookup by the local host name; interfaces not bound to that name are not counted
				// as local.
				localhost = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
				sysprop = null;
				return localhost;
			}

			StringTokenizer toker = new StringTokenizer(curprop, ",");
			List<InetAddress> list = new ArrayList<InetAddress>(toker.countTokens());
			while (toker.hasMoreTokens()) {
				// A blank entry, as in "a,,b", is skipped by the tokenizer; an unresolvable entry
				// fails the whole call and keeps the old cache.
				InetAddress[] addr = InetAddress.getAllByName(toker.nextToken());
				list.addAll(Arrays.asList(addr));
			}
			list.add(InetAddress.getLoopbackAddress());

			localhost = new InetAddress[list.size()];
			list.toArray(localhost);
			sysprop = curprop;

			return localhost;
		} catch (UnknownHostException e) {
			NamingException newE = new NamingException();
			newE.setRootCause( e );
			throw newE;
		}
	}
}
