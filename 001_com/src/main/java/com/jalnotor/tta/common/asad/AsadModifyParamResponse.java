/*
 * Gives the modify response param one integer field, num_succeeded, by passing that name to
 * AsadIntParam and mapping its accessors onto value().
 */
package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.TvPacket;

/**
 * Param of a modify response (command 9).
 */
public class AsadModifyParamResponse extends AsadIntParam {
	public AsadModifyParamResponse() { super("num_succeeded"); }

	public AsadModifyParamResponse(TvPacket p) { super("num_succeeded", p); }

	// Field num_succeeded
	public final int num_succeeded() { return value(); }
	public final void num_succeeded(int value) { value(value); }
}
