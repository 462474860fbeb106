package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of a rename request (command 8): the old name, the new parent and the new base name.
 */
public class AsadRenameParamRequest extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private AsadName from_ = new AsadName();
	private AsadName toparent_ = new AsadName();
	private AsadName tobase_ = new AsadName();
	private boolean
		from_CHK = true,
		toparent_CHK = true,
		tobase_CHK = true;

	// Field from
	public final AsadName from() { return from_; }
	public final void from(AsadName value) {
		from_CHK = true;
		from_ = value;
		is_packed_flag = false;
	}

	// Field toparent
	public final AsadName toparent() { return toparent_; }
	public final void toparent(AsadName value) {
		toparent_CHK = true;
		toparent_ = value;
		is_packed_flag = false;
	}

	// Field tobase
	public final AsadName tobase() { return tobase_; }
	public final void tobase(AsadName value) {
		tobase_CHK = true;
		tobase_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	public AsadRenameParamRequest() { }

	// Read constructor
	public AsadRenameParamRequest(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		from_CHK = false;
		toparent_CHK = false;
		tobase_CHK = false;
		from_ = new AsadName(p);
		from_CHK = true;
		if (!from_.isValid()) return false;
		toparent_ = new AsadName(p);
		toparent_CHK = true;
		if (!toparent_.isValid()) return false;
		tobase_ = new AsadName(p);
		tobase_CHK = true;
		if (!tobase_.isValid()) return false;
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		int len = 0;
		len += from().howBig();
		len += toparent().howBig();
		len += tobase().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		from().write(p);
		toparent().write(p);
		tobase().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadRenameParamRequest"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		if (from_CHK && containsField(names, "from", false))
			pt.userfield("AsadName", "from", from_);
		if (toparent_CHK && containsField(names, "toparent", false))
			pt.userfield("AsadName", "toparent", toparent_);
		if (tobase_CHK && containsField(names, "tobase", false))
			pt.userfield("AsadName", "tobase", tobase_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		if (from_CHK) {
			pt.userfield("AsadName", "from", from_);
		} else {
			pt.field(0, "AsadName", "from", "<NOT SET>");
			return;
		}
		if (toparent_CHK) {
			pt.userfield("AsadName", "toparent", toparent_);
		} else {
			pt.field(0, "AsadName", "toparent", "<NOT SET>");
			return;
		}
		if (tobase_CHK) {
			pt.userfield("AsadName", "tobase", tobase_);
		} else {
			pt.field(0, "AsadName", "tobase", "<NOT SET>");
			return;
		}
	}
}
