/*
 * Serializable record of one captured packet (direction, raw bytes and connection name) that
 * PVCFileListener writes and playBack reads back.
 */
package com.jalnotor.cid.pvc;

import java.io.Serializable;

class Packet implements Serializable {
	private static final long serialVersionUID = -6107560874875206411L;
	boolean fromClient;
	byte[] data;
	String comment;

	Packet(boolean fromClient, byte[] data, String comment) {
		this.fromClient = fromClient;
		this.data = data;
		this.comment = comment;
	}
}
