/*
 * Holds a named service's routes, bind addresses and external addresses in vectors that callers
 * fill through the vector getters, and selects among them for each client IP. getBaseRoutes and
 * getExternalAddress both filter entries with match. match tests a dotted-quad/prefix filter
 * numerically and falls back to Match.matchGlob when that test fails. Entries keep their insertion
 * order: getBaseRoutes returns every matching route, while getExternalAddress returns only the
 * first matching address.
 */
package com.jalnotor.cid.net.services;

import com.jalnotor.cid.common.Match;

import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkService implements INetworkService {

	private String name;
	private Vector baseRoutes;
	private Vector bindAddresses;
	private Vector externalAddresses;
	/**
	 * matches() needs the whole string to fit, so any text after the prefix length makes the
	 * numeric test fail and leaves only the glob fallback.
	 */
	private final static Pattern networkPattern = java.util.regex.Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)/(\\d+)");
	private final static Pattern ipPattern = java.util.regex.Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");
	public NetworkService(String name) {
		this.name = name;
		baseRoutes = new Vector();
		bindAddresses = new Vector();
		externalAddresses = new Vector();
	}
	
	/**
	 * Returns the live vector, not a copy, so elements added by callers change what later lookups
	 * see.
	 */
	public Vector getBaseRoutesVector() {
		return baseRoutes;
	}
	
	public Vector getExternalAddressVector() {
		return externalAddresses;
	}
	
	public Vector getBindAddressesVector() {
		return bindAddresses;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * A null client returns every route unfiltered. Otherwise it returns a new, possibly empty,
	 * list of matching routes; every element must be a Route or the cast throws.
	 */
	public Enumeration getBaseRoutes(String clientipstr) throws NetworkServiceException {
		if (clientipstr == null) {return baseRoutes.elements();}
		Enumeration e = baseRoutes.elements();
		Vector v = new Vector();
		while (e.hasMoreElements()) {
			Route r = (Route) e.nextElement();
			if (match(r.clientIpFilter(),clientipstr)) {
				v.addElement(r);
			}
		}
		return v.elements();
	}
	
	/**
	 * Throws NoAddressesException when none are configured and returns the first entry for a null
	 * client. Otherwise it returns the first entry, in insertion order, whose filter matches; if
	 * none matches it throws NoAddressesMatchedException.
	 */
	public IExternalAddress getExternalAddress(String clientipstr) throws NetworkServiceException {
		if (externalAddresses.size() <= 0)
			throw new NoAddressesException();
		if (clientipstr == null) {
			return (IExternalAddress) externalAddresses.elementAt(0);
		}
		Enumeration e = externalAddresses.elements();
		while (e.hasMoreElements()) {
			IExternalAddress extaddr = (IExternalAddress) e.nextElement();
			if (match(extaddr.clientIpFilter(),clientipstr)) {
				return extaddr;
			}
		}
		throw new NoAddressesMatchedException();
	}
	
	public boolean match(String ipFilter, String clientIp) {
		boolean result = false;
		
		Matcher filterMatcher = networkPattern.matcher(ipFilter);
		Matcher ipMatcher = ipPattern.matcher(clientIp);
    	if (filterMatcher.matches() && ipMatcher.matches()) {
	    	// always need network option length for bit math
			int bits = Integer.parseInt(filterMatcher.group(5));
			
			// get int value for filter address
			int filterValue = Integer.parseInt(filterMatcher.group(1)) << 24;
			filterValue |= Integer.parseInt(filterMatcher.group(2)) << 16;
			filterValue |= Integer.parseInt(filterMatcher.group(3)) << 8;
			filterValue |= Integer.parseInt(filterMatcher.group(4)) << 0;
		
			// get int value for target client ip address
			int clientIpValue = Integer.parseInt(ipMatcher.group(1)) << 24;
			clientIpValue |= Integer.parseInt(ipMatcher.group(2)) << 16;
			clientIpValue |= Integer.parseInt(ipMatcher.group(3)) << 8;
			clientIpValue |= Integer.parseInt(ipMatcher.group(4)) << 0;
			
			// move to high-order bits the network portion for each address
			filterValue = filterValue >> (32 - bits);
			filterValue = filterValue << (32 - bits);

			clientIpValue = clientIpValue >> (32 - bits);
			clientIpValue = clientIpValue << (32 - bits);
			
			// see if the filter network is equal to the client network;
			// a zero-length prefix covers every address (a shift by 32 is a no-op)
			if (bits == 0 || filterValue == clientIpValue) {
				result = true;
			}
    	}
    	// If the ip filter didn't match treat it as a glob pattern
		if (result == false) {
			// Also reached when the filter has no /prefix or the client is not dotted-quad text;
			// the filter is then used as a glob pattern.
			if (Match.matchGlob(ipFilter, clientIp)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Enumerates the live vector, so changes made through getBindAddressesVector show up here.
	 */
	public Enumeration getBindAddresses() {
		return bindAddresses.elements();
	}
	
	/**
	 * External addresses are not included in this text.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("NetworkService: name = ");
		sb.append(name);
		sb.append(",");
		
		sb.append(" Base routes = ");
		sb.append(baseRoutes);
		sb.append(",");
		
		sb.append(" bindAddresses = ");
		sb.append(bindAddresses);
		
		return sb.toString();
	}



}
