package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of an AuxServer change notify response (command 12); it carries no fields.
 */
public class AsadAuxServerChangeNotifyParamResponse extends TvPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private boolean
		validflag,
		is_packed_flag,
		is_packing_flag;
	private void isValid(boolean value) { validflag = value; }
	public final boolean isValid() { return validflag; }

	// Default constructor
	public AsadAuxServerChangeNotifyParamResponse() { }

	// Read constructor
	public AsadAuxServerChangeNotifyParamResponse(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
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
		return len;
	}

	// Write component cache to output packet
	public final synchronized void write(TvPacket p) {
		// When already packed, the stored bytes are copied rather than encoded again.
		if (is_packed_flag) {
			super.write(p);
			return;
		}
	}

	// See if internal field was requested in printTo()
	private final boolean containsField(String[] names, String s, boolean def) {
		if (names == null) return !def;
		for (int i = 0; i < names.length; i++)
			if (s.equals(names[i])) return true;
		return !def;
	}

	// Name this object type
	public final String getName() { return "AsadAuxServerChangeNotifyParamResponse"; }

	// String representation of the data
	public final void printTo(PacketWriter pt) { printTo(pt, null); }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
	}
}
