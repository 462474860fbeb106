package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Generated Java class for packet type AsadSearchParamResponse
 */
public class AsadSearchParamResponse extends TvPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		estimated_number_exist_,
		infolevel_,
		objects_length_;
	private AsadList 
		objects_ = new AsadList("com.jalnotor.tta.common.asad.AsadObject");
	private boolean
		estimated_number_exist_CHK,
		infolevel_CHK,
		objects_length_CHK,
		objects_CHK = true,
		validflag,
		is_packed_flag,
		is_packing_flag;
	/**
	 * Private setter so only read() and the read constructor can mark the packet valid or invalid.
	 */
	private void isValid(boolean value) { validflag = value; }
	public final boolean isValid() { return validflag; }

	// Field estimated_number_exist
	public final int estimated_number_exist() { return estimated_number_exist_; }
	public final void estimated_number_exist(int value) {
		estimated_number_exist_CHK = true;
		estimated_number_exist_ = value;
		is_packed_flag = false;
	}

	// Field infolevel
	public final int infolevel() { return infolevel_; }
	public final void infolevel(int value) {
		infolevel_CHK = true;
		infolevel_ = value;
		is_packed_flag = false;
	}

	// Field objects_length
	public final int objects_length() { return objects_length_; }
	public final void objects_length(int value) {
		objects_length_CHK = true;
		objects_length_ = value;
		is_packed_flag = false;
	}

	// Field objects
	public final AsadList objects() { return objects_; }
	public final void objects(AsadList value) {
		objects_CHK = true;
		objects_ = value;
		is_packed_flag = false;
		// Replacing the list changes the encoded size, so the cached size is dropped; the int
		// setters keep it because their width is fixed.
		howbig = -1;
	}

	// Default constructor
	public AsadSearchParamResponse() { }

	// Read constructor
	public AsadSearchParamResponse(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first so a failed read leaves no field from an earlier packet
		// marked as set.
		isValid(false);
		is_packed_flag = false;
		howbig = -1;
		estimated_number_exist_CHK = false;
		infolevel_CHK = false;
		objects_length_CHK = false;
		objects_CHK = false;
		// Twelve bytes cover the three 32-bit header fields; the list checks its own length as it
		// reads.
		if (p.togo() < 12) return false;
		estimated_number_exist_ = p.byteGetintel32();
		estimated_number_exist_CHK = true;
		infolevel_ = p.byteGetintel32();
		infolevel_CHK = true;
		objects_length_ = p.byteGetintel32();
		objects_length_CHK = true;
		// The list reads exactly objects_length entries, so the count on the wire must match the
		// list that follows it.
		objects_ = new AsadList(new AsadObject(), p, objects_length());
		objects_CHK = true;
		if (!objects_.isValid()) return false;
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
		// is_packing_flag stops recursion, since write(this) runs while this packet is being
		// built.
		if (!is_packed_flag && !is_packing_flag) {
			is_packing_flag = true;
			// The list may have changed through its getter since the size was cached, so it is
			// measured again before the buffer is allocated.
			howbig = -1;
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
		// A cached size stays valid until a variable-length field is replaced; changes made inside
		// the current list are not seen here.
		if (howbig >= 0) return howbig;
		int len = 0, tmp = 0;
		// Three 32-bit fields, then the list, e.g. 12 + 20 = 32 bytes for a list of 20 bytes.
		len += 4 + 4 + 4;
		len += objects().howBig();
		howbig = len;
		return len;
	}

	// Write component cache to output packet
	public final synchronized void write(TvPacket p) {
		// Once packed, the stored bytes are copied as they are instead of being encoded again from
		// the fields.
		if (is_packed_flag) {
			super.write(p);
			return;
		}
		p.byteSetintel32(estimated_number_exist());
		p.byteSetintel32(infolevel());
		p.byteSetintel32(objects_length());
		objects().write(p);
	}

	// See if internal field was requested in printTo()
	private final boolean containsField(String[] names, String s, boolean def) {
		// With no names this returns !def, so with def false every set field is printed; a name
		// that is not listed returns def.
		if (names == null) return !def;
		for (int i = 0; i < names.length; i++)
			if (s.equals(names[i])) return true;
		return def;
	}

	// Name this object type
	public final String getName() { return "AsadSearchParamResponse"; }

	// String representation of the data
	public final void printTo(PacketWriter pt) { printTo(pt, null); }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		if (estimated_number_exist_CHK && containsField(names, "estimated_number_exist", false))
			pt.field(32, "Uint32", "estimated_number_exist", Integer.toString(estimated_number_exist_));
		if (infolevel_CHK && containsField(names, "infolevel", false))
			pt.field(32, "Uint32", "infolevel", AsadValues.stringOfInfolevelObject(infolevel_));
		if (objects_length_CHK && containsField(names, "objects_length", false))
			pt.field(32, "Uint32", "objects_length", Integer.toString(objects_length_));
		if (objects_CHK && containsField(names, "objects", false))
			pt.userfield("AsadList<AsadObject>", "objects", objects_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		// Stops at the first unset field, since later fields follow it in the layout.
		int fieldsize = 0, flags = 0;
		if (estimated_number_exist_CHK) {
			pt.field(32, "Uint32", "estimated_number_exist", Integer.toString(estimated_number_exist_));
		} else {
			pt.field(0, "Uint32", "estimated_number_exist", "<NOT SET>");
			return;
		}
		if (infolevel_CHK) {
			pt.field(32, "Uint32", "infolevel", AsadValues.stringOfInfolevelObject(infolevel_));
		} else {
			pt.field(0, "Uint32", "infolevel", "<NOT SET>");
			return;
		}
		if (objects_length_CHK) {
			pt.field(32, "Uint32", "objects_length", Integer.toString(objects_length_));
		} else {
			pt.field(0, "Uint32", "objects_length", "<NOT SET>");
			return;
		}
		if (objects_CHK) {
			pt.userfield("AsadList<AsadObject>", "objects", objects_);
		} else {
			pt.field(0, "AsadList<AsadObject>", "objects", "<NOT SET>");
			return;
		}
	}
}
