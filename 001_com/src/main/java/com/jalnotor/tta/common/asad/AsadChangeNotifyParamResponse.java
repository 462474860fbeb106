package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of a change notify response (command 10): the TTL and the current search results.
 */
public class AsadChangeNotifyParamResponse extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		notifylevel_,
		ttl_;
	private AsadSearchParamResponse search_results_ = new AsadSearchParamResponse();
	private boolean
		notifylevel_CHK,
		ttl_CHK,
		search_results_CHK = true;

	// Field notifylevel
	public final int notifylevel() { return notifylevel_; }
	public final void notifylevel(int value) {
		notifylevel_CHK = true;
		notifylevel_ = value;
		is_packed_flag = false;
	}

	// Field ttl
	public final int ttl() { return ttl_; }
	public final void ttl(int value) {
		ttl_CHK = true;
		ttl_ = value;
		is_packed_flag = false;
	}

	// Field search_results
	public final AsadSearchParamResponse search_results() { return search_results_; }
	public final void search_results(AsadSearchParamResponse value) {
		search_results_CHK = true;
		search_results_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	public AsadChangeNotifyParamResponse() { }

	// Read constructor
	public AsadChangeNotifyParamResponse(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		notifylevel_CHK = false;
		ttl_CHK = false;
		search_results_CHK = false;
		if (p.togo() < 8) return false;
		notifylevel_ = p.byteGetintel32();
		notifylevel_CHK = true;
		ttl_ = p.byteGetintel32();
		ttl_CHK = true;
		search_results_ = new AsadSearchParamResponse(p);
		search_results_CHK = true;
		if (!search_results_.isValid()) return false;
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		int len = 0;
		len += 4;
		len += 4;
		len += search_results().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		p.byteSetintel32(notifylevel());
		p.byteSetintel32(ttl());
		search_results().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadChangeNotifyParamResponse"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		if (notifylevel_CHK && containsField(names, "notifylevel", false))
			pt.field(32, "Uint32", "notifylevel", Integer.toString(notifylevel_));
		if (ttl_CHK && containsField(names, "ttl", false))
			pt.field(32, "Uint32", "ttl", Integer.toString(ttl_));
		if (search_results_CHK && containsField(names, "search_results", false))
			pt.userfield("AsadSearchParamResponse", "search_results", search_results_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		if (notifylevel_CHK) {
			pt.field(32, "Uint32", "notifylevel", Integer.toString(notifylevel_));
		} else {
			pt.field(0, "Uint32", "notifylevel", "<NOT SET>");
			return;
		}
		if (ttl_CHK) {
			pt.field(32, "Uint32", "ttl", Integer.toString(ttl_));
		} else {
			pt.field(0, "Uint32", "ttl", "<NOT SET>");
			return;
		}
		if (search_results_CHK) {
			pt.userfield("AsadSearchParamResponse", "search_results", search_results_);
		} else {
			pt.field(0, "AsadSearchParamResponse", "search_results", "<NOT SET>");
			return;
		}
	}
}
