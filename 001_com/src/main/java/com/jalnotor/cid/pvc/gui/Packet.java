/*
 * Serializable record of one packet for the viewer, holding raw and decoded forms, a description
 * and a connection name.
 */
package com.jalnotor.cid.pvc.gui;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacket;

import java.io.Serializable;

class Packet implements Serializable {
	private static final long serialVersionUID = 6132684687670250906L;
	long time;
	boolean fromclient;
	TvPacket packet;
	WriteablePacket writeablePacket;
	String desc;
	String connection;

	Packet() {
		time = System.currentTimeMillis() - epoch;
		fromclient = true;
		desc = "";
		connection = "";
	}
	/**
	 * Set at class initialization, before any constructor runs, so time counts milliseconds since
	 * then.
	 */
	static long epoch = System.currentTimeMillis();
}
