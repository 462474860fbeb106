/*
 * Wraps a UTF8XMLWriter as a synchronized XML writer and adds a raw UTF-8 byte write that runs
 * under the inherited lock.
 */
package com.jalnotor.cid.xml;

import com.jclark.xml.output.SyncXMLWriter;
import com.jclark.xml.output.UTF8XMLWriter;

import java.io.IOException;

public class SyncUTF8XMLWriter extends SyncXMLWriter {
	/**
	 * Kept as its own typed reference because writeUTF8 belongs to UTF8XMLWriter, not the
	 * superclass.
	 */
	private UTF8XMLWriter w;
	
	public SyncUTF8XMLWriter(UTF8XMLWriter w) {
		super(w);
		this.w = w;
	}
	public void writeUTF8(byte[] a, int xoff, int len) throws IOException {
		// Holding lock keeps these bytes from interleaving with other writes synchronized on the
		// same lock.
		synchronized (lock) {
	    	w.writeUTF8(a, xoff, len);
		}
	}

}
