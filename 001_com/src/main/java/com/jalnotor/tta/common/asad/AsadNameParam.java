package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;

/**
 * A param whose one field is an AsadName called name.
 */
abstract class AsadNameParam extends AsadPacket implements TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private AsadName name_ = new AsadName();
	private boolean name_CHK = true;

	// Field name
	public final AsadName name() { return name_; }
	public final void name(AsadName value) {
		name_CHK = true;
		name_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	AsadNameParam() { }

	// Read constructor
	AsadNameParam(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		name_CHK = false;
		name_ = new AsadName(p);
		name_CHK = true;
		if (!name_.isValid()) return false;
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() { return name().howBig(); }

	void writeFields(TvPacket p) { name().write(p); }

	// Name this object type
	public final String getName() { return getClass().getSimpleName(); }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		if (name_CHK && containsField(names, "name", false))
			pt.userfield("AsadName", "name", name_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		if (name_CHK) {
			pt.userfield("AsadName", "name", name_);
		} else {
			pt.field(0, "AsadName", "name", "<NOT SET>");
		}
	}
}
