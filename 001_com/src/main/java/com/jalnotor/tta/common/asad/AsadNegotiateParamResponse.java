/*
 * Holds the param of a negotiate response: three 32-bit integers, then an AsadName, two
 * AsadStrings and an AsadFeatureList, in one fixed order shared by read, howBig and writeFields.
 * Every field has a _CHK flag that its setter and read set; read clears them all first and stops
 * at the first short or invalid field. Sizes are summed afresh on each call and writes go through
 * the getters, so both pick up changes made inside the returned objects. The print methods use the
 * flags to choose which fields appear.
 */
package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of a negotiate response (command 0): the version to use and what the server is.
 */
public class AsadNegotiateParamResponse extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		type_,
		versiontouse_,
		max_transaction_history_;
	private AsadName servertfnprefix_ = new AsadName();
	private AsadString software_ = new AsadString();
	private AsadString version_ = new AsadString();
	private AsadFeatureList features_ = new AsadFeatureList();
	/**
	 * The three int flags start false and the four object flags start true, so a new default
	 * response counts its default objects as set but not its ints.
	 */
	private boolean
		type_CHK,
		versiontouse_CHK,
		max_transaction_history_CHK,
		servertfnprefix_CHK = true,
		software_CHK = true,
		version_CHK = true,
		features_CHK = true;

	// Field type
	public final int type() { return type_; }
	/**
	 * Each setter marks its field as set and clears is_packed_flag; the other setters here do the
	 * same.
	 */
	public final void type(int value) {
		type_CHK = true;
		type_ = value;
		is_packed_flag = false;
	}

	// Field versiontouse
	public final int versiontouse() { return versiontouse_; }
	public final void versiontouse(int value) {
		versiontouse_CHK = true;
		versiontouse_ = value;
		is_packed_flag = false;
	}

	// Field max_transaction_history
	public final int max_transaction_history() { return max_transaction_history_; }
	public final void max_transaction_history(int value) {
		max_transaction_history_CHK = true;
		max_transaction_history_ = value;
		is_packed_flag = false;
	}

	// Field servertfnprefix
	public final AsadName servertfnprefix() { return servertfnprefix_; }
	public final void servertfnprefix(AsadName value) {
		servertfnprefix_CHK = true;
		servertfnprefix_ = value;
		is_packed_flag = false;
	}

	// Field software
	public final AsadString software() { return software_; }
	public final void software(AsadString value) {
		software_CHK = true;
		software_ = value;
		is_packed_flag = false;
	}

	// Field version
	public final AsadString version() { return version_; }
	public final void version(AsadString value) {
		version_CHK = true;
		version_ = value;
		is_packed_flag = false;
	}

	// Field features
	public final AsadFeatureList features() { return features_; }
	public final void features(AsadFeatureList value) {
		features_CHK = true;
		features_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	public AsadNegotiateParamResponse() { }

	// Read constructor
	public AsadNegotiateParamResponse(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		type_CHK = false;
		versiontouse_CHK = false;
		max_transaction_history_CHK = false;
		servertfnprefix_CHK = false;
		software_CHK = false;
		version_CHK = false;
		features_CHK = false;
		// The 12 bytes cover only the three 4-byte ints; the name, strings and feature list check
		// their own input through isValid. With 11 bytes left, the read fails before any int is
		// taken and every flag stays false.
		if (p.togo() < 12) return false;
		type_ = p.byteGetintel32();
		// A flag goes true as soon as its field is read, and for the objects before their validity
		// check, so after a failed read the flags mark every field reached, the failing one
		// included.
		type_CHK = true;
		versiontouse_ = p.byteGetintel32();
		versiontouse_CHK = true;
		max_transaction_history_ = p.byteGetintel32();
		max_transaction_history_CHK = true;
		servertfnprefix_ = new AsadName(p);
		servertfnprefix_CHK = true;
		if (!servertfnprefix_.isValid()) return false;
		software_ = new AsadString(p);
		software_CHK = true;
		if (!software_.isValid()) return false;
		version_ = new AsadString(p);
		version_CHK = true;
		if (!version_.isValid()) return false;
		features_ = new AsadFeatureList(p);
		features_CHK = true;
		if (!features_.isValid()) return false;
		// validflag is set only once all seven fields have been read and the four objects are
		// valid.
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		// The size is the three ints (12 bytes) plus the encoded sizes of the prefix, the two
		// strings and the feature list; with parts of 10, 6, 8 and 4 bytes it gives 12 + 10 + 6 +
		// 8 + 4 = 40.
		int len = 0;
		len += 4;
		len += 4;
		len += 4;
		len += servertfnprefix().howBig();
		len += software().howBig();
		len += version().howBig();
		len += features().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		// The write order matches read, so a written param reads back field for field; the flags
		// are not checked, so an int never set goes out as its stored value, 0 by default.
		p.byteSetintel32(type());
		p.byteSetintel32(versiontouse());
		p.byteSetintel32(max_transaction_history());
		servertfnprefix().write(p);
		software().write(p);
		version().write(p);
		features().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadNegotiateParamResponse"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		// A field is printed only when it is set and selected by names through containsField;
		// other fields are left out without a marker.
		if (type_CHK && containsField(names, "type", false))
			pt.field(32, "Uint32", "type", Integer.toString(type_));
		if (versiontouse_CHK && containsField(names, "versiontouse", false))
			pt.field(32, "Uint32", "versiontouse", Integer.toString(versiontouse_));
		if (max_transaction_history_CHK && containsField(names, "max_transaction_history", false))
			pt.field(32, "Uint32", "max_transaction_history", Integer.toString(max_transaction_history_));
		if (servertfnprefix_CHK && containsField(names, "servertfnprefix", false))
			pt.userfield("AsadName", "servertfnprefix", servertfnprefix_);
		if (software_CHK && containsField(names, "software", false))
			pt.userfield("AsadString", "software", software_);
		if (version_CHK && containsField(names, "version", false))
			pt.userfield("AsadString", "version", version_);
		if (features_CHK && containsField(names, "features", false))
			pt.userfield("AsadFeatureList", "features", features_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		// Fields are printed in wire order, and printing stops at the first unset one after it is
		// shown as <NOT SET>; a response whose type was never set shows only that line.
		if (type_CHK) {
			pt.field(32, "Uint32", "type", Integer.toString(type_));
		} else {
			pt.field(0, "Uint32", "type", "<NOT SET>");
			return;
		}
		if (versiontouse_CHK) {
			pt.field(32, "Uint32", "versiontouse", Integer.toString(versiontouse_));
		} else {
			pt.field(0, "Uint32", "versiontouse", "<NOT SET>");
			return;
		}
		if (max_transaction_history_CHK) {
			pt.field(32, "Uint32", "max_transaction_history", Integer.toString(max_transaction_history_));
		} else {
			pt.field(0, "Uint32", "max_transaction_history", "<NOT SET>");
			return;
		}
		// The servertfnprefix check comes after the three ints, matching its place on the wire, so
		// an unset prefix hides the strings and feature list even if they are set.
		if (servertfnprefix_CHK) {
			pt.userfield("AsadName", "servertfnprefix", servertfnprefix_);
		} else {
			pt.field(0, "AsadName", "servertfnprefix", "<NOT SET>");
			return;
		}
		if (software_CHK) {
			pt.userfield("AsadString", "software", software_);
		} else {
			pt.field(0, "AsadString", "software", "<NOT SET>");
			return;
		}
		if (version_CHK) {
			pt.userfield("AsadString", "version", version_);
		} else {
			pt.field(0, "AsadString", "version", "<NOT SET>");
			return;
		}
		if (features_CHK) {
			pt.userfield("AsadFeatureList", "features", features_);
		} else {
			pt.field(0, "AsadFeatureList", "features", "<NOT SET>");
			return;
		}
	}
}
