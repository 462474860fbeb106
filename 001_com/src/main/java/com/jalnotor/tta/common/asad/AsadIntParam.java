package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;

/**
 * A packet whose one field is a 32-bit number; each class names the field and its accessors.
 */
abstract class AsadIntParam extends AsadPacket implements TvGenstructRead, TvGenstructWrite {
	/** The field's name, for printing. */
	private final String field;
	// Instance variables
	private int value_;
	private boolean value_CHK;

	final int value() { return value_; }
	final void value(int value) {
		value_CHK = true;
		value_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	AsadIntParam(String field) { this.field = field; }

	// Read constructor
	AsadIntParam(String field, TvPacket p) {
		this(field);
		isValid(read(p));
	}

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		value_CHK = false;
		if (p.togo() < 4) return false;
		value_ = p.byteGetintel32();
		value_CHK = true;
		validflag = true;
		return isValid();
	}

	// Data size method
	public final synchronized int howBig() { return 4; }

	void writeFields(TvPacket p) { p.byteSetintel32(value_); }

	// Name this object type
	public final String getName() { return getClass().getSimpleName(); }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		if (value_CHK && containsField(names, field, false))
			pt.field(32, "Uint32", field, Integer.toString(value_));
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		pt.field(value_CHK ? 32 : 0, "Uint32", field, value_CHK ? Integer.toString(value_) : "<NOT SET>");
	}
}
