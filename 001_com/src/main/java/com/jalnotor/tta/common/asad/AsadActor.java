package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Actor entry of a message: the id the server gave a logged-in identity (0 for none).
 */
public class AsadActor extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		id_;
	private boolean
		id_CHK;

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

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		int len = 0;
		len += 4;
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		p.byteSetintel32(id());
	}

	// Name this object type
	public final String getName() { return "AsadActor"; }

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
