package com.jalnotor.cid.genstruct;

/**
 * A decoded packet that can name itself, say whether it decoded cleanly and
 * print its fields to a PacketWriter.
 */
public interface WriteablePacket
{
	String getName();

	boolean isValid();

	/**
	 * Prints the fields that are set, nested packets through userfield.
	 */
	void printTo(PacketWriter writer);

	/**
	 * Prints every field in wire order with its size in bits, so a writer can
	 * follow the byte and bit offsets; skipped bits go to skip().
	 */
	void printToStructurally(PacketWriter writer);
}
