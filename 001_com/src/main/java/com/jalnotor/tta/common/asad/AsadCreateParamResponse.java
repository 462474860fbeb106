package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of a create response (command 6): the created name and object.
 */
public class AsadCreateParamResponse extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private AsadName name_ = new AsadName();
	private AsadObject object_ = new AsadObject();
	private boolean
		name_CHK = true,
		object_CHK = true;

	// Field name
	public final AsadName name() { return name_; }
	public final void name(AsadName value) {
		name_CHK = true;
		name_ = value;
		is_packed_flag = false;
	}

	// Field object
	public final AsadObject object() { return object_; }
	public final void object(AsadObject value) {
		object_CHK = true;
		object_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	public AsadCreateParamResponse() { }

	// Read constructor
	public AsadCreateParamResponse(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		name_CHK = false;
		object_CHK = false;
		name_ = new AsadName(p);
		name_CHK = true;
		if (!name_.isValid()) return false;
		object_ = new AsadObject(p);
		object_CHK = true;
		if (!object_.isValid()) return false;
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		int len = 0;
		len += name().howBig();
		len += object().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		name().write(p);
		object().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadCreateParamResponse"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		if (name_CHK && containsField(names, "name", false))
			pt.userfield("AsadName", "name", name_);
		if (object_CHK && containsField(names, "object", false))
			pt.userfield("AsadObject", "object", object_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		if (name_CHK) {
			pt.userfield("AsadName", "name", name_);
		} else {
			pt.field(0, "AsadName", "name", "<NOT SET>");
			return;
		}
		if (object_CHK) {
			pt.userfield("AsadObject", "object", object_);
		} else {
			pt.field(0, "AsadObject", "object", "<NOT SET>");
			return;
		}
	}
}
