package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of a create request (command 6): the parent name and the object to bind under it.
 */
public class AsadCreateParamRequest extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private AsadName parent_ = new AsadName();
	private AsadObject object_ = new AsadObject();
	private boolean
		parent_CHK = true,
		object_CHK = true;

	// Field parent
	public final AsadName parent() { return parent_; }
	public final void parent(AsadName value) {
		parent_CHK = true;
		parent_ = value;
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
	public AsadCreateParamRequest() { }

	// Read constructor
	public AsadCreateParamRequest(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		parent_CHK = false;
		object_CHK = false;
		parent_ = new AsadName(p);
		parent_CHK = true;
		if (!parent_.isValid()) return false;
		object_ = new AsadObject(p);
		object_CHK = true;
		if (!object_.isValid()) return false;
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		int len = 0;
		len += parent().howBig();
		len += object().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		parent().write(p);
		object().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadCreateParamRequest"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		if (parent_CHK && containsField(names, "parent", false))
			pt.userfield("AsadName", "parent", parent_);
		if (object_CHK && containsField(names, "object", false))
			pt.userfield("AsadObject", "object", object_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		if (parent_CHK) {
			pt.userfield("AsadName", "parent", parent_);
		} else {
			pt.field(0, "AsadName", "parent", "<NOT SET>");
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
