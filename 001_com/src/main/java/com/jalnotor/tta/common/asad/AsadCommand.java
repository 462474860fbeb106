package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Command word of a message, 32 bits: the command code in the low 8 bits, then one bit per option
 * flag from bit 8 up (lookup: follow alias, literal only, object urls; create: rebind, short
 * response; search and change notify: search up, paged results, cancel, return object, deref).
 */
public class AsadCommand extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int command_;
	private byte
		lookup_follow_alias_,
		lookup_literal_only_,
		lookup_object_urls_,
		rebind_,
		short_response_expected_,
		search_up_,
		paged_results_,
		cancel_,
		retobj_,
		deref_;

	// Field command
	public final int command() { return command_; }
	public final void command(int value) {
		command_ = value;
		is_packed_flag = false;
	}

	// Field lookup_follow_alias
	public final byte lookup_follow_alias() { return lookup_follow_alias_; }
	public final void lookup_follow_alias(byte value) {
		lookup_follow_alias_ = value;
		is_packed_flag = false;
	}

	// Field lookup_literal_only
	public final byte lookup_literal_only() { return lookup_literal_only_; }
	public final void lookup_literal_only(byte value) {
		lookup_literal_only_ = value;
		is_packed_flag = false;
	}

	// Field lookup_object_urls
	public final byte lookup_object_urls() { return lookup_object_urls_; }
	public final void lookup_object_urls(byte value) {
		lookup_object_urls_ = value;
		is_packed_flag = false;
	}

	// Field rebind
	public final byte rebind() { return rebind_; }
	public final void rebind(byte value) {
		rebind_ = value;
		is_packed_flag = false;
	}

	// Field short_response_expected
	public final byte short_response_expected() { return short_response_expected_; }
	public final void short_response_expected(byte value) {
		short_response_expected_ = value;
		is_packed_flag = false;
	}

	// Field search_up
	public final byte search_up() { return search_up_; }
	public final void search_up(byte value) {
		search_up_ = value;
		is_packed_flag = false;
	}

	// Field paged_results
	public final byte paged_results() { return paged_results_; }
	public final void paged_results(byte value) {
		paged_results_ = value;
		is_packed_flag = false;
	}

	// Field cancel
	public final byte cancel() { return cancel_; }
	public final void cancel(byte value) {
		cancel_ = value;
		is_packed_flag = false;
	}

	// Field retobj
	public final byte retobj() { return retobj_; }
	public final void retobj(byte value) {
		retobj_ = value;
		is_packed_flag = false;
	}

	// Field deref
	public final byte deref() { return deref_; }
	public final void deref(byte value) {
		deref_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	public AsadCommand() { }

	// Read constructor
	public AsadCommand(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		isValid(false);
		is_packed_flag = false;
		if (p.togo() < 4) return false;
		int word = p.byteGetintel32();
		command_ = word & 0xff;
		lookup_follow_alias_ = (byte) ((word >> 8) & 1);
		lookup_literal_only_ = (byte) ((word >> 9) & 1);
		lookup_object_urls_ = (byte) ((word >> 10) & 1);
		rebind_ = (byte) ((word >> 11) & 1);
		short_response_expected_ = (byte) ((word >> 12) & 1);
		search_up_ = (byte) ((word >> 13) & 1);
		paged_results_ = (byte) ((word >> 14) & 1);
		cancel_ = (byte) ((word >> 15) & 1);
		retobj_ = (byte) ((word >> 16) & 1);
		deref_ = (byte) ((word >> 17) & 1);
		validflag = true;
		return isValid();
	}

	// The command word with each flag that is not 0 as its bit
	private int word() {
		int word = command_ & 0xff;
		if (lookup_follow_alias_ != 0) word |= 1 << 8;
		if (lookup_literal_only_ != 0) word |= 1 << 9;
		if (lookup_object_urls_ != 0) word |= 1 << 10;
		if (rebind_ != 0) word |= 1 << 11;
		if (short_response_expected_ != 0) word |= 1 << 12;
		if (search_up_ != 0) word |= 1 << 13;
		if (paged_results_ != 0) word |= 1 << 14;
		if (cancel_ != 0) word |= 1 << 15;
		if (retobj_ != 0) word |= 1 << 16;
		if (deref_ != 0) word |= 1 << 17;
		return word;
	}

	// Data size method
	public final int howBig() { return 4; }

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		p.byteSetintel32(word());
	}

	// Name this object type
	public final String getName() { return "AsadCommand"; }

	public final void printTo(PacketWriter pt, String[] names) {
		pt.field(8, "Uint8", "command", AsadValues.stringOfCommand(command_));
		pt.field(24, "Uint24", "flags", Integer.toHexString(word() >>> 8));
	}

	public void printToStructurally(PacketWriter pt) { printTo(pt, null); }
}
