package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Counted list of AsadFeature entries.
 */
public class AsadFeatureList extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		items_length_;
	private AsadList items_ = new AsadList("com.jalnotor.tta.common.asad.AsadFeature");
	private boolean
		items_length_CHK,
		items_CHK = true;

	// Field items_length
	public final int items_length() { return items_length_; }
	public final void items_length(int value) {
		items_length_CHK = true;
		items_length_ = value;
		is_packed_flag = false;
	}

	// Field items
	public final AsadList items() { return items_; }
	public final void items(AsadList value) {
		items_CHK = true;
		items_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	public AsadFeatureList() { }

	// Read constructor
	public AsadFeatureList(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		items_length_CHK = false;
		items_CHK = false;
		if (p.togo() < 4) return false;
		items_length_ = p.byteGetintel32();
		items_length_CHK = true;
		// The list reads exactly items_length_ entries.
		items_ = new AsadList(new AsadFeature(), p, items_length_);
		items_CHK = true;
		if (!items_.isValid()) return false;
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		int len = 0;
		len += 4;
		len += items().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		p.byteSetintel32(items_length());
		items().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadFeatureList"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		if (items_length_CHK && containsField(names, "items_length", false))
			pt.field(32, "Uint32", "items_length", Integer.toString(items_length_));
		if (items_CHK && containsField(names, "items", false))
			pt.userfield("AsadList", "items", items_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		if (items_length_CHK) {
			pt.field(32, "Uint32", "items_length", Integer.toString(items_length_));
		} else {
			pt.field(0, "Uint32", "items_length", "<NOT SET>");
			return;
		}
		if (items_CHK) {
			pt.userfield("AsadList", "items", items_);
		} else {
			pt.field(0, "AsadList", "items", "<NOT SET>");
			return;
		}
	}
}
