/*
 * Holds the param of a negotiate request: four 32-bit integers, then two AsadStrings and an
 * AsadFeatureList, in one fixed order that read, howBig and writeFields all follow. Each field has
 * a _CHK flag, set by its setter and by read; read clears every flag first and stops at the first
 * short or invalid field. howBig adds the part sizes afresh on each call, and writeFields writes
 * through the getters, so both see changes made inside the returned objects. The two print methods
 * use the flags to decide which fields to show.
 */
package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of a negotiate request (command 0): what the client is and supports.
 */
public class AsadNegotiateParamRequest extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		type_,
		versionnumber_,
		max_version_supported_,
		max_transaction_history_;
	private AsadString software_ = new AsadString();
	private AsadString version_ = new AsadString();
	private AsadFeatureList features_ = new AsadFeatureList();
	/**
	 * The flags for the four ints start false and those for the three objects start true, so a new
	 * default request counts its default objects as set but not its ints until a setter or read
	 * marks them.
	 */
	private boolean
		type_CHK,
		versionnumber_CHK,
		max_version_supported_CHK,
		max_transaction_history_CHK,
		software_CHK = true,
		version_CHK = true,
		features_CHK = true;

	// Field type
	public final int type() { return type_; }
	/**
	 * Each setter marks its field as set and clears is_packed_flag; the others below follow the
	 * same pattern.
	 */
	public final void type(int value) {
		type_CHK = true;
		type_ = value;
		is_packed_flag = false;
	}

	// Field versionnumber
	public final int versionnumber() { return versionnumber_; }
	public final void versionnumber(int value) {
		versionnumber_CHK = true;
		versionnumber_ = value;
		is_packed_flag = false;
	}

	// Field max_version_supported
	public final int max_version_supported() { return max_version_supported_; }
	public final void max_version_supported(int value) {
		max_version_supported_CHK = true;
		max_version_supported_ = value;
		is_packed_flag = false;
	}

	// Field max_transaction_history
	public final int max_transaction_history() { return max_transaction_history_; }
	public final void max_transaction_history(int value) {
		max_transaction_history_CHK = true;
		max_transaction_history_ = value;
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
	public AsadNegotiateParamRequest() { }

	// Read constructor
	public AsadNegotiateParamRequest(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		type_CHK = false;
		versionnumber_CHK = false;
		max_version_supported_CHK = false;
		max_transaction_history_CHK = false;
		software_CHK = false;
		version_CHK = false;
		features_CHK = false;
		// The 16 bytes cover only the four 4-byte ints; the strings and feature list check their
		// own input through isValid. With 15 bytes left, the read fails before any int is taken
		// and every flag stays false.
		if (p.togo() < 16) return false;
		type_ = p.byteGetintel32();
		// Each flag goes true as soon as its field is read, and for the objects before their
		// validity check, so after a failed read the flags mark every field reached, the failing
		// one included.
		type_CHK = true;
		versionnumber_ = p.byteGetintel32();
		versionnumber_CHK = true;
		max_version_supported_ = p.byteGetintel32();
		max_version_supported_CHK = true;
		max_transaction_history_ = p.byteGetintel32();
		max_transaction_history_CHK = true;
		software_ = new AsadString(p);
		software_CHK = true;
		if (!software_.isValid()) return false;
		version_ = new AsadString(p);
		version_CHK = true;
		if (!version_.isValid()) return false;
		features_ = new AsadFeatureList(p);
		features_CHK = true;
		if (!features_.isValid()) return false;
		// validflag is set only after all seven fields have been read and the three objects are
		// valid.
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		// The size is the four ints (16 bytes) plus the encoded sizes of the two strings and the
		// feature list; with parts of 6, 8 and 4 bytes it gives 16 + 6 + 8 + 4 = 34.
		int len = 0;
		len += 4;
		len += 4;
		len += 4;
		len += 4;
		len += software().howBig();
		len += version().howBig();
		len += features().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		// The write order matches read, so a written param reads back field for field; the flags
		// are not checked, so an int that was never set goes out as its stored value, 0 by
		// default.
		p.byteSetintel32(type());
		p.byteSetintel32(versionnumber());
		p.byteSetintel32(max_version_supported());
		p.byteSetintel32(max_transaction_history());
		software().write(p);
		version().write(p);
		features().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadNegotiateParamRequest"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		// A field is printed only when it is set and selected by names through containsField; any
		// other field is left out without a marker.
		if (type_CHK && containsField(names, "type", false))
			pt.field(32, "Uint32", "type", Integer.toString(type_));
		if (versionnumber_CHK && containsField(names, "versionnumber", false))
			pt.field(32, "Uint32", "versionnumber", Integer.toString(versionnumber_));
		if (max_version_supported_CHK && containsField(names, "max_version_supported", false))
			pt.field(32, "Uint32", "max_version_supported", Integer.toString(max_version_supported_));
		if (max_transaction_history_CHK && containsField(names, "max_transaction_history", false))
			pt.field(32, "Uint32", "max_transaction_history", Integer.toString(max_transaction_history_));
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
		// shown as <NOT SET>; a request whose type was never set shows only that line.
		if (type_CHK) {
			pt.field(32, "Uint32", "type", Integer.toString(type_));
		} else {
			pt.field(0, "Uint32", "type", "<NOT SET>");
			return;
		}
		if (versionnumber_CHK) {
			pt.field(32, "Uint32", "versionnumber", Integer.toString(versionnumber_));
		} else {
			pt.field(0, "Uint32", "versionnumber", "<NOT SET>");
			return;
		}
		if (max_version_supported_CHK) {
			pt.field(32, "Uint32", "max_version_supported", Integer.toString(max_version_supported_));
		} else {
			pt.field(0, "Uint32", "max_version_supported", "<NOT SET>");
			return;
		}
		if (max_transaction_history_CHK) {
			pt.field(32, "Uint32", "max_transaction_history", Integer.toString(max_transaction_history_));
		} else {
			pt.field(0, "Uint32", "max_transaction_history", "<NOT SET>");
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
