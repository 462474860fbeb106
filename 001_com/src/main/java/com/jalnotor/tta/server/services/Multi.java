/*
 * Collects the settings for a ttamulti launcher and renders them in toString as a single
 * space-separated command line. bind adds the address:port pairs that become interface options.
 * The install directory is captured from the server policy at construction, and toString reads it
 * again to build the executable path.
 */
package com.jalnotor.tta.server.services;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class Multi {

	private String command;

	private String installdir;

	private String logfilter;

	private int minprocesses;

	private int maxprocesses;

	private int timeout;

	private int maxrestarts;

	/**
	 * Each element must be a String, because toString casts every element; a null Vector fails in
	 * toString.
	 */
	Vector args;

	Vector sockets;

	public Multi(String command, int minprocesses, int maxprocesses,
			int maxrestarts, int timeout, String logfilter, Vector args) {

		IServerPolicy sp = ServerPolicy.getServerPolicy();

		this.command = command;
		this.minprocesses = minprocesses;
		this.maxprocesses = maxprocesses;
		this.maxrestarts = maxrestarts;
		this.installdir = sp.getBootstrapValues().getInstallDir();
		this.logfilter = logfilter;
		this.timeout = timeout;
		this.args = args;
		this.sockets = new java.util.Vector();
	}

	public void bind(String bindAddress, int port) {

		// No checks are made, and duplicates are kept. Example: bind("h", 80) stores "h:80", which
		// is rendered as "--interface h:80".
		sockets.add(bindAddress + ":" + String.valueOf(port));
	}

	// Builds the ttamulti command line: command, min/max processes,
	// max restarts, install dir, log filter, timeout, then one
	// "--interface address:port" per bound socket, then the extra args.
	public String toString() {

		IServerPolicy sp = ServerPolicy.getServerPolicy();

		StringBuilder argsStringTemp = new StringBuilder();

		// Example: install dir D, command "start", 1, 4, 3 restarts, filter "f", timeout 30, one
		// bound "h:80" and args {"-x"} give "D/bin/bin/ttamulti start 1 4 3 D f 30 --interface
		// h:80 -x". No value is quoted, so a value containing spaces splits into several tokens.
		argsStringTemp.append(sp.getBootstrapValues().getInstallDir());
		argsStringTemp.append(java.io.File.separator);
		argsStringTemp.append("bin");
		argsStringTemp.append(java.io.File.separator);
		argsStringTemp.append("bin");
		argsStringTemp.append(java.io.File.separator);
		argsStringTemp.append("ttamulti");
		argsStringTemp.append(" ");
		argsStringTemp.append(command);
		argsStringTemp.append(" ");
		argsStringTemp.append(minprocesses);
		argsStringTemp.append(" ");
		argsStringTemp.append(maxprocesses);
		argsStringTemp.append(" ");
		argsStringTemp.append(maxrestarts);
		argsStringTemp.append(" ");
		argsStringTemp.append(installdir);
		argsStringTemp.append(" ");
		argsStringTemp.append(logfilter);
		argsStringTemp.append(" ");
		argsStringTemp.append(timeout);

		java.util.Enumeration socketEnum = sockets.elements();

		while (socketEnum.hasMoreElements()) {

			argsStringTemp.append(" ");
			String address = (String) socketEnum.nextElement();
			argsStringTemp.append("--interface " + address);
		}

		java.util.Enumeration argsEnum = args.elements();

		while (argsEnum.hasMoreElements()) {

			argsStringTemp.append(" ");
			argsStringTemp.append((String) argsEnum.nextElement());
		}

		return (argsStringTemp.toString());
	}
}
