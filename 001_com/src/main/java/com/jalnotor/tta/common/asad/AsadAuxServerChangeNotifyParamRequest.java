package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.TvPacket;

/**
 * Param of an AuxServer change notify request (command 12); it carries no fields.
 */
public class AsadAuxServerChangeNotifyParamRequest extends AsadEmptyParam {
	public AsadAuxServerChangeNotifyParamRequest() { }

	public AsadAuxServerChangeNotifyParamRequest(TvPacket p) { super(p); }
}
