package com.jalnotor.cid.pvc;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacket;

/**
 * Turns raw packets into writeable packets and describes them.
 */
public interface PVCPacketFactory {
	/**
	 * Decodes a raw packet into a form that can be named, validated and printed field by field.
	 */
	public WriteablePacket getWriteablePacket(TvPacket p);

	public String getPacketDescription(WriteablePacket p);
}
