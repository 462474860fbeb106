/*
 * Modify context: BaseCtx plus the modify level and the attribute list that ModifyAsadOp reads,
 * with a new enumerator over that list returned by each getAsadAttributes call.
 */
package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.common.asad.AsadList;

import java.util.Enumeration;

import javax.naming.directory.DirContext;

public class ModifyCtx extends BaseCtx implements IModifyCtx
{

	private int modifyLevel;
	private AsadList attributes;

	public ModifyCtx(DirContext userContext, boolean peerConnection,
                         String FQName, int modifyLevel, AsadList attribs)
        {
		super(userContext, peerConnection, FQName);
		this.modifyLevel = modifyLevel;
		attributes = attribs;
	}


	public int getNumSucceeded()
        {
		return 999;
	}
	public int getModifyLevel() {
		return modifyLevel;
	}


	public Enumeration getAsadAttributes() {
		return attributes.enumerator();
	}
}
