/*
 * Reads framed XML packets from a raw connection: the four magic bytes "XML ", a decimal length in
 * angle brackets, then that many body bytes, returned as an IncomingXMLMessage. Header state is
 * kept in fields between calls.
 */
package com.jalnotor.tta.server.server.xml;

import com.jalnotor.tta.common.connection.IMessage;
import com.jalnotor.tta.common.connection.MessageConnect;
import com.jalnotor.tta.common.connection.raw.RawConnect;
import com.jalnotor.tta.server.common.PartialPacketException;

import java.io.IOException;

public class XMLMessageConnect extends MessageConnect {
	/**
	 * If a read throws after the header is parsed, this stays true and length is kept, so the next
	 * call goes straight to the body read.
	 */
	private boolean readHeader = false;
	private int length;
	private byte[] magicBuf = new byte[4];
	
	public XMLMessageConnect(RawConnect connect) {
		super(connect);
	}
	
	public IMessage read() throws IOException {
		byte[] buf = null;
		
		try {
			if (! readHeader) {	
				connect.read(magicBuf, 0, 4);
				if (! checkMagic(magicBuf)) {
					XMLLogPolicy.POLICY.invalidMagic(new String(magicBuf));
					throw new IOException("Invalid magic XML bytes");
				}
					
				StringBuilder sb = new StringBuilder();
				byte[] tempBytes = new byte[1];
				// Stops at '>' or after eight characters. Each byte is decoded on its own, so a
				// non-ASCII byte cannot match the pattern below.
				while ((! readHeader) && (sb.length() < XMLConstants.MAX_LENGTH_LIMIT)) {
					connect.read(tempBytes, 0, 1);
					String s = new String(tempBytes, "UTF-8");
					sb.append(s);
					if (s.equals(">")) {											
						readHeader = true;
					}
				}		
			    String lengthString = sb.toString();
	
	            // check that we've got a valid length here
	            if (! lengthString.matches("<[0-9]+>")) {
					XMLLogPolicy.POLICY.invalidLength(lengthString);
	            	throw new IOException("Invalid XML length received");
	            }
	            
		        // For "XML <42>", lengthString is "<42>" and 42 body bytes are read next; at most
		        // six digits keeps parseInt within int range.
		        length = Integer.parseInt(lengthString.substring(1, lengthString.length()-1));			
			}
			buf = new byte[length];
			connect.read(buf, 0, buf.length);
			
		} catch (PartialPacketException ex) {
			throw ex;
		}
		
		// Clears the header state so the next call expects a fresh magic prefix.
		resetPacketData();
		return new IncomingXMLMessage(buf);	
	}
	
	private boolean checkMagic(byte[] magic) {
		if (magic.length == 4 && magic[0] == 'X' && magic[1] == 'M' && magic[2] == 'L' && magic[3] == ' ') {
			return true;
		}
		else {
			return false;
		}
	}
	
	private void resetPacketData() {
		readHeader = false;
		length = 0;
		magicBuf = new byte[4];
	}		
	
}
