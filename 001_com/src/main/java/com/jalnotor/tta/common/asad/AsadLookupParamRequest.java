package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of a lookup request (command 4). With info level 2 only the listed attributes are
 * returned.
 */
public class AsadLookupParamRequest extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		infolevel_,
		attributes_length_;
	private AsadName name_ = new AsadName();
	private AsadList attributes_ = new AsadList("com.jalnotor.tta.common.asad.AsadString");
	private boolean
		infolevel_CHK,
		name_CHK = true,
		attributes_length_CHK,
		attributes_CHK = true;

	// Field infolevel
	public final int infolevel() { return infolevel_; }
	public final void infolevel(int value) {
		infolevel_CHK = true;
		infolevel_ = value;
		is_packed_flag = false;
	}

	// Field name
	public final AsadName name() { return name_; }
	public final void name(AsadName value) {
		name_CHK = true;
		name_ = value;
		is_packed_flag = false;
	}

	// Field attributes_length
	public final int attributes_length() { return attributes_length_; }
	public final void attributes_length(int value) {
		attributes_length_CHK = true;
		attributes_length_ = value;
		is_packed_flag = false;
	}

	// Field attributes
	public final AsadList attributes() { return attributes_; }
	public final void attributes(AsadList value) {
		attributes_CHK = true;
		attributes_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	public AsadLookupParamRequest() { }

	// Read constructor
	public AsadLookupParamRequest(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		infolevel_CHK = false;
		name_CHK = false;
		attributes_length_CHK = false;
		attributes_CHK = false;
		if (p.togo() < 4) return false;
		infolevel_ = p.byteGetintel32();
		infolevel_CHK = true;
		name_ = new AsadName(p);
		name_CHK = true;
		if (!name_.isValid()) return false;
		if (p.togo() < 4) return false;
		attributes_length_ = p.byteGetintel32();
		attributes_length_CHK = true;
		// The list reads exactly attributes_length_ entries.
		attributes_ = new AsadList(new AsadString(), p, attributes_length_);
		attributes_CHK = true;
		if (!attributes_.isValid()) return false;
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		int len = 0;
		len += 4;
		len += name().howBig();
		len += 4;
		len += attributes().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		p.byteSetintel32(infolevel());
		name().write(p);
		p.byteSetintel32(attributes_length());
		attributes().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadLookupParamRequest"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		if (infolevel_CHK && containsField(names, "infolevel", false))
			pt.field(32, "Uint32", "infolevel", Integer.toString(infolevel_));
		if (name_CHK && containsField(names, "name", false))
			pt.userfield("AsadName", "name", name_);
		if (attributes_length_CHK && containsField(names, "attributes_length", false))
			pt.field(32, "Uint32", "attributes_length", Integer.toString(attributes_length_));
		if (attributes_CHK && containsField(names, "attributes", false))
			pt.userfield("AsadList", "attributes", attributes_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		if (infolevel_CHK) {
			pt.field(32, "Uint32", "infolevel", Integer.toString(infolevel_));
		} else {
			pt.field(0, "Uint32", "infolevel", "<NOT SET>");
			return;
		}
		if (name_CHK) {
			pt.userfield("AsadName", "name", name_);
		} else {
			pt.field(0, "AsadName", "name", "<NOT SET>");
			return;
		}
		if (attributes_length_CHK) {
			pt.field(32, "Uint32", "attributes_length", Integer.toString(attributes_length_));
		} else {
			pt.field(0, "Uint32", "attributes_length", "<NOT SET>");
			return;
		}
		if (attributes_CHK) {
			pt.userfield("AsadList", "attributes", attributes_);
		} else {
			pt.field(0, "AsadList", "attributes", "<NOT SET>");
			return;
		}
	}
}
