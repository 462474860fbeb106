/*
 * Encodes and decodes the older form of search parameters: two 32-bit integers, a root name, then
 * two lists of strings, each preceded by its 32-bit entry count. read takes the fields in that
 * order and stops at the first short or invalid one. howBig and writeFields follow the same order,
 * so where() allocates exactly what is then written. Each count is kept as its own field beside
 * its list, and setters raise a set flag and clear is_packed_flag so the bytes are rebuilt on next
 * use.
 */
package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of a search request (command 5) before protocol version 3: the search spec is a list of
 * strings.
 */
public class AsadSearchParamRequest extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		levels_,
		infolevel_,
		search_spec_length_,
		attributes_length_;
	/**
	 * Nested fields start as empty objects with their flags raised; the two lists are created
	 * naming AsadString as their entry type.
	 */
	private AsadName root_ = new AsadName();
	private AsadList search_spec_ = new AsadList("com.jalnotor.tta.common.asad.AsadString");
	private AsadList attributes_ = new AsadList("com.jalnotor.tta.common.asad.AsadString");
	private boolean
		levels_CHK,
		infolevel_CHK,
		root_CHK = true,
		search_spec_length_CHK,
		search_spec_CHK = true,
		attributes_length_CHK,
		attributes_CHK = true;

	// Field levels
	public final int levels() { return levels_; }
	/**
	 * The setters share this pattern: flag the field as set for printing, store it, and mark the
	 * packed bytes stale.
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

	// Field root
	public final AsadName root() { return root_; }
	public final void root(AsadName value) {
		root_CHK = true;
		root_ = value;
		is_packed_flag = false;
	}

	// Field search_spec_length
	public final int search_spec_length() { return search_spec_length_; }
	/**
	 * Storing a count does not change the list; writeFields writes this value as given, and a
	 * reader decodes that many entries, so it has to equal the number of entries in search_spec
	 * for them to come back intact.
	 */
	public final void search_spec_length(int value) {
		search_spec_length_CHK = true;
		search_spec_length_ = value;
		is_packed_flag = false;
	}

	// Field search_spec
	public final AsadList search_spec() { return search_spec_; }
	public final void search_spec(AsadList value) {
		search_spec_CHK = true;
		search_spec_ = value;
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
	public AsadSearchParamRequest() { }

	// Read constructor
	public AsadSearchParamRequest(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		levels_CHK = false;
		infolevel_CHK = false;
		root_CHK = false;
		search_spec_length_CHK = false;
		search_spec_CHK = false;
		attributes_length_CHK = false;
		attributes_CHK = false;
		// Covers levels and infolevel only; the root name checks its own length, and each count
		// gets its own 4-byte check further on.
		if (p.togo() < 8) return false;
		levels_ = p.byteGetintel32();
		levels_CHK = true;
		infolevel_ = p.byteGetintel32();
		infolevel_CHK = true;
		root_ = new AsadName(p);
		root_CHK = true;
		if (!root_.isValid()) return false;
		// The root has a variable length, so the space for the count can only be checked once the
		// root has been read.
		if (p.togo() < 4) return false;
		search_spec_length_ = p.byteGetintel32();
		search_spec_length_CHK = true;
		// The list reads exactly search_spec_length_ entries.
		search_spec_ = new AsadList(new AsadString(), p, search_spec_length_);
		search_spec_CHK = true;
		// A list that could not read all its entries fails the whole request, leaving
		// attributes_length_ and attributes_ unset.
		if (!search_spec_.isValid()) return false;
		if (p.togo() < 4) return false;
		attributes_length_ = p.byteGetintel32();
		attributes_length_CHK = true;
		// The list reads exactly attributes_length_ entries.
		attributes_ = new AsadList(new AsadString(), p, attributes_length_);
		attributes_CHK = true;
		if (!attributes_.isValid()) return false;
		// Reached only when every field, both lists included, decoded.
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		int len = 0;
		len += 4;
		len += 4;
		len += root().howBig();
		len += 4;
		len += search_spec().howBig();
		len += 4;
		// For example, with a 10-byte root, 30 bytes of search strings and 20 bytes of attribute
		// names, len = 4 + 4 + 10 + 4 + 30 + 4 + 20 = 76.
		len += attributes().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		p.byteSetintel32(levels());
		p.byteSetintel32(infolevel());
		root().write(p);
		// Each count is written directly before its list, as read expects to find it.
		p.byteSetintel32(search_spec_length());
		search_spec().write(p);
		p.byteSetintel32(attributes_length());
		attributes().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadSearchParamRequest"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		// A null names array prints every set field; otherwise only the set fields named in it are
		// printed.
		if (levels_CHK && containsField(names, "levels", false))
			pt.field(32, "Uint32", "levels", Integer.toString(levels_));
		if (infolevel_CHK && containsField(names, "infolevel", false))
			pt.field(32, "Uint32", "infolevel", Integer.toString(infolevel_));
		if (root_CHK && containsField(names, "root", false))
			pt.userfield("AsadName", "root", root_);
		if (search_spec_length_CHK && containsField(names, "search_spec_length", false))
			pt.field(32, "Uint32", "search_spec_length", Integer.toString(search_spec_length_));
		if (search_spec_CHK && containsField(names, "search_spec", false))
			pt.userfield("AsadList", "search_spec", search_spec_);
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
			// The first unset field ends the listing, so for a request whose read stopped early
			// the <NOT SET> entry marks the field where it stopped.
			return;
		}
		if (infolevel_CHK) {
			pt.field(32, "Uint32", "infolevel", Integer.toString(infolevel_));
		} else {
			pt.field(0, "Uint32", "infolevel", "<NOT SET>");
			return;
		}
		if (root_CHK) {
			pt.userfield("AsadName", "root", root_);
		} else {
			pt.field(0, "AsadName", "root", "<NOT SET>");
			return;
		}
		if (search_spec_length_CHK) {
			pt.field(32, "Uint32", "search_spec_length", Integer.toString(search_spec_length_));
		} else {
			pt.field(0, "Uint32", "search_spec_length", "<NOT SET>");
			return;
		}
		if (search_spec_CHK) {
			pt.userfield("AsadList", "search_spec", search_spec_);
		} else {
			pt.field(0, "AsadList", "search_spec", "<NOT SET>");
			return;
		}
		// After a read, this flag is false only if the search_spec list failed or the 4 bytes for
		// this count were missing.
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
