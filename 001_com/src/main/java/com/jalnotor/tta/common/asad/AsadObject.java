package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Directory object: a header and a counted list of AsadAttribute entries.
 */
public class AsadObject extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		attributes_length_;
	private AsadObjectHeader header_ = new AsadObjectHeader();
	private AsadList attributes_ = new AsadList("com.jalnotor.tta.common.asad.AsadAttribute");
	private boolean
		header_CHK = true,
		attributes_length_CHK,
		attributes_CHK = true;

	// Field header
	public final AsadObjectHeader header() { return header_; }
	public final void header(AsadObjectHeader value) {
		header_CHK = true;
		header_ = value;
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
	public AsadObject() { }

	// Read constructor
	public AsadObject(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		header_CHK = false;
		attributes_length_CHK = false;
		attributes_CHK = false;
		header_ = new AsadObjectHeader(p);
		header_CHK = true;
		if (!header_.isValid()) return false;
		if (p.togo() < 4) return false;
		attributes_length_ = p.byteGetintel32();
		attributes_length_CHK = true;
		// The list reads exactly attributes_length_ entries.
		attributes_ = new AsadList(new AsadAttribute(), p, attributes_length_);
		attributes_CHK = true;
		if (!attributes_.isValid()) return false;
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		int len = 0;
		len += header().howBig();
		len += 4;
		len += attributes().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		header().write(p);
		p.byteSetintel32(attributes_length());
		attributes().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadObject"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		if (header_CHK && containsField(names, "header", false))
			pt.userfield("AsadObjectHeader", "header", header_);
		if (attributes_length_CHK && containsField(names, "attributes_length", false))
			pt.field(32, "Uint32", "attributes_length", Integer.toString(attributes_length_));
		if (attributes_CHK && containsField(names, "attributes", false))
			pt.userfield("AsadList", "attributes", attributes_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		if (header_CHK) {
			pt.userfield("AsadObjectHeader", "header", header_);
		} else {
			pt.field(0, "AsadObjectHeader", "header", "<NOT SET>");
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
