package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.TvPacket;

/**
 * Param of a delete request (command 7).
 */
public class AsadDeleteParamRequest extends AsadNameParam {
	public AsadDeleteParamRequest() { }

	public AsadDeleteParamRequest(TvPacket p) { super(p); }
}
