package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.TvPacket;

/**
 * Text value: an AsadBinary holding UTF-8 bytes.
 */
public class AsadString extends AsadBinary {
	public AsadString() { }

	// Read constructor
	public AsadString(TvPacket p) { super(p); }

	public AsadString(String value) { super(value); }

	// Copy of another value's bytes
	public AsadString(AsadBinary value) { super(value.toByteArray()); }

	public String getName() { return "AsadString"; }
}
