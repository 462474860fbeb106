/*
 * Wraps a client socket as a connection that reads from a MuppInputStream and writes through a
 * MuppOutputStream for one MuppID. The input side never gets the socket's stream, so its bytes
 * arrive only through addData. eof marks both streams finished without sending anything, while
 * close also makes the output stream send its end message.
 */
package com.jalnotor.tta.common.connection.mupp;

import com.jalnotor.tta.common.connection.raw.RawClientConnect;
import com.jalnotor.tta.common.mupp.MuppID;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class MuppClientConnect extends RawClientConnect {

	public MuppClientConnect(Socket clientSocket, InetAddress address, short port, MuppID id) throws IOException {
		super(clientSocket);
		MuppInputStream in = new MuppInputStream(id);
		MuppOutputStream out = new MuppOutputStream(clientSocket.getOutputStream(), id);
		// A null message skips the first addData, so the input stream starts with no buffers.
		this.setStreams(in, out, null, null);

	}

	protected void setStreams(MuppInputStream in, MuppOutputStream out, byte[] message, Long sequenceNumber)
	{
		if(null != message)
			in.addData(sequenceNumber, message);
		inputStream = in;
		outputStream = out;
	}
	protected void setStreams(InputStream in, OutputStream out, byte[] message)
	{
	}
	
	/**
	 * The cast holds because the constructor always installs a MuppInputStream.
	 */
	public void addData(Long sequenceNumber, byte[] message)
	{
		((MuppInputStream)inputStream).addData(sequenceNumber, message);
	}

	public int available() throws IOException {
		return inputStream.available();
	}
	
	/**
	 * Input closes first, so if it was already closed the exception stops the output stream's end
	 * message from being sent.
	 */
	public void close() throws IOException {
		inputStream.close();
		outputStream.close();
	}
	
	public void eof() throws IOException {
		((MuppInputStream)inputStream).eof();
		((MuppOutputStream)outputStream).eof();
	}
	
}
