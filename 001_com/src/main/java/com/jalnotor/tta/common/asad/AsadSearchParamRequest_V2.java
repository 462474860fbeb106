/*
 * Encodes and decodes the newer form of search parameters: four 32-bit integers (levels,
 * infolevel, countlimit, timelimit), a root name, one filter string, a counted list of AsadValue
 * entries and a counted list of attribute strings. read consumes them in that order and returns
 * false at the first one that is short or invalid, leaving the later fields unset. howBig and
 * writeFields follow the same order, so where() allocates the exact size it then fills. Each list
 * count is a separate field written as stored, and setters raise a set flag and clear
 * is_packed_flag so the next request for the bytes encodes them again.
 */
package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of a search request (command 5) from protocol version 3: a filter string with its
 * values, and count and time limits.
 */
public class AsadSearchParamRequest_V2 extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		levels_,
		infolevel_,
		countlimit_,
		timelimit_,
		search_values_length_,
		attributes_length_;
	/**
	 * Unlike the older request, search_spec here is a single string, and the values it uses travel
	 * separately in search_values.
	 */
	private AsadName root_ = new AsadName();
	private AsadString search_spec_ = new AsadString();
	/**
	 * This list holds AsadValue entries and the attributes list AsadString entries, matching the
	 * entry types read passes in.
	 */
	private AsadList search_values_ = new AsadList("com.jalnotor.tta.common.asad.AsadValue");
	private AsadList attributes_ = new AsadList("com.jalnotor.tta.common.asad.AsadString");
	private boolean
		levels_CHK,
		infolevel_CHK,
		countlimit_CHK,
		timelimit_CHK,
		root_CHK = true,
		search_spec_CHK = true,
		search_values_length_CHK,
		search_values_CHK = true,
		attributes_length_CHK,
		attributes_CHK = true;

	// Field levels
	public final int levels() { return levels_; }
	/**
	 * Same pattern for each setter: flag the field as set for printing, store it, and mark the
	 * stored bytes stale.
	 */
	public final void levels(int value) {
		levels_CHK = true;
		levels_ = value;
		is_packed_flag = false;
	}

	// Field infolevel
	public final int infolevel() { return infolevel_; }
	public final void infolevel(int value) {
		infolevel_CHK = true;
		infolevel_ = value;
		is_packed_flag = false;
	}

	// Field countlimit
	public final int countlimit() { return countlimit_; }
	public final void countlimit(int value) {
		countlimit_CHK = true;
		countlimit_ = value;
		is_packed_flag = false;
	}

	// Field timelimit
	public final int timelimit() { return timelimit_; }
	public final void timelimit(int value) {
		timelimit_CHK = true;
		timelimit_ = value;
		is_packed_flag = false;
	}

	// Field root
	public final AsadName root() { return root_; }
	public final void root(AsadName value) {
		root_CHK = true;
		root_ = value;
		is_packed_flag = false;
	}

	// Field search_spec
	public final AsadString search_spec() { return search_spec_; }
	public final void search_spec(AsadString value) {
		search_spec_CHK = true;
		search_spec_ = value;
		is_packed_flag = false;
	}

	// Field search_values_length
	public final int search_values_length() { return search_values_length_; }
	/**
	 * Changing this count leaves search_values_ as it is; writeFields emits the stored number and
	 * a reader decodes that many entries, so it has to equal the list's entry count for the same
	 * values to come back.
	 */
	public final void search_values_length(int value) {
		search_values_length_CHK = true;
		search_values_length_ = value;
		is_packed_flag = false;
	}

	// Field search_values
	public final AsadList search_values() { return search_values_; }
	public final void search_values(AsadList value) {
		search_values_CHK = true;
		search_values_ = value;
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
	public AsadSearchParamRequest_V2() { }

	// Read constructor
	public AsadSearchParamRequest_V2(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		levels_CHK = false;
		infolevel_CHK = false;
		countlimit_CHK = false;
		timelimit_CHK = false;
		root_CHK = false;
		search_spec_CHK = false;
		search_values_length_CHK = false;
		search_values_CHK = false;
		attributes_length_CHK = false;
		attributes_CHK = false;
		// The four leading integers take 16 bytes; with fewer remaining the read fails before any
		// of them is consumed.
		if (p.togo() < 16) return false;
		levels_ = p.byteGetintel32();
		levels_CHK = true;
		infolevel_ = p.byteGetintel32();
		infolevel_CHK = true;
		countlimit_ = p.byteGetintel32();
		countlimit_CHK = true;
		timelimit_ = p.byteGetintel32();
		timelimit_CHK = true;
		root_ = new AsadName(p);
		root_CHK = true;
		// A failed root stops the read, leaving the filter string, both counts and both lists with
		// their flags cleared.
		if (!root_.isValid()) return false;
		search_spec_ = new AsadString(p);
		search_spec_CHK = true;
		if (!search_spec_.isValid()) return false;
		// Each count gets its own 4-byte check because the string just before it has a variable
		// length.
		if (p.togo() < 4) return false;
		search_values_length_ = p.byteGetintel32();
		search_values_length_CHK = true;
		// The list reads exactly search_values_length_ entries.
		search_values_ = new AsadList(new AsadValue(), p, search_values_length_);
		search_values_CHK = true;
		// A value list that fails partway fails the whole request, so the attribute count and list
		// stay unset.
		if (!search_values_.isValid()) return false;
		if (p.togo() < 4) return false;
		attributes_length_ = p.byteGetintel32();
		attributes_length_CHK = true;
		// The list reads exactly attributes_length_ entries.
		attributes_ = new AsadList(new AsadString(), p, attributes_length_);
		attributes_CHK = true;
		if (!attributes_.isValid()) return false;
		// Reached only when all ten fields decoded.
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		int len = 0;
		len += 4;
		len += 4;
		len += 4;
		len += 4;
		len += root().howBig();
		len += search_spec().howBig();
		len += 4;
		len += search_values().howBig();
		len += 4;
		// For example, with a 10-byte root, a 25-byte filter, 40 bytes of values and 20 bytes of
		// attribute names, len = 16 + 10 + 25 + 4 + 40 + 4 + 20 = 119.
		len += attributes().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		// The order must match read exactly, or the bytes written here would decode into the wrong
		// fields.
		p.byteSetintel32(levels());
		p.byteSetintel32(infolevel());
		p.byteSetintel32(countlimit());
		p.byteSetintel32(timelimit());
		root().write(p);
		search_spec().write(p);
		// The count goes directly before its list, as read expects to find it.
		p.byteSetintel32(search_values_length());
		search_values().write(p);
		p.byteSetintel32(attributes_length());
		attributes().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadSearchParamRequest_V2"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		// With names null containsField returns true, so all set fields print; a names array
		// limits the output to the set fields it lists.
		if (levels_CHK && containsField(names, "levels", false))
			pt.field(32, "Uint32", "levels", Integer.toString(levels_));
		if (infolevel_CHK && containsField(names, "infolevel", false))
			pt.field(32, "Uint32", "infolevel", Integer.toString(infolevel_));
		if (countlimit_CHK && containsField(names, "countlimit", false))
			pt.field(32, "Uint32", "countlimit", Integer.toString(countlimit_));
		if (timelimit_CHK && containsField(names, "timelimit", false))
			pt.field(32, "Uint32", "timelimit", Integer.toString(timelimit_));
		if (root_CHK && containsField(names, "root", false))
			pt.userfield("AsadName", "root", root_);
		if (search_spec_CHK && containsField(names, "search_spec", false))
			pt.userfield("AsadString", "search_spec", search_spec_);
		if (search_values_length_CHK && containsField(names, "search_values_length", false))
			pt.field(32, "Uint32", "search_values_length", Integer.toString(search_values_length_));
		if (search_values_CHK && containsField(names, "search_values", false))
			pt.userfield("AsadList", "search_values", search_values_);
		if (attributes_length_CHK && containsField(names, "attributes_length", false))
			pt.field(32, "Uint32", "attributes_length", Integer.toString(attributes_length_));
		if (attributes_CHK && containsField(names, "attributes", false))
			pt.userfield("AsadList", "attributes", attributes_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		if (levels_CHK) {
			pt.field(32, "Uint32", "levels", Integer.toString(levels_));
		} else {
			pt.field(0, "Uint32", "levels", "<NOT SET>");
			// The first unset field ends the listing, so nothing after it is shown even if later
			// flags are raised.
			return;
		}
		if (infolevel_CHK) {
			pt.field(32, "Uint32", "infolevel", Integer.toString(infolevel_));
		} else {
			pt.field(0, "Uint32", "infolevel", "<NOT SET>");
			return;
		}
		if (countlimit_CHK) {
			pt.field(32, "Uint32", "countlimit", Integer.toString(countlimit_));
		} else {
			pt.field(0, "Uint32", "countlimit", "<NOT SET>");
			return;
		}
		if (timelimit_CHK) {
			pt.field(32, "Uint32", "timelimit", Integer.toString(timelimit_));
		} else {
			pt.field(0, "Uint32", "timelimit", "<NOT SET>");
			return;
		}
		if (root_CHK) {
			pt.userfield("AsadName", "root", root_);
		} else {
			pt.field(0, "AsadName", "root", "<NOT SET>");
			return;
		}
		if (search_spec_CHK) {
			pt.userfield("AsadString", "search_spec", search_spec_);
		} else {
			pt.field(0, "AsadString", "search_spec", "<NOT SET>");
			return;
		}
		// After a read, this flag is false only if the root or filter failed or the 4 bytes for
		// this count were missing.
		if (search_values_length_CHK) {
			pt.field(32, "Uint32", "search_values_length", Integer.toString(search_values_length_));
		} else {
			pt.field(0, "Uint32", "search_values_length", "<NOT SET>");
			return;
		}
		if (search_values_CHK) {
			pt.userfield("AsadList", "search_values", search_values_);
		} else {
			pt.field(0, "AsadList", "search_values", "<NOT SET>");
			return;
		}
		if (attributes_length_CHK) {
			pt.field(32, "Uint32", "attributes_length", Integer.toString(attributes_length_));
		} else {
			pt.field(0, "Uint32", "attributes_length", "<NOT SET>");
			return;
		}
		// attributes_CHK is false after a read only when everything before it decoded but its
		// count or list failed.
		if (attributes_CHK) {
			pt.userfield("AsadList", "attributes", attributes_);
		} else {
			pt.field(0, "AsadList", "attributes", "<NOT SET>");
			return;
		}
	}
}
