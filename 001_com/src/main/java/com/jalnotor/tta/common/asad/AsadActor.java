package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.TvPacket;

/**
 * Actor entry of a message: the id the server gave a logged-in identity (0 for none).
 */
public class AsadActor extends AsadIntParam {
	public AsadActor() { super("id"); }

	public AsadActor(TvPacket p) { super("id", p); }

	// Field id
	public final int id() { return value(); }
	public final void id(int value) { value(value); }
}
