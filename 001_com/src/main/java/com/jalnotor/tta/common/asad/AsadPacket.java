package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * The packing the ASAD packet classes share, in the form of the generated AsadValue: the fields
 * are encoded into the packet's own bytes when they are first asked for, and again after a field
 * has changed (a setter clears is_packed_flag). Each class reads, sizes, writes and prints its
 * own fields.
 */
abstract class AsadPacket extends TvPacket implements WriteablePacketWithFields {
	boolean
		validflag,
		is_packed_flag,
		is_packing_flag;
	void isValid(boolean value) { validflag = value; }
	public final boolean isValid() { return validflag; }

	// Create a copy of the raw data
	public final TvPacket copy() { return new TvPacket(getData()); }

	// Get contents as a byte array
	public final byte[] getData() {
		where();
		return super.getData();
	}

	// Build raw data from components
	public final synchronized TvPacket where() {
		// Guard against re-entry, since write(this) is called while packing this packet.
		if (!is_packed_flag && !is_packing_flag) {
			is_packing_flag = true;
			alloc(howBig());
			write(this);
			is_packing_flag = false;
			is_packed_flag = true;
		}
		return super.where();
	}

	// Write component cache to output packet
	public final synchronized void write(TvPacket p) {
		// When already packed, the stored bytes are copied rather than encoded again.
		if (is_packed_flag) {
			super.write(p);
			return;
		}
		writeFields(p);
	}

	/** Encodes the fields into p. */
	abstract void writeFields(TvPacket p);

	// See if internal field was requested in printTo()
	static boolean containsField(String[] names, String s, boolean def) {
		if (names == null) return !def;
		for (int i = 0; i < names.length; i++)
			if (s.equals(names[i])) return true;
		return def;
	}

	// String representation of the data
	public final void printTo(PacketWriter pt) { printTo(pt, null); }

	public abstract void printTo(PacketWriter pt, String[] names);
}
