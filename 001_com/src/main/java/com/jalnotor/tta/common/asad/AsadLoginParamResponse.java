/*
 * Moves a login response param between its fields and a packet: an actor, a counted name list, a
 * counted attribute list, a 32-bit extra_credentials value with its binary info, and a
 * has_features value that decides whether a feature list follows. read, howBig and writeFields
 * walk these in one order and test has_features_ the same way, so the size, the bytes written and
 * the bytes read agree. Each field has a _CHK flag, set by its setter or by read, that the two
 * print methods test. The two list counts are stored apart from their lists, and the caller must
 * keep them equal.
 */
package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of a login response (command 1). The feature list follows only when has_features is
 * not 0.
 */
public class AsadLoginParamResponse extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		names_length_,
		disambiguation_length_,
		extra_credentials_,
		has_features_;
	private AsadActor actor_ = new AsadActor();
	private AsadList names_ = new AsadList("com.jalnotor.tta.common.asad.AsadName");
	private AsadList disambiguation_ = new AsadList("com.jalnotor.tta.common.asad.AsadAttribute");
	private AsadBinary extra_credentials_info_ = new AsadBinary();
	private AsadFeatureList features_ = new AsadFeatureList();
	/**
	 * Object fields start as set because they hold default-built values; the int fields start
	 * unset until a setter or read gives them a value.
	 */
	private boolean
		actor_CHK = true,
		names_length_CHK,
		names_CHK = true,
		disambiguation_length_CHK,
		disambiguation_CHK = true,
		extra_credentials_CHK,
		extra_credentials_info_CHK = true,
		has_features_CHK,
		features_CHK = true;

	// Field actor
	public final AsadActor actor() { return actor_; }
	public final void actor(AsadActor value) {
		actor_CHK = true;
		actor_ = value;
		is_packed_flag = false;
	}

	// Field names_length
	public final int names_length() { return names_length_; }
	/**
	 * names_length is written as given and is not taken from names().length(); keep the two equal,
	 * since a reader reads exactly that many AsadName entries.
	 */
	public final void names_length(int value) {
		names_length_CHK = true;
		names_length_ = value;
		is_packed_flag = false;
	}

	// Field names
	public final AsadList names() { return names_; }
	public final void names(AsadList value) {
		names_CHK = true;
		names_ = value;
		is_packed_flag = false;
	}

	// Field disambiguation_length
	public final int disambiguation_length() { return disambiguation_length_; }
	/**
	 * Same rule as names_length: keep this equal to disambiguation().length().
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

	// Field extra_credentials
	public final int extra_credentials() { return extra_credentials_; }
	/**
	 * extra_credentials is carried as a plain value; no read or write step tests it, and
	 * extra_credentials_info is read and written whatever it holds.
	 */
	public final void extra_credentials(int value) {
		extra_credentials_CHK = true;
		extra_credentials_ = value;
		is_packed_flag = false;
	}

	// Field extra_credentials_info
	public final AsadBinary extra_credentials_info() { return extra_credentials_info_; }
	public final void extra_credentials_info(AsadBinary value) {
		extra_credentials_info_CHK = true;
		extra_credentials_info_ = value;
		is_packed_flag = false;
	}

	// Field has_features
	public final int has_features() { return has_features_; }
	/**
	 * Any non-zero value, such as 1 or 7, makes read, howBig and writeFields include the feature
	 * list; 0 leaves it out. Setting this does not touch features_, so turning it on writes
	 * whatever features_ holds, which for a default-built list is a four-byte zero count.
	 */
	public final void has_features(int value) {
		has_features_CHK = true;
		has_features_ = value;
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
	public AsadLoginParamResponse() { }

	// Read constructor
	public AsadLoginParamResponse(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		actor_CHK = false;
		names_length_CHK = false;
		names_CHK = false;
		disambiguation_length_CHK = false;
		disambiguation_CHK = false;
		extra_credentials_CHK = false;
		extra_credentials_info_CHK = false;
		has_features_CHK = false;
		features_CHK = false;
		// The actor comes first and reads itself from p, so no four-byte check comes before it; a
		// short packet shows up as an invalid actor.
		actor_ = new AsadActor(p);
		actor_CHK = true;
		if (!actor_.isValid()) return false;
		if (p.togo() < 4) return false;
		names_length_ = p.byteGetintel32();
		names_length_CHK = true;
		// The list reads exactly names_length_ entries.
		names_ = new AsadList(new AsadName(), p, names_length_);
		names_CHK = true;
		if (!names_.isValid()) return false;
		if (p.togo() < 4) return false;
		disambiguation_length_ = p.byteGetintel32();
		disambiguation_length_CHK = true;
		// The list reads exactly disambiguation_length_ entries.
		disambiguation_ = new AsadList(new AsadAttribute(), p, disambiguation_length_);
		disambiguation_CHK = true;
		if (!disambiguation_.isValid()) return false;
		if (p.togo() < 4) return false;
		extra_credentials_ = p.byteGetintel32();
		extra_credentials_CHK = true;
		// Read whatever value extra_credentials_ holds; only has_features below makes a part
		// optional.
		extra_credentials_info_ = new AsadBinary(p);
		extra_credentials_info_CHK = true;
		if (!extra_credentials_info_.isValid()) return false;
		if (p.togo() < 4) return false;
		has_features_ = p.byteGetintel32();
		has_features_CHK = true;
		// When has_features_ is 0, features_ keeps the object it held before this read and
		// features_CHK stays false, so the print methods treat it as unset although the object is
		// still there.
		if (has_features_ != 0) {
			features_ = new AsadFeatureList(p);
			features_CHK = true;
			if (!features_.isValid()) return false;
		}
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		// With both lists empty and has_features 0, the size is actor + 4 + 0 + 4 + 0 + 4 +
		// extra_credentials_info + 4, that is 16 bytes plus the two nested parts; a non-zero
		// has_features adds features().howBig(), which is 4 for an empty feature list.
		int len = 0;
		len += actor().howBig();
		len += 4;
		len += names().howBig();
		len += 4;
		len += disambiguation().howBig();
		len += 4;
		len += extra_credentials_info().howBig();
		len += 4;
		// This test must match the ones in read and writeFields, or the size would disagree with
		// the bytes written.
		if (has_features_ != 0) len += features().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		actor().write(p);
		p.byteSetintel32(names_length());
		names().write(p);
		p.byteSetintel32(disambiguation_length());
		disambiguation().write(p);
		p.byteSetintel32(extra_credentials());
		extra_credentials_info().write(p);
		// has_features is written even when it is 0, because read needs it to know whether a
		// feature list follows.
		p.byteSetintel32(has_features());
		if (has_features_ != 0) features().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadLoginParamResponse"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		if (actor_CHK && containsField(names, "actor", false))
			pt.userfield("AsadActor", "actor", actor_);
		if (names_length_CHK && containsField(names, "names_length", false))
			pt.field(32, "Uint32", "names_length", Integer.toString(names_length_));
		if (names_CHK && containsField(names, "names", false))
			pt.userfield("AsadList", "names", names_);
		if (disambiguation_length_CHK && containsField(names, "disambiguation_length", false))
			pt.field(32, "Uint32", "disambiguation_length", Integer.toString(disambiguation_length_));
		if (disambiguation_CHK && containsField(names, "disambiguation", false))
			pt.userfield("AsadList", "disambiguation", disambiguation_);
		if (extra_credentials_CHK && containsField(names, "extra_credentials", false))
			pt.field(32, "Uint32", "extra_credentials", Integer.toString(extra_credentials_));
		if (extra_credentials_info_CHK && containsField(names, "extra_credentials_info", false))
			pt.userfield("AsadBinary", "extra_credentials_info", extra_credentials_info_);
		if (has_features_CHK && containsField(names, "has_features", false))
			pt.field(32, "Uint32", "has_features", Integer.toString(has_features_));
		// features_CHK is true on a built object, so features prints here even when has_features
		// is 0 and writeFields leaves the list out.
		if (features_CHK && containsField(names, "features", false))
			pt.userfield("AsadFeatureList", "features", features_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		// Prints fields in wire order and stops at the first unset one; after a successful read
		// with has_features 0, the output ends with features shown as <NOT SET>.
		if (actor_CHK) {
			pt.userfield("AsadActor", "actor", actor_);
		} else {
			pt.field(0, "AsadActor", "actor", "<NOT SET>");
			return;
		}
		if (names_length_CHK) {
			pt.field(32, "Uint32", "names_length", Integer.toString(names_length_));
		} else {
			pt.field(0, "Uint32", "names_length", "<NOT SET>");
			return;
		}
		if (names_CHK) {
			pt.userfield("AsadList", "names", names_);
		} else {
			pt.field(0, "AsadList", "names", "<NOT SET>");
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
		if (extra_credentials_CHK) {
			pt.field(32, "Uint32", "extra_credentials", Integer.toString(extra_credentials_));
		} else {
			pt.field(0, "Uint32", "extra_credentials", "<NOT SET>");
			return;
		}
		if (extra_credentials_info_CHK) {
			pt.userfield("AsadBinary", "extra_credentials_info", extra_credentials_info_);
		} else {
			pt.field(0, "AsadBinary", "extra_credentials_info", "<NOT SET>");
			return;
		}
		if (has_features_CHK) {
			pt.field(32, "Uint32", "has_features", Integer.toString(has_features_));
		} else {
			pt.field(0, "Uint32", "has_features", "<NOT SET>");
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
