/*
 * Counts per key by storing Integer values in a wrapped Hashtable; the overridden methods forward
 * to that delegate, so the inherited table, created with capacity 1, holds nothing.
 */
package com.jalnotor.cid.common.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * CountTable - A table of counters
 */
public class CountTable extends Hashtable {
	Hashtable delegate;
	private static final long serialVersionUID = 2979131877751180130L;

	public CountTable( Hashtable ht ) {
	  super( 1 );
		delegate = ht;
	}

	public CountTable() {
	  this( new Hashtable() );
  }

	public synchronized void inc( Object key ) {
		if ( containsKey(key) ) {
        // For example, calling inc("a") twice gives 2; add also accepts negative n, so add("a",
        // -5) then gives -3.
        put( key, ((Integer)get(key)).intValue() + 1 );
    }
    else {
        put( key, 1 );
    }
	}

	public synchronized void add( Object key, int n ) {
		if ( containsKey(key) ) {
        put( key, ((Integer)get(key)).intValue() + n );
    }
    else {
        put( key, n );
    }
	}

	/**
	 * Only lowers an existing positive count: a missing key stays missing and 0 stays 0.
	 */
	public synchronized void dec( Object key ) {
		if ( containsKey(key) ) {
        int n = ((Integer)get(key)).intValue();
        if ( n > 0 ) {
            put( key, n - 1 );
        }
    }
	}

	/**
	 * Returns 0 when the key is missing or its value is not an Integer.
	 */
	public int getint( Object key ) {
	    try {
	        Integer i = (Integer)get( key );
	        if ( i != null ) {
              return i.intValue();
            }
	    }
	    catch ( ClassCastException e ) {
	    }
	    return 0;
	}

	  public Integer getInteger( Object key ) {
		    try {
		        Integer i = (Integer)get( key );
		        if ( i != null ) {
	              return i;
	            }
		    }
		    catch ( ClassCastException e ) {
		    }
		    
		    // Autoboxes 0 for a missing or non-Integer value.
		    return 0;
		 }
	  
	@Override
	public void clear() {
		delegate.clear();
	}

	@Override
	public Object clone() {
	    // super.clone copies the delegate reference, so it is replaced with a copy to keep the two
	    // tables' counts independent.
	    CountTable c = (CountTable)super.clone();
	    c.delegate = (Hashtable)delegate.clone();

	    return c;
	}

	@Override
	public synchronized boolean contains( Object value ) {
		return delegate.contains( value );
	}

	@Override
	public synchronized boolean containsKey( Object key ) {
		return delegate.containsKey( key );
	}

	@Override
	public Enumeration elements() {
		return delegate.elements();
	}

	@Override
	public synchronized Object get( Object key ) {
		return delegate.get( key );
	}

	@Override
	public boolean isEmpty() {
		return delegate.isEmpty();
	}

	@Override
	public Enumeration keys() {
		return delegate.keys();
	}

	@Override
	public synchronized Object put( Object arg0, Object arg1 ) {
		return delegate.put( arg0, arg1 );
	}


	@Override
	public synchronized Object remove( Object key ) {
		return delegate.remove( key );
	}

	@Override
	public synchronized int size() {
		return delegate.size();
	}

	@Override
	public String toString() {
		return delegate.toString();
	}
}
