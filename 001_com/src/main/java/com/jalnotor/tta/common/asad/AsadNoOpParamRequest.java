package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of a no-op request (command 2); it carries no fields.
 */
public class AsadNoOpParamRequest extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables

	// Default constructor
	public AsadNoOpParamRequest() { }

	// Read constructor
	public AsadNoOpParamRequest(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		int len = 0;
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
	}

	// Name this object type
	public final String getName() { return "AsadNoOpParamRequest"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
	}
}
