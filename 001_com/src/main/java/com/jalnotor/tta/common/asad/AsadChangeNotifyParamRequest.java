/*
 * Holds the param of a change notify request and moves it between its fields and a TvPacket. read
 * fills the fields in wire order, howBig sums their sizes, and writeFields writes them back in
 * that same order. Each setter marks its field as set through its _CHK flag and clears
 * is_packed_flag. The _CHK flags decide what the two print methods show. Each list has its own
 * count field: read uses the count to decide how many entries to read, while writeFields writes
 * the count and the list as they stand.
 */
package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of a change notify request (command 10): what to watch and how.
 */
public class AsadChangeNotifyParamRequest extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		notifylevel_,
		infolevel_,
		scope_,
		interest_,
		suggested_refresh_ttl_,
		search_values_length_,
		attributes_length_;
	private AsadName name_ = new AsadName();
	private AsadString search_spec_ = new AsadString();
	/**
	 * These lists are built from an element class name, but read replaces them with lists built
	 * from an AsadValue or AsadString prototype.
	 */
	private AsadList search_values_ = new AsadList("com.jalnotor.tta.common.asad.AsadValue");
	private AsadList attributes_ = new AsadList("com.jalnotor.tta.common.asad.AsadString");
	/**
	 * The int fields start unset (false), while name, search_spec and both lists start set (true)
	 * because they already hold default objects, so those four print even before any setter is
	 * called.
	 */
	private boolean
		notifylevel_CHK,
		infolevel_CHK,
		scope_CHK,
		interest_CHK,
		suggested_refresh_ttl_CHK,
		name_CHK = true,
		search_spec_CHK = true,
		search_values_length_CHK,
		search_values_CHK = true,
		attributes_length_CHK,
		attributes_CHK = true;

	// Field notifylevel
	public final int notifylevel() { return notifylevel_; }
	/**
	 * Each setter here works the same way: it stores the value, marks the field set and clears
	 * is_packed_flag.
	 */
	public final void notifylevel(int value) {
		notifylevel_CHK = true;
		notifylevel_ = value;
		is_packed_flag = false;
	}

	// Field infolevel
	public final int infolevel() { return infolevel_; }
	public final void infolevel(int value) {
		infolevel_CHK = true;
		infolevel_ = value;
		is_packed_flag = false;
	}

	// Field scope
	public final int scope() { return scope_; }
	public final void scope(int value) {
		scope_CHK = true;
		scope_ = value;
		is_packed_flag = false;
	}

	// Field interest
	public final int interest() { return interest_; }
	public final void interest(int value) {
		interest_CHK = true;
		interest_ = value;
		is_packed_flag = false;
	}

	// Field suggested_refresh_ttl
	public final int suggested_refresh_ttl() { return suggested_refresh_ttl_; }
	public final void suggested_refresh_ttl(int value) {
		suggested_refresh_ttl_CHK = true;
		suggested_refresh_ttl_ = value;
		is_packed_flag = false;
	}

	// Field name
	public final AsadName name() { return name_; }
	/**
	 * Stores the given reference itself, so later changes made through the caller's object show up
	 * here too.
	 */
	public final void name(AsadName value) {
		name_CHK = true;
		name_ = value;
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
	 * read takes this as the number of entries in search_values, but writeFields writes it as
	 * given without looking at the list, so set it to match the list.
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
	/**
	 * Like search_values_length, this count is written as given and should match the number of
	 * entries in attributes.
	 */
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
	public AsadChangeNotifyParamRequest() { }

	// Read constructor
	public AsadChangeNotifyParamRequest(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		notifylevel_CHK = false;
		infolevel_CHK = false;
		scope_CHK = false;
		interest_CHK = false;
		suggested_refresh_ttl_CHK = false;
		name_CHK = false;
		search_spec_CHK = false;
		search_values_length_CHK = false;
		search_values_CHK = false;
		attributes_length_CHK = false;
		attributes_CHK = false;
		// 20 bytes cover the five fixed 32-bit fields (5 × 4 = 20); the variable-length parts
		// after them are checked by their own readers.
		if (p.togo() < 20) return false;
		notifylevel_ = p.byteGetintel32();
		notifylevel_CHK = true;
		infolevel_ = p.byteGetintel32();
		infolevel_CHK = true;
		scope_ = p.byteGetintel32();
		scope_CHK = true;
		interest_ = p.byteGetintel32();
		interest_CHK = true;
		suggested_refresh_ttl_ = p.byteGetintel32();
		suggested_refresh_ttl_CHK = true;
		// AsadName reads itself from p, starting where the five ints ended. Its flag is set before
		// the validity check, so a name that fails to read still counts as set for printing.
		name_ = new AsadName(p);
		name_CHK = true;
		if (!name_.isValid()) return false;
		search_spec_ = new AsadString(p);
		search_spec_CHK = true;
		if (!search_spec_.isValid()) return false;
		// Each count needs 4 more bytes before it can be read.
		if (p.togo() < 4) return false;
		search_values_length_ = p.byteGetintel32();
		search_values_length_CHK = true;
		// The list reads exactly search_values_length_ entries.
		search_values_ = new AsadList(new AsadValue(), p, search_values_length_);
		search_values_CHK = true;
		if (!search_values_.isValid()) return false;
		if (p.togo() < 4) return false;
		attributes_length_ = p.byteGetintel32();
		attributes_length_CHK = true;
		// The list reads exactly attributes_length_ entries.
		attributes_ = new AsadList(new AsadString(), p, attributes_length_);
		attributes_CHK = true;
		if (!attributes_.isValid()) return false;
		// validflag is set only after every field has read in full; any earlier return leaves the
		// object invalid.
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		// Example: with a name of N bytes, a search_spec of S and lists of V and A bytes, the size
		// is 28 + N + S + V + A, which is five ints (20) plus two counts (8).
		int len = 0;
		len += 4;
		len += 4;
		len += 4;
		len += 4;
		len += 4;
		len += name().howBig();
		len += search_spec().howBig();
		len += 4;
		len += search_values().howBig();
		len += 4;
		len += attributes().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		// The order must match read exactly: five ints, name, search_spec, then each count
		// followed by its list.
		p.byteSetintel32(notifylevel());
		p.byteSetintel32(infolevel());
		p.byteSetintel32(scope());
		p.byteSetintel32(interest());
		p.byteSetintel32(suggested_refresh_ttl());
		name().write(p);
		search_spec().write(p);
		p.byteSetintel32(search_values_length());
		search_values().write(p);
		p.byteSetintel32(attributes_length());
		attributes().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadChangeNotifyParamRequest"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		// A field prints only when it is both set and selected by containsField for the given
		// names.
		if (notifylevel_CHK && containsField(names, "notifylevel", false))
			pt.field(32, "Uint32", "notifylevel", Integer.toString(notifylevel_));
		if (infolevel_CHK && containsField(names, "infolevel", false))
			pt.field(32, "Uint32", "infolevel", Integer.toString(infolevel_));
		if (scope_CHK && containsField(names, "scope", false))
			pt.field(32, "Uint32", "scope", Integer.toString(scope_));
		if (interest_CHK && containsField(names, "interest", false))
			pt.field(32, "Uint32", "interest", Integer.toString(interest_));
		if (suggested_refresh_ttl_CHK && containsField(names, "suggested_refresh_ttl", false))
			pt.field(32, "Uint32", "suggested_refresh_ttl", Integer.toString(suggested_refresh_ttl_));
		if (name_CHK && containsField(names, "name", false))
			pt.userfield("AsadName", "name", name_);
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
		// Unlike printTo, this stops at the first unset field after printing it as <NOT SET> with
		// width 0, so any later fields are not shown even if they are set.
		if (notifylevel_CHK) {
			pt.field(32, "Uint32", "notifylevel", Integer.toString(notifylevel_));
		} else {
			pt.field(0, "Uint32", "notifylevel", "<NOT SET>");
			return;
		}
		if (infolevel_CHK) {
			pt.field(32, "Uint32", "infolevel", Integer.toString(infolevel_));
		} else {
			pt.field(0, "Uint32", "infolevel", "<NOT SET>");
			return;
		}
		if (scope_CHK) {
			pt.field(32, "Uint32", "scope", Integer.toString(scope_));
		} else {
			pt.field(0, "Uint32", "scope", "<NOT SET>");
			return;
		}
		if (interest_CHK) {
			pt.field(32, "Uint32", "interest", Integer.toString(interest_));
		} else {
			pt.field(0, "Uint32", "interest", "<NOT SET>");
			return;
		}
		if (suggested_refresh_ttl_CHK) {
			pt.field(32, "Uint32", "suggested_refresh_ttl", Integer.toString(suggested_refresh_ttl_));
		} else {
			pt.field(0, "Uint32", "suggested_refresh_ttl", "<NOT SET>");
			return;
		}
		if (name_CHK) {
			pt.userfield("AsadName", "name", name_);
		} else {
			pt.field(0, "AsadName", "name", "<NOT SET>");
			return;
		}
		if (search_spec_CHK) {
			pt.userfield("AsadString", "search_spec", search_spec_);
		} else {
			pt.field(0, "AsadString", "search_spec", "<NOT SET>");
			return;
		}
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
		// attributes is the last field, so the output ends after this branch whichever way it
		// goes.
		if (attributes_CHK) {
			pt.userfield("AsadList", "attributes", attributes_);
		} else {
			pt.field(0, "AsadList", "attributes", "<NOT SET>");
			return;
		}
	}
}
