/*
 * Holds a message whose 32-bit status decides which fields follow it: 0x00 a mechanism and
 * identity string, 0x01 success data, 0x02 a reason string, and 0x03 a challenge type and
 * challenge data. read, howBig, write and printToStructurally all branch on the same status
 * values, so the bytes written keep the layout that read expects. Setters mark a field as set and
 * clear the packed state, and where() then rebuilds the raw bytes from the fields, sized by
 * howBig(). A status outside these four values carries nothing after it.
 */
package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Generated Java class for packet type SASLRequest
 */
public class SASLRequest extends TvPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		status_,
		challengetype_;
	/**
	 * mechanism_ starts null, unlike identity_ and reason_, so it must be set before a status of
	 * 0x00 is sized or written.
	 */
	private AsadString
		mechanism_,
		identity_ = new AsadString(),
		reason_ = new AsadString();
	private AsadBinary 
		successdata_ = new AsadBinary();
	/**
	 * challengedata_ also starts null, so a status of 0x03 needs it set before howBig() or write()
	 * runs.
	 */
	private AsadBinary 
		challengedata_;
	private boolean
		status_CHK,
		mechanism_CHK,
		identity_CHK = true,
		successdata_CHK = true,
		reason_CHK = true,
		challengetype_CHK,
		challengedata_CHK,
		validflag,
		is_packed_flag,
		is_packing_flag;
	private void isValid(boolean value) { validflag = value; }
	public final boolean isValid() { return validflag; }

	// Field status
	public final int status() { return status_; }
	/**
	 * Changing status changes which fields are counted, so the cached size is dropped too.
	 */
	public final void status(int value) {
		status_CHK = true;
		status_ = value;
		is_packed_flag = false;
		howbig = -1;
	}

	// Field mechanism
	public final AsadString mechanism() { return mechanism_; }
	public final void mechanism(AsadString value) {
		mechanism_CHK = true;
		mechanism_ = value;
		is_packed_flag = false;
		howbig = -1;
	}

	// Field identity
	public final AsadString identity() { return identity_; }
	public final void identity(AsadString value) {
		identity_CHK = true;
		identity_ = value;
		is_packed_flag = false;
		howbig = -1;
	}

	// Field successdata
	public final AsadBinary successdata() { return successdata_; }
	public final void successdata(AsadBinary value) {
		successdata_CHK = true;
		successdata_ = value;
		is_packed_flag = false;
		howbig = -1;
	}

	// Field reason
	public final AsadString reason() { return reason_; }
	public final void reason(AsadString value) {
		reason_CHK = true;
		reason_ = value;
		is_packed_flag = false;
		howbig = -1;
	}

	// Field challengetype
	public final int challengetype() { return challengetype_; }
	/**
	 * Changing challengetype leaves the cached size, as its 4-byte width never changes the size.
	 */
	public final void challengetype(int value) {
		challengetype_CHK = true;
		challengetype_ = value;
		is_packed_flag = false;
	}

	// Field challengedata
	public final AsadBinary challengedata() { return challengedata_; }
	public final void challengedata(AsadBinary value) {
		challengedata_CHK = true;
		challengedata_ = value;
		is_packed_flag = false;
		howbig = -1;
	}

	// Default constructor
	public SASLRequest() { }

	// Read constructor
	public SASLRequest(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		isValid(false);
		is_packed_flag = false;
		howbig = -1;
		status_CHK = false;
		mechanism_CHK = false;
		identity_CHK = false;
		successdata_CHK = false;
		reason_CHK = false;
		challengetype_CHK = false;
		challengedata_CHK = false;
		// Only the 4-byte status is checked up front; each string or binary part is parsed
		// afterwards and its own isValid() is checked.
		if (p.togo() < 4) return false;
		status_ = p.byteGetintel32();
		status_CHK = true;
		// Each block tests a single status value, so at most one of the four runs.
		if (status() == 0x00) {
			mechanism_ = new AsadString(p);
			mechanism_CHK = true;
			if (!mechanism_.isValid()) return false;
			identity_ = new AsadString(p);
			identity_CHK = true;
			if (!identity_.isValid()) return false;
		}
		if (status() == 0x01) {
			successdata_ = new AsadBinary(p);
			successdata_CHK = true;
			if (!successdata_.isValid()) return false;
		}
		if (status() == 0x02) {
			reason_ = new AsadString(p);
			reason_CHK = true;
			if (!reason_.isValid()) return false;
		}
		if (status() == 0x03) {
			// The challenge type is a raw integer, so its 4 bytes are checked here before it is
			// read.
			if (p.togo() < 4) return false;
			challengetype_ = p.byteGetintel32();
			challengetype_CHK = true;
			challengedata_ = new AsadBinary(p);
			challengedata_CHK = true;
			if (!challengedata_.isValid()) return false;
		}
		// A status outside 0x00 to 0x03 reaches this point with only status set and still counts
		// as valid.
		validflag = true;
		return isValid();
	}

	// Create a copy of the raw data
	public final TvPacket copy() { return new TvPacket(getData()); }

	// Get contents as a byte array
	public final byte[] getData() {
		where();
		return super.getData();
	}

	// Build raw data from components
	public final synchronized TvPacket where() {
		// is_packing_flag blocks a nested where() while write(this) fills the buffer; such a call
		// returns the buffer as it stands.
		if (!is_packed_flag && !is_packing_flag) {
			is_packing_flag = true;
			alloc(howBig());
			write(this);
			is_packing_flag = false;
			is_packed_flag = true;
		}
		return super.where();
	}

	// Data size method
	private int howbig = -1;
	public final synchronized int howBig() {
		// The cache is used only while packed, so a part changed through its getter is measured
		// again. For example, status 0x03 with challenge data reporting 10 bytes gives 4 + 4 + 10
		// = 18, and status 0x05 gives 4.
		if (howbig >= 0 && is_packed_flag) return howbig;
		int len = 0, tmp = 0;
		len += 4;
		if (status() == 0x00) {
			len += mechanism().howBig();
			len += identity().howBig();
		}
		if (status() == 0x01) {
			len += successdata().howBig();
		}
		if (status() == 0x02) {
			len += reason().howBig();
		}
		if (status() == 0x03) {
			len += 4;
			len += challengedata().howBig();
		}
		howbig = len;
		return len;
	}

	// Write component cache to output packet
	public final synchronized void write(TvPacket p) {
		// Once packed, the bytes already built are copied out instead of being written again from
		// the fields.
		if (is_packed_flag) {
			super.write(p);
			return;
		}
		// Fields go out in the same order that read takes them, under the same status branches.
		p.byteSetintel32(status());
		if (status() == 0x00) {
			mechanism().write(p);
			identity().write(p);
		}
		if (status() == 0x01) {
			successdata().write(p);
		}
		if (status() == 0x02) {
			reason().write(p);
		}
		if (status() == 0x03) {
			p.byteSetintel32(challengetype());
			challengedata().write(p);
		}
	}

	// See if internal field was requested in printTo()
	private final boolean containsField(String[] names, String s, boolean def) {
		// Every caller passes def as false, so null names returns true and every set field prints;
		// with a list, only the listed names print.
		if (names == null) return !def;
		for (int i = 0; i < names.length; i++)
			if (s.equals(names[i])) return true;
		return def;
	}

	// Name this object type
	public final String getName() { return "SASLRequest"; }

	// String representation of the data
	public final void printTo(PacketWriter pt) { printTo(pt, null); }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		// Each flag is checked on its own, so after a read that failed partway, the fields parsed
		// before the failure still print.
		if (status_CHK && containsField(names, "status", false))
			pt.field(32, "Uint32", "status", AsadValues.stringOfSASLState(status_));
		if (mechanism_CHK && containsField(names, "mechanism", false))
			pt.userfield("AsadString", "mechanism", mechanism_);
		if (identity_CHK && containsField(names, "identity", false))
			pt.userfield("AsadString", "identity", identity_);
		if (successdata_CHK && containsField(names, "successdata", false))
			pt.userfield("AsadBinary", "successdata", successdata_);
		if (reason_CHK && containsField(names, "reason", false))
			pt.userfield("AsadString", "reason", reason_);
		if (challengetype_CHK && containsField(names, "challengetype", false))
			pt.field(32, "Uint32", "challengetype", Integer.toString(challengetype_));
		if (challengedata_CHK && containsField(names, "challengedata", false))
			pt.userfield("AsadBinary", "challengedata", challengedata_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		int fieldsize = 0, flags = 0;
		if (status_CHK) {
			pt.field(32, "Uint32", "status", AsadValues.stringOfSASLState(status_));
		} else {
			pt.field(0, "Uint32", "status", "<NOT SET>");
			return;
		}
		// The branches follow read, and printing stops at the first unset field in the branch that
		// the status selects.
		if (status() == 0x00) {
			if (mechanism_CHK) {
				pt.userfield("AsadString", "mechanism", mechanism_);
			} else {
				pt.field(0, "AsadString", "mechanism", "<NOT SET>");
				return;
			}
			if (identity_CHK) {
				pt.userfield("AsadString", "identity", identity_);
			} else {
				pt.field(0, "AsadString", "identity", "<NOT SET>");
				return;
			}
		}
		if (status() == 0x01) {
			if (successdata_CHK) {
				pt.userfield("AsadBinary", "successdata", successdata_);
			} else {
				pt.field(0, "AsadBinary", "successdata", "<NOT SET>");
				return;
			}
		}
		if (status() == 0x02) {
			if (reason_CHK) {
				pt.userfield("AsadString", "reason", reason_);
			} else {
				pt.field(0, "AsadString", "reason", "<NOT SET>");
				return;
			}
		}
		if (status() == 0x03) {
			if (challengetype_CHK) {
				pt.field(32, "Uint32", "challengetype", Integer.toString(challengetype_));
			} else {
				pt.field(0, "Uint32", "challengetype", "<NOT SET>");
				return;
			}
			if (challengedata_CHK) {
				pt.userfield("AsadBinary", "challengedata", challengedata_);
			} else {
				pt.field(0, "AsadBinary", "challengedata", "<NOT SET>");
				return;
			}
		}
	}
}
