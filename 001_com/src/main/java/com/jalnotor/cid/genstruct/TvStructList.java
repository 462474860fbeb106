package com.jalnotor.cid.genstruct;

/**
 * A GenstructList subclass for handling Tag-Value structures.
 */

public class TvStructList extends GenstructList
{
	/**
	 * Constructor for an empty list
	 * 
	 * @param parent
	 *            parent implementor of Field
	 */
	public TvStructList(Object parent)
	{
		super(parent);
	}

	/**
	 * Constructor for an empty list
	 * 
	 * @param parent
	 *            parent implementor of Field
	 * @param packet
	 *            the packet to which this class is an extension
	 */
	public TvStructList(Object parent, TvPacket packet)
	{
		super(parent,packet);
	}

	/**
	 * Constructor with length
	 * 
	 * @param parent
	 *            parent implementor of Field
	 * 
	 * @param packet
	 *            the packet to which this class is an extension
	 * 
	 * @param length
	 *            number of elements in the list
	 */
	public TvStructList(Object parent, TvPacket packet, int length)
	{
		super(parent,packet,length);
	}

	/**
	 * Returns a fixed label, so every instance reports the same name whatever its parent or
	 * packet.
	 */
	public String getName()
	{
		return "TvStructList";
	}	
}
