package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of an AuxServer change notify event (command 13): the change and the object.
 */
public class AsadAuxServerChangeNotifyParamEvent extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		infolevel_,
		event_;
	private long
		change_id_;
	private AsadObject object_ = new AsadObject();
	private boolean
		infolevel_CHK,
		change_id_CHK,
		event_CHK,
		object_CHK = true;

	// Field infolevel
	public final int infolevel() { return infolevel_; }
	public final void infolevel(int value) {
		infolevel_CHK = true;
		infolevel_ = value;
		is_packed_flag = false;
	}

	// Field change_id
	public final long change_id() { return change_id_; }
	public final void change_id(long value) {
		change_id_CHK = true;
		change_id_ = value;
		is_packed_flag = false;
	}

	// Field event
	public final int event() { return event_; }
	public final void event(int value) {
		event_CHK = true;
		event_ = value;
		is_packed_flag = false;
	}

	// Field object
	public final AsadObject object() { return object_; }
	public final void object(AsadObject value) {
		object_CHK = true;
		object_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	public AsadAuxServerChangeNotifyParamEvent() { }

	// Read constructor
	public AsadAuxServerChangeNotifyParamEvent(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		infolevel_CHK = false;
		change_id_CHK = false;
		event_CHK = false;
		object_CHK = false;
		if (p.togo() < 16) return false;
		infolevel_ = p.byteGetintel32();
		infolevel_CHK = true;
		change_id_ = p.byteGetintel64();
		change_id_CHK = true;
		event_ = p.byteGetintel32();
		event_CHK = true;
		object_ = new AsadObject(p);
		object_CHK = true;
		if (!object_.isValid()) return false;
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		int len = 0;
		len += 4;
		len += 8;
		len += 4;
		len += object().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		p.byteSetintel32(infolevel());
		p.byteSetintel64(change_id());
		p.byteSetintel32(event());
		object().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadAuxServerChangeNotifyParamEvent"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		if (infolevel_CHK && containsField(names, "infolevel", false))
			pt.field(32, "Uint32", "infolevel", Integer.toString(infolevel_));
		if (change_id_CHK && containsField(names, "change_id", false))
			pt.field(64, "Uint64", "change_id", Long.toString(change_id_));
		if (event_CHK && containsField(names, "event", false))
			pt.field(32, "Uint32", "event", Integer.toString(event_));
		if (object_CHK && containsField(names, "object", false))
			pt.userfield("AsadObject", "object", object_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		if (infolevel_CHK) {
			pt.field(32, "Uint32", "infolevel", Integer.toString(infolevel_));
		} else {
			pt.field(0, "Uint32", "infolevel", "<NOT SET>");
			return;
		}
		if (change_id_CHK) {
			pt.field(64, "Uint64", "change_id", Long.toString(change_id_));
		} else {
			pt.field(0, "Uint64", "change_id", "<NOT SET>");
			return;
		}
		if (event_CHK) {
			pt.field(32, "Uint32", "event", Integer.toString(event_));
		} else {
			pt.field(0, "Uint32", "event", "<NOT SET>");
			return;
		}
		if (object_CHK) {
			pt.userfield("AsadObject", "object", object_);
		} else {
			pt.field(0, "AsadObject", "object", "<NOT SET>");
			return;
		}
	}
}
