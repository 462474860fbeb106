/*
 * Keeps an array id and array state in static fields mirrored to a small file under the install
 * directory, stored as text such as "5;2". Getters reload the file only when its modification time
 * has changed since the last parse, and setters rewrite the whole pair. When the file is missing,
 * a load creates it from the in-memory values. getOriginalArrayState separately reads directory
 * attributes and maps each member to a role. I/O, parse and naming failures are swallowed, so
 * callers keep the last in-memory values.
 */
package com.jalnotor.tta.server.array.monitor;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

public class LocalArrayData {

	public static final String DELIMITER = ";";
	/**
	 * Loading does a single read of at most this many bytes; anything past it is ignored.
	 */
	public static final int DATA_LENGTH = 256;

	private static int m_arrayId = 0;
	private static int m_arrayState = 0;
	private static volatile File sm_dataFile = null;
	/**
	 * Modification time of the last file read; the file is parsed again only when its time
	 * differs.
	 */
	private static long m_lastRead = 0L;

	public static int getArrayId() {
		loadLocalData();
		return m_arrayId;
	}

	/**
	 * Load, increment and save run under the class lock, so two concurrent increments cannot both
	 * return the same id; e.g. a file holding "4;2" yields 5 and is rewritten as "5;2".
	 */
	public static synchronized int incrementArrayId() {
		loadLocalData();
		m_arrayId = m_arrayId + 1;
		saveLocalData();
		return m_arrayId;
	}

	public static void setArrayId(int arrayId) {
		m_arrayId = arrayId;
		saveLocalData();
	}

	public static int getArrayState() {
		loadLocalData();
		return m_arrayState;
	}

	public static void setArrayState(int arrayState) {
		m_arrayState = arrayState;
		saveLocalData();
	}

	public static HashMap<String, String> getOriginalArrayState() {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			Attributes attrs = CCContextProvider
					.resolveToContextInTFN(".../_arrayadmin/originalstate/").getAttributes("");
			NamingEnumeration<? extends Attribute> e = attrs.getAll();
			while (e.hasMore()) {
				Attribute attr = e.next();
				if (attr != null) {
					NamingEnumeration<?> eMembers = attr.getAll();
					while (eMembers.hasMore()) {
						Object member = eMembers.next();
						if (member != null) {
							String role = "secondary";
							// Members of the attribute "array-primary" (case-insensitive) are
							// primary, and members of every other attribute are secondary; a
							// member listed twice keeps the role of the last attribute read.
							if (attr.getID().equalsIgnoreCase("array-primary")) {
								role = "primary";
							}
							map.put(member.toString(), role);
						}
					}
				}
			}
		} catch (NamingException ne) {
		}
		// After a naming failure, whatever was collected so far is returned, possibly an empty
		// map.
		return map;
	}

	protected static void loadLocalData() {
		FileInputStream in = null;
		try {
			File f = getDataFile();
			if (!f.exists()) {
				// Writes the current in-memory pair, 0 and 0 before anything is set, so the file
				// exists for later loads.
				saveLocalData();
			} else {
				long tLastModified = f.lastModified();
				if (tLastModified != m_lastRead) {
					// The time is recorded before parsing, so a malformed file is not read again
					// until it changes.
					m_lastRead = tLastModified;
					byte[] data = new byte[DATA_LENGTH];
					in = new FileInputStream(f);
					// On an empty file read returns -1, the String constructor throws, and the
					// catch below leaves the fields unchanged.
					int len = in.read(data);
					parseData(new String(data, 0, len));
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ee) {
			}
		}
	}

	protected static void saveLocalData() {
		FileOutputStream out = null;
		try {
			File f = getDataFile();
			// Opening without append truncates the old content, so only the new pair remains.
			out = new FileOutputStream(f);
			byte[] buf = formatData();
			out.write(buf, 0, buf.length);
			out.flush();
		} catch (Exception e) {
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ee) {
			}
		}
	}

	protected static File getDataFile() throws IOException {
		if (sm_dataFile != null) {
			return sm_dataFile;
		}
		String fName = null;
		synchronized (LocalArrayData.class) {
			// The second null check under the class lock, together with the volatile field, builds
			// the File only once.
			if (sm_dataFile == null) {
				IBasicServerPolicy bsp = BasicServerPolicy.getBasicServerPolicy();
				fName = bsp.getBootstrapValues().getInstallDir()
						+ "/var/info/localarraydata";
				sm_dataFile = new File(fName);
			}
		}
		// If another thread set the file first, its File is kept and returned.
		return sm_dataFile;
	}

	protected static void parseData(String s) throws ParseException, NumberFormatException {
		String[] data = s.split(DELIMITER);
		// "3;1" sets id 3 and state 1; "3", "3;" (split drops trailing empty parts) and "3;1;0"
		// throw ParseException, while "x;1" throws NumberFormatException.
		if (data.length != 2) {
			throw new ParseException("Local array data not in expected format", 0);
		}
		m_arrayId = Integer.parseInt(data[0]);
		m_arrayState = Integer.parseInt(data[1]);
	}

	protected static byte[] formatData() {
		StringBuilder str = new StringBuilder(Integer.toString(m_arrayId));
		str.append(DELIMITER).append(Integer.toString(m_arrayState));
		return str.toString().getBytes();
	}
}
