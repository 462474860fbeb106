/*
 * Moves a login request param between its fields and a packet in one fixed order: a 32-bit
 * credential type, basename, credential_value, a 32-bit count, then that many attributes. read
 * checks that four bytes remain before each 32-bit value and lets each nested part check its own
 * read. howBig and writeFields walk the same order to size the param and emit it. Each field pairs
 * with a _CHK flag, set by its setter or by read, that the two print methods test before showing
 * the field.
 */
package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of a login request (command 1). Credential type 3 is a logout.
 */
public class AsadLoginParamRequest extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		credential_type_,
		disambiguation_length_;
	private AsadName basename_ = new AsadName();
	private AsadBinary credential_value_ = new AsadBinary();
	private AsadList disambiguation_ = new AsadList("com.jalnotor.tta.common.asad.AsadAttribute");
	/**
	 * Scalar flags start false because an int has no value until a setter or read gives it one;
	 * object flags start true because each object field already holds a default-built value that
	 * can be written.
	 */
	private boolean
		credential_type_CHK,
		basename_CHK = true,
		credential_value_CHK = true,
		disambiguation_length_CHK,
		disambiguation_CHK = true;

	// Field credential_type
	public final int credential_type() { return credential_type_; }
	/**
	 * Each setter marks its field set and clears is_packed_flag; changing a returned object in
	 * place, such as adding to disambiguation(), goes through neither step.
	 */
	public final void credential_type(int value) {
		credential_type_CHK = true;
		credential_type_ = value;
		is_packed_flag = false;
	}

	// Field basename
	public final AsadName basename() { return basename_; }
	public final void basename(AsadName value) {
		basename_CHK = true;
		basename_ = value;
		is_packed_flag = false;
	}

	// Field credential_value
	public final AsadBinary credential_value() { return credential_value_; }
	public final void credential_value(AsadBinary value) {
		credential_value_CHK = true;
		credential_value_ = value;
		is_packed_flag = false;
	}

	// Field disambiguation_length
	public final int disambiguation_length() { return disambiguation_length_; }
	/**
	 * This count is written as given and is not taken from disambiguation(); after adding or
	 * removing entries, set it to the list's length, or a reader will read a different number of
	 * AsadAttribute entries than were written.
	 */
	public final void disambiguation_length(int value) {
		disambiguation_length_CHK = true;
		disambiguation_length_ = value;
		is_packed_flag = false;
	}

	// Field disambiguation
	public final AsadList disambiguation() { return disambiguation_; }
	public final void disambiguation(AsadList value) {
		disambiguation_CHK = true;
		disambiguation_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	public AsadLoginParamRequest() { }

	// Read constructor
	public AsadLoginParamRequest(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		credential_type_CHK = false;
		basename_CHK = false;
		credential_value_CHK = false;
		disambiguation_length_CHK = false;
		disambiguation_CHK = false;
		// A packet with fewer than four bytes left fails here with every field still unset.
		if (p.togo() < 4) return false;
		credential_type_ = p.byteGetintel32();
		credential_type_CHK = true;
		// AsadName reads its own bytes from p and reports a short or bad read through isValid, so
		// no length check comes before it.
		basename_ = new AsadName(p);
		basename_CHK = true;
		if (!basename_.isValid()) return false;
		credential_value_ = new AsadBinary(p);
		credential_value_CHK = true;
		if (!credential_value_.isValid()) return false;
		// If the packet ends right after credential_value, the read fails with the first three
		// fields set and the count and list unset.
		if (p.togo() < 4) return false;
		disambiguation_length_ = p.byteGetintel32();
		disambiguation_length_CHK = true;
		// The list reads exactly disambiguation_length_ entries.
		disambiguation_ = new AsadList(new AsadAttribute(), p, disambiguation_length_);
		disambiguation_CHK = true;
		if (!disambiguation_.isValid()) return false;
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		int len = 0;
		// For an empty list the size is 4 + basename + credential_value + 4 + 0: the two fixed 4s
		// are credential_type and disambiguation_length, and AsadList adds nothing for zero
		// entries.
		len += 4;
		len += basename().howBig();
		len += credential_value().howBig();
		len += 4;
		len += disambiguation().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		// The order must match read exactly, because a reader parses by position with no tags
		// between fields.
		p.byteSetintel32(credential_type());
		basename().write(p);
		credential_value().write(p);
		p.byteSetintel32(disambiguation_length());
		disambiguation().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadLoginParamRequest"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		if (credential_type_CHK && containsField(names, "credential_type", false))
			pt.field(32, "Uint32", "credential_type", Integer.toString(credential_type_));
		if (basename_CHK && containsField(names, "basename", false))
			pt.userfield("AsadName", "basename", basename_);
		if (credential_value_CHK && containsField(names, "credential_value", false))
			pt.userfield("AsadBinary", "credential_value", credential_value_);
		if (disambiguation_length_CHK && containsField(names, "disambiguation_length", false))
			pt.field(32, "Uint32", "disambiguation_length", Integer.toString(disambiguation_length_));
		if (disambiguation_CHK && containsField(names, "disambiguation", false))
			pt.userfield("AsadList", "disambiguation", disambiguation_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		// Stops at the first unset field, so after a read that failed partway the output shows the
		// fields read, one <NOT SET>, and nothing after it.
		if (credential_type_CHK) {
			pt.field(32, "Uint32", "credential_type", Integer.toString(credential_type_));
		} else {
			pt.field(0, "Uint32", "credential_type", "<NOT SET>");
			return;
		}
		if (basename_CHK) {
			pt.userfield("AsadName", "basename", basename_);
		} else {
			pt.field(0, "AsadName", "basename", "<NOT SET>");
			return;
		}
		if (credential_value_CHK) {
			pt.userfield("AsadBinary", "credential_value", credential_value_);
		} else {
			pt.field(0, "AsadBinary", "credential_value", "<NOT SET>");
			return;
		}
		if (disambiguation_length_CHK) {
			pt.field(32, "Uint32", "disambiguation_length", Integer.toString(disambiguation_length_));
		} else {
			pt.field(0, "Uint32", "disambiguation_length", "<NOT SET>");
			return;
		}
		if (disambiguation_CHK) {
			pt.userfield("AsadList", "disambiguation", disambiguation_);
		} else {
			pt.field(0, "AsadList", "disambiguation", "<NOT SET>");
			return;
		}
	}
}
