/*
 * Serializes a fresh ServerStatusImpl into bytes with Java object serialization. The object
 * carries the given array members, secure flag 1, and no start or stop time.
 */
package com.jalnotor.tta.server.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class ServerStatusReturn {
	public byte[] getSerializedImpl(String[] array) throws IOException {
		ServerStatusImpl ssi = new ServerStatusImpl();
		ssi.isAcceptingSecureConnections = 1;
		ssi.arrayMembers = array;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(ssi);
		return bos.toByteArray();
	}
}
