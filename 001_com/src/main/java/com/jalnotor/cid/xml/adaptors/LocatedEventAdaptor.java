package com.jalnotor.cid.xml.adaptors;

import com.jclark.xml.parse.LocatedEvent;
import com.jclark.xml.parse.ParseLocation;

/**
 * LocatedEventAdaptor often used by other Adaptors.
 */
public class LocatedEventAdaptor implements LocatedEvent
{
	
	/** The evt that the methods are delegated to. */
	LocatedEvent evt;

	/**
	 * Instantiates a new located event adaptor.
	 *
	 * @param eventSource the event source
	 */
	public LocatedEventAdaptor(LocatedEvent eventSource)
	{
		// Only a reference is stored, so a null source makes getLocation throw
		// NullPointerException.
		this.evt = eventSource;
	}

	/**
	 * Gets the location.
	 *
	 * @return the location
	 */
	public ParseLocation getLocation()
	{
		return evt.getLocation();
	}

}
