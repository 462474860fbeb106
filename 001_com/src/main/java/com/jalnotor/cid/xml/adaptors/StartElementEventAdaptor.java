package com.jalnotor.cid.xml.adaptors;

import com.jclark.xml.parse.StartElementEvent;

/**
 *  StartElementEventAdaptor to simplify event elements.
 *  All methods are delegated to the wrapped event.
 */
public class StartElementEventAdaptor extends LocatedEventAdaptor implements StartElementEvent
{
	
	/** The event that the methods are delegated to. */
	StartElementEvent evt;

	/**
	 * Instantiates a new StartElementEvent adaptor.
	 *
	 * @param eventSource the event source
	 */
	public StartElementEventAdaptor(StartElementEvent eventSource)
	{
		// Both this field and the inherited evt refer to eventSource. This one hides the inherited
		// field so the methods here can use the StartElementEvent type.
		super(eventSource);
		this.evt = eventSource;
	}


	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName()
	{
		return evt.getName();
	}

	/**
	 * Gets the attribute count.
	 *
	 * @return the attribute count
	 */
	public int getAttributeCount()
	{
		return evt.getAttributeCount();
	}

	/**
	 * Gets the attribute name.
	 *
	 * @param i the attribute index
	 * @return the attribute name
	 */
	public String getAttributeName(int i)
	{
		// Indices are passed unchanged, so their valid range is set by the wrapped event's
		// getAttributeCount.
		return evt.getAttributeName(i);
	}

	/**
	 * Gets the attribute value.
	 *
	 * @param i the attribute index
	 * @return the attribute value
	 */
	public String getAttributeValue(int i)
	{
		return evt.getAttributeValue(i);
	}

	/**
	 * Gets the attribute value.
	 *
	 * @param name the name
	 * @return the attribute value
	 */
	public String getAttributeValue(String name)
	{
		return evt.getAttributeValue(name);
	}

	/**
	 * Gets the attribute specified count.
	 *
	 * @return the attribute specified count
	 */
	public int getAttributeSpecifiedCount()
	{
		// This adaptor neither adds nor removes attributes, so both counts match the wrapped
		// event.
		return evt.getAttributeSpecifiedCount();
	}

	/**
	 * Gets the attribute unnormalized value.
	 *
	 * @param i the attribute index
	 * @return the attribute unnormalized value
	 */
	public String getAttributeUnnormalizedValue(int i)
	{
		return evt.getAttributeUnnormalizedValue(i);
	}

	/**
	 * Gets the id attribute index.
	 *
	 * @return the id attribute index
	 */
	public int getIdAttributeIndex()
	{
		return evt.getIdAttributeIndex();
	}
}
