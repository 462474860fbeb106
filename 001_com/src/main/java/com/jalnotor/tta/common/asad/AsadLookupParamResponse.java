package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of a lookup response (command 4): the object found and its parent name.
 */
public class AsadLookupParamResponse extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		infolevel_;
	private AsadName parentname_ = new AsadName();
	private AsadObject obj_ = new AsadObject();
	private boolean
		infolevel_CHK,
		parentname_CHK = true,
		obj_CHK = true;

	// Field infolevel
	public final int infolevel() { return infolevel_; }
	public final void infolevel(int value) {
		infolevel_CHK = true;
		infolevel_ = value;
		is_packed_flag = false;
	}

	// Field parentname
	public final AsadName parentname() { return parentname_; }
	public final void parentname(AsadName value) {
		parentname_CHK = true;
		parentname_ = value;
		is_packed_flag = false;
	}

	// Field obj
	public final AsadObject obj() { return obj_; }
	public final void obj(AsadObject value) {
		obj_CHK = true;
		obj_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	public AsadLookupParamResponse() { }

	// Read constructor
	public AsadLookupParamResponse(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		infolevel_CHK = false;
		parentname_CHK = false;
		obj_CHK = false;
		if (p.togo() < 4) return false;
		infolevel_ = p.byteGetintel32();
		infolevel_CHK = true;
		parentname_ = new AsadName(p);
		parentname_CHK = true;
		if (!parentname_.isValid()) return false;
		obj_ = new AsadObject(p);
		obj_CHK = true;
		if (!obj_.isValid()) return false;
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		int len = 0;
		len += 4;
		len += parentname().howBig();
		len += obj().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		p.byteSetintel32(infolevel());
		parentname().write(p);
		obj().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadLookupParamResponse"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		if (infolevel_CHK && containsField(names, "infolevel", false))
			pt.field(32, "Uint32", "infolevel", Integer.toString(infolevel_));
		if (parentname_CHK && containsField(names, "parentname", false))
			pt.userfield("AsadName", "parentname", parentname_);
		if (obj_CHK && containsField(names, "obj", false))
			pt.userfield("AsadObject", "obj", obj_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		if (infolevel_CHK) {
			pt.field(32, "Uint32", "infolevel", Integer.toString(infolevel_));
		} else {
			pt.field(0, "Uint32", "infolevel", "<NOT SET>");
			return;
		}
		if (parentname_CHK) {
			pt.userfield("AsadName", "parentname", parentname_);
		} else {
			pt.field(0, "AsadName", "parentname", "<NOT SET>");
			return;
		}
		if (obj_CHK) {
			pt.userfield("AsadObject", "obj", obj_);
		} else {
			pt.field(0, "AsadObject", "obj", "<NOT SET>");
			return;
		}
	}
}
