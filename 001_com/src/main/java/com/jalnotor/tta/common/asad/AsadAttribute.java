package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Named attribute with a counted list of AsadValue values.
 */
public class AsadAttribute extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		values_length_;
	private AsadString name_ = new AsadString();
	private AsadList values_ = new AsadList("com.jalnotor.tta.common.asad.AsadValue");
	private boolean
		name_CHK = true,
		values_length_CHK,
		values_CHK = true;

	// Field name
	public final AsadString name() { return name_; }
	public final void name(AsadString value) {
		name_CHK = true;
		name_ = value;
		is_packed_flag = false;
	}

	// Field values_length
	public final int values_length() { return values_length_; }
	public final void values_length(int value) {
		values_length_CHK = true;
		values_length_ = value;
		is_packed_flag = false;
	}

	// Field values
	public final AsadList values() { return values_; }
	public final void values(AsadList value) {
		values_CHK = true;
		values_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	public AsadAttribute() { }

	// Read constructor
	public AsadAttribute(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		name_CHK = false;
		values_length_CHK = false;
		values_CHK = false;
		name_ = new AsadString(p);
		name_CHK = true;
		if (!name_.isValid()) return false;
		if (p.togo() < 4) return false;
		values_length_ = p.byteGetintel32();
		values_length_CHK = true;
		// The list reads exactly values_length_ entries.
		values_ = new AsadList(new AsadValue(), p, values_length_);
		values_CHK = true;
		if (!values_.isValid()) return false;
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		int len = 0;
		len += name().howBig();
		len += 4;
		len += values().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		name().write(p);
		p.byteSetintel32(values_length());
		values().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadAttribute"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		if (name_CHK && containsField(names, "name", false))
			pt.userfield("AsadString", "name", name_);
		if (values_length_CHK && containsField(names, "values_length", false))
			pt.field(32, "Uint32", "values_length", Integer.toString(values_length_));
		if (values_CHK && containsField(names, "values", false))
			pt.userfield("AsadList", "values", values_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		if (name_CHK) {
			pt.userfield("AsadString", "name", name_);
		} else {
			pt.field(0, "AsadString", "name", "<NOT SET>");
			return;
		}
		if (values_length_CHK) {
			pt.field(32, "Uint32", "values_length", Integer.toString(values_length_));
		} else {
			pt.field(0, "Uint32", "values_length", "<NOT SET>");
			return;
		}
		if (values_CHK) {
			pt.userfield("AsadList", "values", values_);
		} else {
			pt.field(0, "AsadList", "values", "<NOT SET>");
			return;
		}
	}
}
