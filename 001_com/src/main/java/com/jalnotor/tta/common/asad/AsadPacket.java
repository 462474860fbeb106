package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

import java.util.Vector;

/**
 * The packing the ASAD packet classes share, in the form of the generated AsadValue: the fields
 * are encoded into the packet's own bytes when they are first asked for, and again after a field
 * has changed (a setter clears is_packed_flag), or a field inside one of its nested packets. Each
 * class reads, sizes, writes and prints its own fields.
 */
abstract class AsadPacket extends TvPacket implements WriteablePacketWithFields {
	boolean
		validflag,
		is_packed_flag,
		is_packing_flag;
	// The nested packets written into this one when it was last packed
	private final Vector<AsadPacket> parts = new Vector<AsadPacket>();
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
		if (!isPacked() && !is_packing_flag) {
			is_packing_flag = true;
			is_packed_flag = false;
			parts.clear();
			alloc(howBig());
			write(this);
			is_packing_flag = false;
			is_packed_flag = true;
		}
		return super.where();
	}

	// Whether the stored bytes still hold every field, those of the nested packets included
	final synchronized boolean isPacked() {
		if (!is_packed_flag) return false;
		for (AsadPacket part : parts)
			if (!part.isPacked()) return false;
		return true;
	}

	// Write component cache to output packet
	public final synchronized void write(TvPacket p) {
		// A nested packet is packed on its own and noted in the packet being packed, so that a
		// later change inside it is seen there.
		if (p != this) {
			where();
			if (p instanceof AsadPacket && ((AsadPacket) p).is_packing_flag) ((AsadPacket) p).parts.add(this);
		}
		// When already packed, the stored bytes are copied rather than encoded again.
		if (isPacked()) {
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
