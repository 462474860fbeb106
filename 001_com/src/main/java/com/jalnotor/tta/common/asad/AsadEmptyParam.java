package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructRead;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;

/**
 * A param that carries no fields: it reads and writes no bytes.
 */
abstract class AsadEmptyParam extends AsadPacket implements TvGenstructRead, TvGenstructWrite {
	// Default constructor
	AsadEmptyParam() { }

	// Read constructor
	AsadEmptyParam(TvPacket p) { isValid(read(p)); }

	// Read method
	public final boolean read(TvPacket p) {
		isValid(false);
		is_packed_flag = false;
		validflag = true;
		return isValid();
	}

	// Data size method
	public final synchronized int howBig() { return 0; }

	void writeFields(TvPacket p) { }

	// Name this object type
	public final String getName() { return getClass().getSimpleName(); }

	public final void printTo(PacketWriter pt, String[] names) { }

	public void printToStructurally(PacketWriter pt) { }
}
