/*
 * Holds a value as two 32-bit integers, syntaxatom and locale, followed by an AsadBinary, and
 * converts between that form and the packet's raw bytes. read parses the fields in that order from
 * a source packet. Setters mark a field as set and drop the packed state, and where() rebuilds the
 * raw bytes from the fields on demand, sized by howBig(). The print methods show only fields whose
 * _CHK flag is set.
 */
package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Generated Java class for packet type AsadValue
 */
public class AsadValue extends TvPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		syntaxatom_,
		locale_;
	/**
	 * value_ starts as an empty AsadBinary with its flag already true, so a fresh object can be
	 * sized and written without calling the value setter.
	 */
	private AsadBinary 
		value_ = new AsadBinary();
	private boolean
		syntaxatom_CHK,
		locale_CHK,
		value_CHK = true,
		validflag,
		is_packed_flag,
		is_packing_flag;
	private void isValid(boolean value) { validflag = value; }
	public final boolean isValid() { return validflag; }

	// Field syntaxatom
	public final int syntaxatom() { return syntaxatom_; }
	public final void syntaxatom(int value) {
		syntaxatom_CHK = true;
		syntaxatom_ = value;
		is_packed_flag = false;
	}

	// Field locale
	public final int locale() { return locale_; }
	public final void locale(int value) {
		locale_CHK = true;
		locale_ = value;
		is_packed_flag = false;
	}

	// Field value
	public final AsadBinary value() { return value_; }
	public final void value(AsadBinary value) {
		value_CHK = true;
		value_ = value;
		is_packed_flag = false;
		howbig = -1;
	}

	// Default constructor
	public AsadValue() { }

	// Read constructor
	public AsadValue(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		isValid(false);
		is_packed_flag = false;
		howbig = -1;
		syntaxatom_CHK = false;
		locale_CHK = false;
		value_CHK = false;
		// Only the 8 bytes of the two integers are checked up front; the AsadBinary is parsed next
		// and its own isValid() is checked afterwards.
		if (p.togo() < 8) return false;
		syntaxatom_ = p.byteGetintel32();
		syntaxatom_CHK = true;
		locale_ = p.byteGetintel32();
		locale_CHK = true;
		value_ = new AsadBinary(p);
		value_CHK = true;
		// A bad value leaves validflag false, although the two integers stay stored and flagged as
		// set.
		if (!value_.isValid()) return false;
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
		// returns the buffer as it stands instead of packing again.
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
		// The cached size is used only while packed; otherwise it is measured again, so a value
		// changed through its getter is counted. For example, an AsadBinary reporting 6 bytes
		// gives 4 + 4 + 6 = 14.
		if (howbig >= 0 && is_packed_flag) return howbig;
		int len = 0, tmp = 0;
		len += 4 + 4;
		len += value().howBig();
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
		p.byteSetintel32(syntaxatom());
		p.byteSetintel32(locale());
		value().write(p);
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
	public final String getName() { return "AsadValue"; }

	// String representation of the data
	public final void printTo(PacketWriter pt) { printTo(pt, null); }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		if (syntaxatom_CHK && containsField(names, "syntaxatom", false))
			pt.field(32, "Uint32", "syntaxatom", AsadValues.stringOfAtomsSyntax(syntaxatom_));
		if (locale_CHK && containsField(names, "locale", false))
			pt.field(32, "Uint32", "locale", Integer.toString(locale_));
		if (value_CHK && containsField(names, "value", false))
			pt.userfield("AsadBinary", "value", value_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		int fieldsize = 0, flags = 0;
		// Printing stops at the first unset field, so later fields are not shown even when they
		// are set.
		if (syntaxatom_CHK) {
			pt.field(32, "Uint32", "syntaxatom", AsadValues.stringOfAtomsSyntax(syntaxatom_));
		} else {
			pt.field(0, "Uint32", "syntaxatom", "<NOT SET>");
			return;
		}
		if (locale_CHK) {
			pt.field(32, "Uint32", "locale", Integer.toString(locale_));
		} else {
			pt.field(0, "Uint32", "locale", "<NOT SET>");
			return;
		}
		if (value_CHK) {
			pt.userfield("AsadBinary", "value", value_);
		} else {
			pt.field(0, "AsadBinary", "value", "<NOT SET>");
			return;
		}
	}
}
