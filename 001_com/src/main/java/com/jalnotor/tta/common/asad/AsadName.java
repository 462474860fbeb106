package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.TvPacket;

/**
 * Directory name value (a TFN name as text): an AsadString.
 */
public class AsadName extends AsadString {
	public AsadName() { }

	// Read constructor
	public AsadName(TvPacket p) { super(p); }

	public AsadName(String value) { super(value); }

	// Copy of another value's bytes
	public AsadName(AsadBinary value) { super(value); }

	public String getName() { return "AsadName"; }
}
