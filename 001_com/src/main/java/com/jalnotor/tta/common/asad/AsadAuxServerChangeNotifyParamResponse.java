package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.TvPacket;

/**
 * Param of an AuxServer change notify response (command 12); it carries no fields.
 */
public class AsadAuxServerChangeNotifyParamResponse extends AsadEmptyParam {
	public AsadAuxServerChangeNotifyParamResponse() { }

	public AsadAuxServerChangeNotifyParamResponse(TvPacket p) { super(p); }
}
