package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * One named feature of a negotiate or login feature list: a name and its text.
 */
public class AsadFeature extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private AsadString name_ = new AsadString();
	private AsadBinary data_ = new AsadBinary();
	private boolean
		name_CHK = true,
		data_CHK = true;

	// Field name
	public final AsadString name() { return name_; }
	public final void name(AsadString value) {
		name_CHK = true;
		name_ = value;
		is_packed_flag = false;
	}

	// Field data
	public final AsadBinary data() { return data_; }
	public final void data(AsadBinary value) {
		data_CHK = true;
		data_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	public AsadFeature() { }

	// Read constructor
	public AsadFeature(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		name_CHK = false;
		data_CHK = false;
		name_ = new AsadString(p);
		name_CHK = true;
		if (!name_.isValid()) return false;
		data_ = new AsadBinary(p);
		data_CHK = true;
		if (!data_.isValid()) return false;
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		int len = 0;
		len += name().howBig();
		len += data().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		name().write(p);
		data().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadFeature"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		if (name_CHK && containsField(names, "name", false))
			pt.userfield("AsadString", "name", name_);
		if (data_CHK && containsField(names, "data", false))
			pt.userfield("AsadBinary", "data", data_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		if (name_CHK) {
			pt.userfield("AsadString", "name", name_);
		} else {
			pt.field(0, "AsadString", "name", "<NOT SET>");
			return;
		}
		if (data_CHK) {
			pt.userfield("AsadBinary", "data", data_);
		} else {
			pt.field(0, "AsadBinary", "data", "<NOT SET>");
			return;
		}
	}
}
