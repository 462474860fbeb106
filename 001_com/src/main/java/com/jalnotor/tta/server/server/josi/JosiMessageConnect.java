package com.jalnotor.tta.server.server.josi;

import com.jalnotor.tta.common.connection.IMessage;
import com.jalnotor.tta.common.connection.MessageConnect;
import com.jalnotor.tta.common.connection.raw.RawConnect;

import java.io.IOException;

public class JosiMessageConnect extends MessageConnect {

	/*
	 * Static Variables
	 */
	private static final String BAD_MAGIC_NUMBER = "Bad magic number";
	private static final String BAD_VERSION = "Bad version";

	/**
	 * @param rawConnect the raw connection to read messages from
	 */
	public JosiMessageConnect(RawConnect rawConnect) {
		super(rawConnect);
	}

    /**
     * {@inheritDoc}
     */
    @Override
	public IMessage read() throws IOException {
		byte[] magic = new byte[4];
		connect.read(magic, 0, 4);
		if (!checkMagic(magic)) {
			throw(new IOException(BAD_MAGIC_NUMBER));
		}

		if (!this.readLine().equals("2")) {
			throw(new IOException(BAD_VERSION));
		}

		String id = this.readLine();
		String token = this.readLine();
		try {
			return(new JosiMessage(Integer.parseInt(id), token));
		} catch(NumberFormatException e) {
			throw(new IOException("Bad ID"));
		}
	}

	/**
	 * Reads a line (terminated by a newline) from the input stream. Assumes an
	 * ASCII input encoding
	 * 
	 * @return the line read
	 * @throws IOException
	 */
	String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		byte buf[] = {0};
		connect.read(buf, 0, 1);
		while(buf[0] != '\n') {
			if(buf[0] >= ' ') {
				line.append((char)buf[0]);
			}
			connect.read(buf, 0, 1);
		}
		return(line.toString());
	}

	/**
	 * Checks the magic number. The magic number should be 0x4A4F5349
	 * (equivalent to 'JOSI' in ASCII)
	 * 
	 * @param magic
	 *            the magic number to be checked
	 * @return true if magic is correct
	 */
	boolean checkMagic(byte[] magic) {
		if((magic[0] == 0x4A) && (magic[1] == 0x4F) && (magic[2] == 0x53)
		&& (magic[3] == 0x49)) {
			return(true);
		}
		return(false);
	}
}
