/*
 * Wire layout is infolevel (32 bits), change_id (64), event (32), old_object_set (32), the old
 * object only when that word is not 0, new_object_set (32), then the new object in the same way.
 * read, howBig and writeFields walk the same order under the same conditions, so a change to the
 * layout must be made in all three. Each setter marks its field as set and clears is_packed_flag,
 * and the _CHK flags then decide what printTo and printToStructurally show.
 */
package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

/**
 * Param of a change notify event (command 11). Each object follows only when its _set flag is
 * not 0.
 */
public class AsadChangeNotifyParamEvent extends AsadPacket implements WriteablePacketWithFields, TvGenstructRead, TvGenstructWrite {
	// Instance variables
	private int
		infolevel_,
		event_,
		old_object_set_,
		new_object_set_;
	private long
		change_id_;
	/**
	 * The objects start as empty AsadObjects, and their _CHK flags below start true, so a new
	 * instance reports them as set while the number fields do not.
	 */
	private AsadObject old_object_ = new AsadObject();
	private AsadObject new_object_ = new AsadObject();
	private boolean
		infolevel_CHK,
		change_id_CHK,
		event_CHK,
		old_object_set_CHK,
		old_object_CHK = true,
		new_object_set_CHK,
		new_object_CHK = true;

	// Field infolevel
	public final int infolevel() { return infolevel_; }
	/**
	 * Marks the field as set for the print methods and clears is_packed_flag, since the data has
	 * changed.
	 */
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

	// Field old_object_set
	public final int old_object_set() { return old_object_set_; }
	/**
	 * This word alone decides whether old_object is counted by howBig and written: 0 leaves it out
	 * even when old_object holds data.
	 */
	public final void old_object_set(int value) {
		old_object_set_CHK = true;
		old_object_set_ = value;
		is_packed_flag = false;
	}

	// Field old_object
	public final AsadObject old_object() { return old_object_; }
	/**
	 * Does not touch old_object_set; while that is still 0 the object is neither sized nor
	 * written.
	 */
	public final void old_object(AsadObject value) {
		old_object_CHK = true;
		old_object_ = value;
		is_packed_flag = false;
	}

	// Field new_object_set
	public final int new_object_set() { return new_object_set_; }
	public final void new_object_set(int value) {
		new_object_set_CHK = true;
		new_object_set_ = value;
		is_packed_flag = false;
	}

	// Field new_object
	public final AsadObject new_object() { return new_object_; }
	public final void new_object(AsadObject value) {
		new_object_CHK = true;
		new_object_ = value;
		is_packed_flag = false;
	}

	// Default constructor
	public AsadChangeNotifyParamEvent() { }

	// Read constructor
	public AsadChangeNotifyParamEvent(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		// Every set flag is cleared first, so a short or failed read reports nothing as set.
		isValid(false);
		is_packed_flag = false;
		infolevel_CHK = false;
		change_id_CHK = false;
		event_CHK = false;
		old_object_set_CHK = false;
		old_object_CHK = false;
		new_object_set_CHK = false;
		new_object_CHK = false;
		// 20 bytes covers the four fixed words before the first optional object (4 + 8 + 4 + 4).
		// new_object_set needs its own check because the old object's length varies.
		if (p.togo() < 20) return false;
		infolevel_ = p.byteGetintel32();
		infolevel_CHK = true;
		change_id_ = p.byteGetintel64();
		change_id_CHK = true;
		event_ = p.byteGetintel32();
		event_CHK = true;
		old_object_set_ = p.byteGetintel32();
		old_object_set_CHK = true;
		// When the flag is 0, old_object_ keeps its earlier value and old_object_CHK stays false,
		// so printing leaves it out.
		if (old_object_set_ != 0) {
			old_object_ = new AsadObject(p);
			old_object_CHK = true;
			if (!old_object_.isValid()) return false;
		}
		if (p.togo() < 4) return false;
		new_object_set_ = p.byteGetintel32();
		new_object_set_CHK = true;
		if (new_object_set_ != 0) {
			new_object_ = new AsadObject(p);
			new_object_CHK = true;
			if (!new_object_.isValid()) return false;
		}
		// Reached only when every present part has been read; any earlier return leaves the packet
		// invalid.
		validflag = true;
		return isValid();
	}

	// Data size method: worked out each time, so changes inside the fields are seen
	public final synchronized int howBig() {
		// Sizes follow writeFields. With both flags 0 the result is 4 + 8 + 4 + 4 + 4 = 24 bytes;
		// with the old flag set and a 10-byte old object it is 34.
		int len = 0;
		len += 4;
		len += 8;
		len += 4;
		len += 4;
		if (old_object_set_ != 0) len += old_object().howBig();
		len += 4;
		if (new_object_set_ != 0) len += new_object().howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		p.byteSetintel32(infolevel());
		p.byteSetintel64(change_id());
		p.byteSetintel32(event());
		// The flags are written as stored, so a reader decides from the same values whether an
		// object follows.
		p.byteSetintel32(old_object_set());
		if (old_object_set_ != 0) old_object().write(p);
		p.byteSetintel32(new_object_set());
		if (new_object_set_ != 0) new_object().write(p);
	}

	// Name this object type
	public final String getName() { return "AsadChangeNotifyParamEvent"; }

	// String representation of the data
	public final void printTo(PacketWriter pt, String[] names) {
		// A field is printed only when it is set and containsField accepts its name from names;
		// unset fields are left out without a marker.
		if (infolevel_CHK && containsField(names, "infolevel", false))
			pt.field(32, "Uint32", "infolevel", Integer.toString(infolevel_));
		if (change_id_CHK && containsField(names, "change_id", false))
			pt.field(64, "Uint64", "change_id", Long.toString(change_id_));
		if (event_CHK && containsField(names, "event", false))
			pt.field(32, "Uint32", "event", Integer.toString(event_));
		if (old_object_set_CHK && containsField(names, "old_object_set", false))
			pt.field(32, "Uint32", "old_object_set", Integer.toString(old_object_set_));
		if (old_object_CHK && containsField(names, "old_object", false))
			pt.userfield("AsadObject", "old_object", old_object_);
		if (new_object_set_CHK && containsField(names, "new_object_set", false))
			pt.field(32, "Uint32", "new_object_set", Integer.toString(new_object_set_));
		if (new_object_CHK && containsField(names, "new_object", false))
			pt.userfield("AsadObject", "new_object", new_object_);
	}

	// String representation of the structure of the data
	public void printToStructurally(PacketWriter pt) {
		// Stops at the first unset field after printing "<NOT SET>" for it. After a read with
		// old_object_set 0, old_object_CHK is false, so the output ends at old_object, and
		// new_object_set and new_object are not shown even though they were read.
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
		if (old_object_set_CHK) {
			pt.field(32, "Uint32", "old_object_set", Integer.toString(old_object_set_));
		} else {
			pt.field(0, "Uint32", "old_object_set", "<NOT SET>");
			return;
		}
		if (old_object_CHK) {
			pt.userfield("AsadObject", "old_object", old_object_);
		} else {
			pt.field(0, "AsadObject", "old_object", "<NOT SET>");
			return;
		}
		if (new_object_set_CHK) {
			pt.field(32, "Uint32", "new_object_set", Integer.toString(new_object_set_));
		} else {
			pt.field(0, "Uint32", "new_object_set", "<NOT SET>");
			return;
		}
		if (new_object_CHK) {
			pt.userfield("AsadObject", "new_object", new_object_);
		} else {
			pt.field(0, "AsadObject", "new_object", "<NOT SET>");
			return;
		}
	}
}
