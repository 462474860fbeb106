package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.TvPacket;

/**
 * Param of a resource login response (command 14); the result is in the error code.
 */
public class AsadResourceLoginResponse extends AsadEmptyParam {
	public AsadResourceLoginResponse() { }

	public AsadResourceLoginResponse(TvPacket p) { super(p); }
}
