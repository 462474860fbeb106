package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of a modify response (command 9).
 */
public class AsadModifyParamResponse extends TvPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		num_succeeded_;
	private boolean
		num_succeeded_CHK,
		validflag,
		is_packed_flag,
		is_packing_flag;
	private void isValid(boolean value) { validflag = value; }
	public final boolean isValid() { return validflag; }

	// Field num_succeeded
	public final int num_succeeded() { return num_succeeded_; }
	public final void num_succeeded(int value) {
		num_succeeded_CHK = true;
		num_succeeded_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	public AsadModifyParamResponse() { }

	// Read constructor
	public AsadModifyParamResponse(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		num_succeeded_CHK = false;
		if (p.togo() < 4) return false;
		num_succeeded_ = p.byteGetintel32();
		num_succeeded_CHK = true;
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
		p.byteSetintel32(num_succeeded());
	}

	// See if internal field was requested in printTo()
	private final boolean containsField(String[] names, String s, boolean def) {
		if (names == null) return !def;
		for (int i = 0; i < names.length; i++)
			if (s.equals(names[i])) return true;
		return !def;
	}

	// Name this object type
	public final String getName() { return "AsadModifyParamResponse"; }

	// String representation of the data
	public final void printTo(PacketWriter pt) { printTo(pt, null); }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		if (num_succeeded_CHK && containsField(names, "num_succeeded", false))
			pt.field(32, "Uint32", "num_succeeded", Integer.toString(num_succeeded_));
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		if (num_succeeded_CHK) {
			pt.field(32, "Uint32", "num_succeeded", Integer.toString(num_succeeded_));
		} else {
			pt.field(0, "Uint32", "num_succeeded", "<NOT SET>");
			return;
		}
	}
}
