/*
 * Encodes and decodes the parameters of a resource login: a 32-bit credential type, a name, a
 * resource string and a binary credential value, in that order. read decodes them in sequence and
 * stops at the first one that is short or invalid. howBig and writeFields follow the same order,
 * so the size allocated matches what is written. Set flags record which fields hold a value, and
 * setters clear is_packed_flag so the bytes are encoded again when next asked for.
 */
package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of a resource login request (command 14).
 */
public class AsadResourceLoginRequest extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		credential_type_;
	/**
	 * The three nested fields start as empty objects with their flags raised; only credential_type
	 * starts unset.
	 */
	private AsadName name_ = new AsadName();
	private AsadString resource_ = new AsadString();
	private AsadBinary credential_value_ = new AsadBinary();
	private boolean
		credential_type_CHK,
		name_CHK = true,
		resource_CHK = true,
		credential_value_CHK = true;

	// Field credential_type
	public final int credential_type() { return credential_type_; }
	/**
	 * Raising the flag makes the field appear in both print methods, and clearing is_packed_flag
	 * forces a fresh encoding.
	 */
	public final void credential_type(int value) {
		credential_type_CHK = true;
		credential_type_ = value;
		is_packed_flag = false;
	}

	// Field name
	public final AsadName name() { return name_; }
	public final void name(AsadName value) {
		name_CHK = true;
		name_ = value;
		is_packed_flag = false;
	}

	// Field resource
	public final AsadString resource() { return resource_; }
	public final void resource(AsadString value) {
		resource_CHK = true;
		resource_ = value;
		is_packed_flag = false;
	}

	// Field credential_value
	public final AsadBinary credential_value() { return credential_value_; }
	public final void credential_value(AsadBinary value) {
		credential_value_CHK = true;
		credential_value_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	public AsadResourceLoginRequest() { }

	// Read constructor
	public AsadResourceLoginRequest(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		credential_type_CHK = false;
		name_CHK = false;
		resource_CHK = false;
		credential_value_CHK = false;
		// Only the 4-byte credential type is checked here; the name, string and binary each check
		// their own remaining length when constructed.
		if (p.togo() < 4) return false;
		credential_type_ = p.byteGetintel32();
		credential_type_CHK = true;
		// If the name is invalid the read stops here, and resource_ and credential_value_ keep
		// their earlier objects with their flags cleared.
		name_ = new AsadName(p);
		name_CHK = true;
		if (!name_.isValid()) return false;
		resource_ = new AsadString(p);
		resource_CHK = true;
		if (!resource_.isValid()) return false;
		credential_value_ = new AsadBinary(p);
		credential_value_CHK = true;
		if (!credential_value_.isValid()) return false;
		// Reached only when all four fields decoded.
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		int len = 0;
		len += 4;
		len += name().howBig();
		len += resource().howBig();
		// For example, with a 12-byte name, a 9-byte resource and a 20-byte credential value, len
		// = 4 + 12 + 9 + 20 = 45.
		len += credential_value().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		// The order must match read, or a packet written here would not decode.
		p.byteSetintel32(credential_type());
		name().write(p);
		resource().write(p);
		credential_value().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadResourceLoginRequest"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		// With names null every set field prints; otherwise only the set fields named in the
		// array.
		if (credential_type_CHK && containsField(names, "credential_type", false))
			pt.field(32, "Uint32", "credential_type", Integer.toString(credential_type_));
		if (name_CHK && containsField(names, "name", false))
			pt.userfield("AsadName", "name", name_);
		if (resource_CHK && containsField(names, "resource", false))
			pt.userfield("AsadString", "resource", resource_);
		if (credential_value_CHK && containsField(names, "credential_value", false))
			pt.userfield("AsadBinary", "credential_value", credential_value_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		if (credential_type_CHK) {
			pt.field(32, "Uint32", "credential_type", Integer.toString(credential_type_));
		} else {
			pt.field(0, "Uint32", "credential_type", "<NOT SET>");
			// Stops at the first unset field, so after a read that failed early the later fields
			// are not listed.
			return;
		}
		if (name_CHK) {
			pt.userfield("AsadName", "name", name_);
		} else {
			pt.field(0, "AsadName", "name", "<NOT SET>");
			return;
		}
		if (resource_CHK) {
			pt.userfield("AsadString", "resource", resource_);
		} else {
			pt.field(0, "AsadString", "resource", "<NOT SET>");
			return;
		}
		if (credential_value_CHK) {
			pt.userfield("AsadBinary", "credential_value", credential_value_);
		} else {
			pt.field(0, "AsadBinary", "credential_value", "<NOT SET>");
			return;
		}
	}
}
