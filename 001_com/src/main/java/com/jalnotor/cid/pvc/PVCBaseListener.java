/*
 * Abstract listener that also acts as a packet factory by forwarding getWriteablePacket and
 * getPacketDescription to the factory it was given. Subclasses supply the PVCListener callbacks
 * and use these methods to decode what they receive.
 */
package com.jalnotor.cid.pvc;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacket;

/**
 * Base listener that hands packet decoding to a packet factory.
 */
public abstract class PVCBaseListener implements PVCListener, PVCPacketFactory {
	private PVCPacketFactory factory;

	/**
	 * Leaves factory null, so the two forwarding methods work only after the other constructor has
	 * been used.
	 */
	protected PVCBaseListener() {
	}

	public PVCPacketFactory getFactory() {
		return factory;
	}

	protected PVCBaseListener(PVCPacketFactory factory) {
		this.factory = factory;
	}

	/**
	 * @see com.jalnotor.cid.pvc.PVCPacketFactory#getWriteablePacket(com.jalnotor.cid.genstruct.TvPacket)
	 */
	public WriteablePacket getWriteablePacket(TvPacket packet) {
		return factory.getWriteablePacket(packet);
	}

	/**
	 * @see com.jalnotor.cid.pvc.PVCPacketFactory#getPacketDescription(com.jalnotor.cid.genstruct.WriteablePacket)
	 */
	public String getPacketDescription(WriteablePacket packet) {
		return factory.getPacketDescription(packet);
	}
}
