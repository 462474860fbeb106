package com.jalnotor.cid.genstruct;

/**
 * A Genstruct structure that decodes itself from a packet.
 */
public interface TvGenstructRead
{
	/**
	 * Decodes the fields from t's read position on and advances t past them.
	 *
	 * @return whether the whole structure decoded; isValid() says the same afterwards.
	 */
	boolean read(TvPacket t);

	boolean isValid();
}
