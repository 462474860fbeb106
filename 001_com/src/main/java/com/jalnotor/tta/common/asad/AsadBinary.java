package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Counted byte string: a 32-bit length, then that many bytes. Numbers and booleans travel as their
 * decimal text (a boolean as 1 or 0), so AsadConvert reads them back with toInteger(), toLong() and
 * toBoolean().
 */
public class AsadBinary extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private byte[] value_ = new byte[0];

	// Default constructor: an empty value
	public AsadBinary() { }

	// Read constructor
	public AsadBinary(TvPacket p) { isValid(read(p)); }

	public AsadBinary(byte[] value) { value_ = value.clone(); }

	/** A null string gives the empty value, as the login sends an unset name. */
	public AsadBinary(String value) { if (value != null) value_ = value.getBytes(StandardCharsets.UTF_8); }

	public AsadBinary(long value) { this(Long.toString(value)); }

	public AsadBinary(boolean value) { this(value ? "1" : "0"); }

	// Read method
	public final boolean read(TvPacket p) {
		isValid(false);
		is_packed_flag = false;
		if (p.togo() < 4) return false;
		int len = p.byteGetintel32();
		// A negative length or one beyond the data left is malformed.
		if (len < 0 || p.togo() < len) return false;
		value_ = new byte[len];
		for (int i = 0; i < len; i++)
			value_[i] = p.byteGetnetwork8();
		validflag = true;
		return isValid();
	}

	/** Number of bytes in the value, without the length word. */
	public final int length() { return value_.length; }

	public final byte[] toByteArray() { return value_.clone(); }

	public final String toUTF8String() { return new String(value_, StandardCharsets.UTF_8); }

	public String toString() { return toUTF8String(); }

	public final Integer toInteger() { return Integer.valueOf(toUTF8String().trim()); }

	public final Long toLong() { return Long.valueOf(toUTF8String().trim()); }

	/** "true" in any case, or a number other than 0, is true. */
	public final Boolean toBoolean() {
		String s = toUTF8String().trim();
		if (s.equalsIgnoreCase("true")) return Boolean.TRUE;
		try {
			return Long.parseLong(s) != 0;
		} catch (NumberFormatException e) {
			return Boolean.FALSE;
		}
	}

	/** The atom class number held as decimal text. */
	public final int toAtomClass() { return Integer.parseInt(toUTF8String().trim()); }

	public boolean equals(Object o) {
		return (o instanceof AsadBinary) && Arrays.equals(value_, ((AsadBinary) o).value_);
	}

	public int hashCode() { return Arrays.hashCode(value_); }

	// Data size method: the length word and the bytes
	public final int howBig() { return 4 + value_.length; }

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		p.byteSetintel32(value_.length);
		for (int i = 0; i < value_.length; i++)
			p.byteSetnetwork8(value_[i]);
	}

	// Name this object type
	public String getName() { return "AsadBinary"; }

	public final void printTo(PacketWriter pt, String[] names) {
		pt.field(32, "Uint32", "length", Integer.toString(value_.length));
		pt.field(8 * value_.length, getName(), "value", toUTF8String());
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) { printTo(pt, null); }
}
