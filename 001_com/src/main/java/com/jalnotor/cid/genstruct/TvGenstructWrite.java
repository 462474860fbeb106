package com.jalnotor.cid.genstruct;

/**
 * A Genstruct structure that encodes itself into a packet.
 */
public interface TvGenstructWrite
{
	/**
	 * Encodes the fields at t's write position and advances t past them.
	 */
	void write(TvPacket t);

	/**
	 * The number of bytes write() emits.
	 */
	int howBig();

	/**
	 * The encoded bytes.
	 */
	byte[] getData();

	/**
	 * A plain packet holding the encoded bytes, positioned at their start.
	 */
	TvPacket where();

	/**
	 * A plain packet holding a copy of the encoded bytes.
	 */
	TvPacket copy();
}
