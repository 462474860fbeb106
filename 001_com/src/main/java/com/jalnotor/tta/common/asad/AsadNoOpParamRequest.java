package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.TvPacket;

/**
 * Param of a no-op request (command 2); it carries no fields.
 */
public class AsadNoOpParamRequest extends AsadEmptyParam {
	public AsadNoOpParamRequest() { }

	public AsadNoOpParamRequest(TvPacket p) { super(p); }
}
