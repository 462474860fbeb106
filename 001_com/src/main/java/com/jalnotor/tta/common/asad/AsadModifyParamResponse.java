package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of a modify response (command 9).
 */
public class AsadModifyParamResponse extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		num_succeeded_;
	private boolean
		num_succeeded_CHK;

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

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		int len = 0;
		len += 4;
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		p.byteSetintel32(num_succeeded());
	}

	// Name this object type
	public final String getName() { return "AsadModifyParamResponse"; }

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
