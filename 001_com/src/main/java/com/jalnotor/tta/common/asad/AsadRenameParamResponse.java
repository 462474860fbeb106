package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.TvPacket;

/**
 * Param of a rename response (command 8): the new name.
 */
public class AsadRenameParamResponse extends AsadNameParam {
	public AsadRenameParamResponse() { }

	public AsadRenameParamResponse(TvPacket p) { super(p); }
}
