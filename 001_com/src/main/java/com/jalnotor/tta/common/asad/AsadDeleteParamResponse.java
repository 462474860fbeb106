/*
 * Exposes AsadIntParam's single value under the name number_of_items_deleted, which both
 * constructors pass to the superclass.
 */
package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.TvPacket;

/**
 * Param of a delete response (command 7).
 */
public class AsadDeleteParamResponse extends AsadIntParam {
	public AsadDeleteParamResponse() { super("number_of_items_deleted"); }

	public AsadDeleteParamResponse(TvPacket p) { super("number_of_items_deleted", p); }

	// Field number_of_items_deleted
	public final int number_of_items_deleted() { return value(); }
	public final void number_of_items_deleted(int value) { value(value); }
}
