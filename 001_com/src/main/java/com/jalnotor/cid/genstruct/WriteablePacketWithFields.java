package com.jalnotor.cid.genstruct;

/**
 * Classes which implement Writeable may potentially be packets with
 * field identifiers. Those that have them must implement this method (else
 * assume they do not
 */

public interface WriteablePacketWithFields extends WriteablePacket {
	/**
	 * Implement this only when the packet has field identifiers; callers otherwise treat it as a
	 * plain WriteablePacket.
	 */
	public void printTo(PacketWriter writer,String[] fieldNames);
}
