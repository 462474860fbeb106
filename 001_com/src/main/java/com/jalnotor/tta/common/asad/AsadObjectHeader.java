/*
 * Encodes and decodes a directory object header as five 32-bit integers followed by a name. read
 * fills the fields from a packet in that fixed order, howBig adds up their sizes, and writeFields
 * encodes them in the same order, so a change to one of the three must be made in all of them.
 * Each field has a set flag that read and the setters raise, and the two print methods show only
 * fields whose flag is raised. A setter clears is_packed_flag, so the next request for the bytes
 * encodes the header again.
 */
package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Header of a directory object: type atom, serial, refresh and TTL bounds, and its name.
 */
public class AsadObjectHeader extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		typeatom_,
		serial_,
		refresh_,
		minimum_ttl_,
		maximum_ttl_;
	/**
	 * Starts as an empty name, so a new header already has a name object to return and write; for
	 * that reason name_CHK starts true while the integer flags start false.
	 */
	private AsadName name_ = new AsadName();
	private boolean
		typeatom_CHK,
		serial_CHK,
		refresh_CHK,
		minimum_ttl_CHK,
		maximum_ttl_CHK,
		name_CHK = true;

	// Field typeatom
	public final int typeatom() { return typeatom_; }
	/**
	 * Every setter follows this pattern: it raises the flag so printing shows the field, stores
	 * the value, and clears is_packed_flag so the stored bytes are rebuilt on next use.
	 */
	public final void typeatom(int value) {
		typeatom_CHK = true;
		typeatom_ = value;
		is_packed_flag = false;
	}

	// Field serial
	public final int serial() { return serial_; }
	public final void serial(int value) {
		serial_CHK = true;
		serial_ = value;
		is_packed_flag = false;
	}

	// Field refresh
	public final int refresh() { return refresh_; }
	public final void refresh(int value) {
		refresh_CHK = true;
		refresh_ = value;
		is_packed_flag = false;
	}

	// Field minimum_ttl
	public final int minimum_ttl() { return minimum_ttl_; }
	public final void minimum_ttl(int value) {
		minimum_ttl_CHK = true;
		minimum_ttl_ = value;
		is_packed_flag = false;
	}

	// Field maximum_ttl
	public final int maximum_ttl() { return maximum_ttl_; }
	public final void maximum_ttl(int value) {
		maximum_ttl_CHK = true;
		maximum_ttl_ = value;
		is_packed_flag = false;
	}

	// Field name
	public final AsadName name() { return name_; }
	public final void name(AsadName value) {
		name_CHK = true;
		name_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	public AsadObjectHeader() { }

	// Read constructor
	public AsadObjectHeader(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		typeatom_CHK = false;
		serial_CHK = false;
		refresh_CHK = false;
		minimum_ttl_CHK = false;
		maximum_ttl_CHK = false;
		name_CHK = false;
		// The five integers take 4 bytes each, 20 in all, so with fewer left the read fails before
		// any of them is consumed; the name checks its own length when it is built.
		if (p.togo() < 20) return false;
		typeatom_ = p.byteGetintel32();
		typeatom_CHK = true;
		serial_ = p.byteGetintel32();
		serial_CHK = true;
		refresh_ = p.byteGetintel32();
		refresh_CHK = true;
		minimum_ttl_ = p.byteGetintel32();
		minimum_ttl_CHK = true;
		maximum_ttl_ = p.byteGetintel32();
		maximum_ttl_CHK = true;
		// The name is read from where the integers end, and its flag is raised even if it turns
		// out invalid, so printing still shows what was read.
		name_ = new AsadName(p);
		name_CHK = true;
		if (!name_.isValid()) return false;
		// Reached only when all six fields were read, so a true result means the whole header
		// decoded.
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
		len += 4;
		// For example, if the name takes 12 bytes the header is 20 + 12 = 32 bytes, which is the
		// size where() allocates before writing.
		len += name().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		// The order here must match read: the integers first, then the name, or a header written
		// here would not decode.
		p.byteSetintel32(typeatom());
		p.byteSetintel32(serial());
		p.byteSetintel32(refresh());
		p.byteSetintel32(minimum_ttl());
		p.byteSetintel32(maximum_ttl());
		name().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadObjectHeader"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		// With names null, containsField returns true, so every set field is printed; with an
		// array, only the set fields named in it are printed.
		if (typeatom_CHK && containsField(names, "typeatom", false))
			pt.field(32, "Uint32", "typeatom", Integer.toString(typeatom_));
		if (serial_CHK && containsField(names, "serial", false))
			pt.field(32, "Uint32", "serial", Integer.toString(serial_));
		if (refresh_CHK && containsField(names, "refresh", false))
			pt.field(32, "Uint32", "refresh", Integer.toString(refresh_));
		if (minimum_ttl_CHK && containsField(names, "minimum_ttl", false))
			pt.field(32, "Uint32", "minimum_ttl", Integer.toString(minimum_ttl_));
		if (maximum_ttl_CHK && containsField(names, "maximum_ttl", false))
			pt.field(32, "Uint32", "maximum_ttl", Integer.toString(maximum_ttl_));
		if (name_CHK && containsField(names, "name", false))
			pt.userfield("AsadName", "name", name_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		if (typeatom_CHK) {
			pt.field(32, "Uint32", "typeatom", Integer.toString(typeatom_));
		} else {
			pt.field(0, "Uint32", "typeatom", "<NOT SET>");
			// Stops at the first unset field: that field is shown as <NOT SET> and the fields
			// after it are not shown at all.
			return;
		}
		if (serial_CHK) {
			pt.field(32, "Uint32", "serial", Integer.toString(serial_));
		} else {
			pt.field(0, "Uint32", "serial", "<NOT SET>");
			return;
		}
		if (refresh_CHK) {
			pt.field(32, "Uint32", "refresh", Integer.toString(refresh_));
		} else {
			pt.field(0, "Uint32", "refresh", "<NOT SET>");
			return;
		}
		if (minimum_ttl_CHK) {
			pt.field(32, "Uint32", "minimum_ttl", Integer.toString(minimum_ttl_));
		} else {
			pt.field(0, "Uint32", "minimum_ttl", "<NOT SET>");
			return;
		}
		if (maximum_ttl_CHK) {
			pt.field(32, "Uint32", "maximum_ttl", Integer.toString(maximum_ttl_));
		} else {
			pt.field(0, "Uint32", "maximum_ttl", "<NOT SET>");
			return;
		}
		// name_CHK is false only after a read that failed before reaching the name, for example
		// one that had under 20 bytes left.
		if (name_CHK) {
			pt.userfield("AsadName", "name", name_);
		} else {
			pt.field(0, "AsadName", "name", "<NOT SET>");
			return;
		}
	}
}
