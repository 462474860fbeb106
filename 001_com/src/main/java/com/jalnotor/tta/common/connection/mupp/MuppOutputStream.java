/*
 * Frames written bytes as data messages (command 2) tagged with this stream's MuppID and writes
 * them to the underlying stream. Any write of MAX_SEND_SIZE bytes or more is split into chunks.
 * close sends one end message (command 3) for the same ID, while eof only marks the stream closed.
 * Each message is written while holding the underlying stream's monitor, so messages from other
 * writers locking it do not interleave.
 */
package com.jalnotor.tta.common.connection.mupp;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.TvStructList;
import com.jalnotor.tta.common.mupp.MuppID;
import com.jalnotor.tta.common.mupp.MuppMessage;

import java.io.IOException;
import java.io.OutputStream;

public class MuppOutputStream extends OutputStream {

    /** The OutputStream to output to. */
    private OutputStream out;

    /** MuppID for this stream. */
    private MuppID id;

    /**
     * Cleared by close or eof, after which writes and flush throw.
     */
    private boolean open;

    /**
     * The largest payload carried in one data message.
     */
    private static final int MAX_SEND_SIZE = 65536;

    /**
     * Constructor.
     * 
     * @param out
     *            The OutputStream to filter.
     */
    public MuppOutputStream(OutputStream out, MuppID id) {
        super();
        this.out = out;
        this.id = id;
        open = true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.OutputStream#close()
     */
    public void close() throws IOException {
        // A second close returns quietly and sends no second end message.
        if (!open) {
            return;
        }
        MuppMessage muppMessage = new MuppMessage();
        muppMessage.command((byte) 3);
        TvStructList ids = new TvStructList(id);
        ids.add(id);
        muppMessage.ids(ids);
        muppMessage.ids_length((short) ids.length());
        synchronized (out) {
        	out.write(muppMessage.getData());
        }
        // Cleared only after the end message is written, so if the write throws the stream stays
        // open.
        open = false;
    }

    public void eof() throws IOException {
    	// Unlike close, no end message is sent.
    	open = false;
    }

    public void flush() throws IOException {
        if (!open) {
            throw new IOException("Stream is closed");
        }
        synchronized (out) {
        	out.flush();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.OutputStream#write(byte[])
     */
    /**
     * @param data
     *            The Data to send
     * 
     * 
     * @throws IOException
     */
    public void write(byte[] data) throws IOException {
        if (!open) {
            throw new IOException("Stream is closed");
        }
        write(data, 0, data.length);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    /**
     * @param data
     *            The Data to send.
     * @param offset
     *            Offset into the data
     * @param length
     *            Length of the byte array
     * 
     * 
     * @throws IOException
     */
    public void write(byte[] data, int offset, int length) throws IOException {
        if (!open) {
            throw new IOException("Stream is closed");
        }
		// size counts the bytes still to send, and each pass sends one message carrying sent
		// bytes.
		int sent = 0, size = length;
		TvPacket packetData;
		MuppMessage muppMessage;

		// The loop runs at least once, so a zero-length write still sends one empty data message.
		do {
			muppMessage = new MuppMessage();
			muppMessage.command((byte)2);
			TvStructList ids = new TvStructList(id);
			ids.add(id);
			muppMessage.ids(ids);
			muppMessage.ids_length((short)ids.length());
			// For the last or only chunk, the array is sent as it is when the call covers all of
			// it, and otherwise the remaining range is copied.
			if ( size < MAX_SEND_SIZE ) {
				sent = size;
				if ( 0 == offset && length == data.length) {
					packetData = new TvPacket(data);
				} else {
					byte[] dataToSend = new byte[length];
					System.arraycopy(data, offset, dataToSend, 0, length);
					packetData = new TvPacket(dataToSend);
				}
			} else {
				// For example, 150000 bytes go out as 65536, 65536 and 18928, with offset and
				// length moved forward after each full chunk.
				sent = MAX_SEND_SIZE;
				byte[] dataToSend = new byte[MAX_SEND_SIZE];
				System.arraycopy(data, offset, dataToSend, 0, MAX_SEND_SIZE);
				packetData = new TvPacket(dataToSend);
				offset += sent;
				length = length-sent;
			}
			muppMessage.data(packetData);
	        synchronized (out) {
	        	out.write(muppMessage.getData());
	        }
	        size -= sent;
		} while ( size > 0 );
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.OutputStream#write(int)
     */
    /**
     * @param b
     *            The byte to write out
     * 
     * 
     * @throws IOException
     */
    public void write(int b) throws IOException {
        if (!open) {
            throw new IOException("Stream is closed");
        }
        // Each single byte becomes its own data message.
        byte[] data = new byte[1];
        data[0] = (byte) b;
        write(data);
    }
}
