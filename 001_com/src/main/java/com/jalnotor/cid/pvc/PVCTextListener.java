/*
 * Prints captured traffic to standard output. Each packet is decoded through the inherited factory
 * into a WriteablePacket. It is printed as a blank line, a timestamp with the packet name, and the
 * direction with the connection. Its fields follow through the nested PW writer, one indent level
 * in. Log messages get the same blank line and timestamp.
 */
package com.jalnotor.cid.pvc;

import com.jalnotor.cid.common.StringUtils;
import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacket;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A simple listener for packet captures that prints the packets
 */
public class PVCTextListener extends PVCBaseListener {
	DateFormat datefmt;
	{
		// The fixed US locale and GMT zone give the same timestamp text on any host; the instance
		// initializer runs before each constructor body.
		datefmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
		datefmt.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	public PVCTextListener(PVCPacketFactory factory) {
		super(factory);
	}

	public void receivedFromClient(TvPacket p, String connection) {
		print("[client]", p, connection);
	}

	public void receivedFromServer(TvPacket p, String connection) {
		print("[server]", p, connection);
	}

	public void logMessage(String message) {
		print(0, "");
		print(0, datefmt.format(new Date()) + " LOG " + message);
	}

	void print(String direction, TvPacket p, String connection) {
		print(0, "");
		String notvalid = "";
		WriteablePacket wp = getWriteablePacket(p);
		// An invalid packet is still printed, with " <Not Valid>" added to its name.
		if (!wp.isValid())
			notvalid = " <Not Valid>";
		String name = wp.getName() + notvalid;

		print(0, datefmt.format(new Date()) + " " + name);
		print(0, direction + ": " + connection);
		wp.printTo(new PW(1));
	}

	void print(int indent, String s) {
		System.out.println(StringUtils.toStringIndent(new StringBuilder(), indent) + s);
	}

	/**
	 * PacketWriter that prints each field of a packet at the given indent.
	 */
	class PW implements PacketWriter {
		int indent;

		PW(int indent) {
			this.indent = indent;
		}

		public void field(int tag, String tagname, String name, String value) {
			print(indent, name + ":" + value);
		}

		/**
		 * A nested packet prints its own fields one level deeper, so each level of nesting adds
		 * one indent.
		 */
		public void userfield(String tagname, String name, WriteablePacket p) {
			print(indent, name + " <" + tagname + ">");
			p.printTo(new PW(indent + 1));
		}

		public void paramfield(String tagname, String name, String value) {
			print(indent, name + ":" + value);
		}

		/**
		 * Skipped bits produce no output.
		 */
		public void skip(int bits) {
		}
	}

}
