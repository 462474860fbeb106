package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Actor entry of a message: the id the server gave a logged-in identity (0 for none).
 */
public class AsadActor extends TvPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		id_;
	private boolean
		id_CHK,
		validflag,
		is_packed_flag,
		is_packing_flag;
	private void isValid(boolean value) { validflag = value; }
	public final boolean isValid() { return validflag; }

	// Field id
	public final int id() { return id_; }
	public final void id(int value) {
		id_CHK = true;
		id_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	public AsadActor() { }

	// Read constructor
	public AsadActor(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		id_CHK = false;
		if (p.togo() < 4) return false;
		id_ = p.byteGetintel32();
		id_CHK = true;
		validflag = true;
		return isValid();
	}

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

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		int len = 0;
		len += 4;
		return len;
	}

	// Write component cache to output packet
	public final synchronized void write(TvPacket p) {
		// When already packed, the stored bytes are copied rather than encoded again.
		if (is_packed_flag) {
			super.write(p);
			return;
		}
		p.byteSetintel32(id());
	}

	// See if internal field was requested in printTo()
	private final boolean containsField(String[] names, String s, boolean def) {
		if (names == null) return !def;
		for (int i = 0; i < names.length; i++)
			if (s.equals(names[i])) return true;
		return !def;
	}

	// Name this object type
	public final String getName() { return "AsadActor"; }

	// String representation of the data
	public final void printTo(PacketWriter pt) { printTo(pt, null); }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		if (id_CHK && containsField(names, "id", false))
			pt.field(32, "Uint32", "id", Integer.toString(id_));
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		if (id_CHK) {
			pt.field(32, "Uint32", "id", Integer.toString(id_));
		} else {
			pt.field(0, "Uint32", "id", "<NOT SET>");
			return;
		}
	}
}
