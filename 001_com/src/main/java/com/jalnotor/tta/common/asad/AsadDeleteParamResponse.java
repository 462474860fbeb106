package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of a delete response (command 7).
 */
public class AsadDeleteParamResponse extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		number_of_items_deleted_;
	private boolean
		number_of_items_deleted_CHK;

	// Field number_of_items_deleted
	public final int number_of_items_deleted() { return number_of_items_deleted_; }
	public final void number_of_items_deleted(int value) {
		number_of_items_deleted_CHK = true;
		number_of_items_deleted_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	public AsadDeleteParamResponse() { }

	// Read constructor
	public AsadDeleteParamResponse(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		number_of_items_deleted_CHK = false;
		if (p.togo() < 4) return false;
		number_of_items_deleted_ = p.byteGetintel32();
		number_of_items_deleted_CHK = true;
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
		p.byteSetintel32(number_of_items_deleted());
	}

	// Name this object type
	public final String getName() { return "AsadDeleteParamResponse"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		if (number_of_items_deleted_CHK && containsField(names, "number_of_items_deleted", false))
			pt.field(32, "Uint32", "number_of_items_deleted", Integer.toString(number_of_items_deleted_));
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		if (number_of_items_deleted_CHK) {
			pt.field(32, "Uint32", "number_of_items_deleted", Integer.toString(number_of_items_deleted_));
		} else {
			pt.field(0, "Uint32", "number_of_items_deleted", "<NOT SET>");
			return;
		}
	}
}
