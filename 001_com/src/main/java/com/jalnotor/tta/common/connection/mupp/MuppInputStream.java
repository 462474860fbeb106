/*
 * Reassembles a byte stream from buffers that may arrive out of order. addData puts each buffer in
 * the slot given by its sequence number, and reads consume from the first slot onward, dropping
 * each buffer once it is fully read. A null slot is a gap not yet filled, and a read that meets a
 * gap or runs short throws PartialPacketException instead of blocking. buffersDeleted maps
 * absolute sequence numbers onto the shrinking vector, and mark and reset keep finished buffers in
 * markBuffers so they can be put back. Methods that change this state hold the buffers vector's
 * monitor.
 */
package com.jalnotor.tta.common.connection.mupp;

import com.jalnotor.tta.common.mupp.MuppID;
import com.jalnotor.tta.server.common.PartialPacketException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class MuppInputStream extends InputStream {
    
    /** Stack of buffers. */
    private final Vector buffers;
    
    /** Next byte to read. */
    private int readPos;
    
    /** True, if open. */
    private boolean open;
    
    /** The read limit. */
    private int readlimit;
    
    /** The mark */
    private int mark;
    
    /** Buffers consumed since the current mark. */
    private Vector markBuffers;
    
    /**
     * Number of buffers dropped from the front since sequence 0. addData subtracts it to turn a
     * sequence number into a slot, and reset reduces it for each buffer it restores.
     */
    private int buffersDeleted;
    
    private MuppID id;

    /**
     * Constructor.
     * @param id The MuppID of this stream.
     */
    public MuppInputStream(MuppID id) {
        super();
        this.id = id;
        buffers = new Vector();
        open = true;
        markBuffers = new Vector();
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#available()
     */
    public int available() throws IOException {
        synchronized (buffers) {
            // Counts only the unread part of the first buffer, not later buffers. For example, a
            // 10-byte buffer with readPos 3 gives 7, and a gap at the front gives 0.
            if (buffers.size() <= 0) {
                return 0;
            }
            byte[] buffer =  (byte[])buffers.firstElement();
            if (null == buffer ) {
                return 0;
            }
            return buffer.length - readPos;
        }
    }

    public void close() throws IOException {
        synchronized (buffers) {
            // Closing twice throws. After close, reading with no buffers left returns -1 instead
            // of throwing PartialPacketException.
            if (!open) {
                throw new IOException("Stream is closed");
            }
            buffers.removeAllElements();
            open = false;
            mark = 0;
            markBuffers.removeAllElements();
        }
    }
    
    public void eof() throws IOException
    {
    	// Same as close, so any buffered data is discarded.
    	close();
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#mark(int)
     */
    public synchronized void  mark(int readlimit) {
        synchronized (buffers) {
            // A non-positive limit leaves any earlier mark as it was.
            if (readlimit <= 0) {
                return;
            }
            // mark is an offset into the current first buffer, not an absolute position. Buffers
            // finished from here on are saved in markBuffers.
            mark = readPos;
            markBuffers.removeAllElements();
            this.readlimit = readlimit;
        }
    }
    
    /* (non-Javadoc)
     * @see java.io.InputStream#reset()
     */
    public void reset() throws IOException {
        // Throws only when there are no saved buffers and no read limit left.
        if (markBuffers.size() <= 0 && readlimit <= 0) {
            throw new IOException("No mark");
        }
        synchronized (buffers) {
            Enumeration markedBuffers = markBuffers.elements();
            int insertPos = 0;
            // Saved buffers go back at the front in the order they were read. buffersDeleted drops
            // to match, so later sequence numbers still map to the right slots.
            while (markedBuffers.hasMoreElements()) {
                buffers.insertElementAt(markedBuffers.nextElement(), insertPos++);
                buffersDeleted--;
            }
            // The mark offset applies to what is now the first buffer.
            readPos = mark;
        }
    }
    
    /* (non-Javadoc)
     * @see java.io.InputStream#markSupported()
     */
    public boolean markSupported() {
        return true;
    }
    
    /**
     * Place a buffer into the Stream at the slot given by its sequence number.
     * @param sequenceNumber The sequence number of the buffer
     * @param newBuffer The new Buffer to add.
     */
    public void addData(Long sequenceNumber, byte[] newBuffer) {
        synchronized (buffers) {
			int offset = 0;
			// A null sequence number counts as 0.
			if ( sequenceNumber != null )
				offset = sequenceNumber.intValue();
			// Sequence 0 starts a new run, so the count of dropped buffers resets.
			if (offset == 0)
				buffersDeleted = 0;
			// For example, after 2 buffers were read and dropped, sequence 5 maps to slot 3.
			offset -= buffersDeleted;
			if ( offset == buffers.size() )
				buffers.addElement(newBuffer);
			else if ( offset > buffers.size() ) {
				buffers.setSize(offset+1);
				buffers.setElementAt(newBuffer, offset);
			}
			else {
				// An existing slot is overwritten, whether it held a gap or a buffer.
				buffers.setElementAt(newBuffer, offset);
			}
        }
    }
    
    /* (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    public int read() throws IOException {
        synchronized (buffers) {
            // With no buffers, this is end of stream after close, and data not yet arrived
            // otherwise.
            if (buffers.size() <= 0) {
                if (!open) {
                    return -1;
                } else {
                    throw new PartialPacketException();
                }
            }
            
            // A gap at the front means the next buffer in sequence is missing.
            if (buffers.firstElement()== null) {
                throw new PartialPacketException();
            }   
            
            byte[] buffer = (byte []) buffers.firstElement();
            byte returnByte = buffer[readPos];

            readPos++;
            // While a mark is active, each byte uses up the limit. A buffer about to be dropped is
            // saved so reset can restore it.
            if (readlimit > 0) {
                readlimit--;
                if (readPos >= buffer.length) {
                    markBuffers.addElement(buffers.firstElement());
                }
            } else {
                // Once the limit is used up, the next read clears the saved buffers and the mark.
                if (markBuffers.size() > 0) {
                    markBuffers.removeAllElements();
                    mark = 0;
                    readlimit = 0;
                }
            }
            // The finished buffer is dropped and counted so later sequence numbers still find
            // their slots.
            if (readPos >= buffer.length) {
                buffers.removeElementAt(0);
                readPos = 0;
                if (markBuffers.size() <= 0) {
                    mark = 0;
                }
                buffersDeleted++;
            }
            // The mask returns bytes 0x80 to 0xFF as 128 to 255 instead of negative values.
            return returnByte & 0xFF;
        }
    }
    
    /* (non-Javadoc)
     * @see java.io.InputStream#read(byte[])
     */
    public int read(byte[] data) throws PartialPacketException {
        return read(data, 0, data.length);
    }
    
    /* (non-Javadoc)
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] data, int offset, int length) throws
            PartialPacketException {
        // An empty array or a non-positive length returns 0 and changes nothing.
        if ((data.length > 0) && (length > 0))
        {
            synchronized (buffers) 
            {
                if (buffers.size() <= 0) 
                {
                    if (!open) 
                    {
                        return -1;
                    }
                    else 
                    {
                        throw new PartialPacketException();
                    }
                }
                
                byte[] buffer = (byte[])buffers.firstElement();

				// get total number of bytes that are buffered
                int totalLength = 0;
                // Lengths are summed only up to the first gap, because bytes after a gap cannot be
                // read yet.
                for (int i = 0; (i < buffers.size()) && (buffers.elementAt(i) != null); i++) {
                    totalLength += ((byte[])buffers.elementAt(i)).length;
                }

                // The read is all or nothing. With buffers of 4 and 6 bytes and readPos 1, 9 bytes
                // are available, so a request for 10 throws and consumes nothing.
                if ((totalLength-readPos)  < length) {
                    throw new PartialPacketException();
                }
                
                // copy the bytes from the buffers
                int readSoFar = 0;
                while( readSoFar < length ) {
                    byte[] currentBuffer = (byte[])buffers.firstElement();
                    int maxBytesToCopyFromCurrentBuffer = (length - readSoFar <= currentBuffer.length) ? length - readSoFar : data.length;
                    // Each pass copies at most what is left in the current buffer after readPos.
                    // With buffers of 4 and 6 bytes, readPos 1 and length 7, the first pass copies
                    // 3 and drops that buffer, and the second pass copies 4.
                    int bytesToCopyFromCurrentBuffer = ((maxBytesToCopyFromCurrentBuffer <= currentBuffer.length - readPos) ? maxBytesToCopyFromCurrentBuffer : currentBuffer.length - readPos );
                    System.arraycopy(currentBuffer, readPos, data, offset+readSoFar, bytesToCopyFromCurrentBuffer);
                    readSoFar += bytesToCopyFromCurrentBuffer;
                    readPos += bytesToCopyFromCurrentBuffer;
    	            // Mark bookkeeping works as in the single-byte read, but the limit drops by
    	            // the number of bytes copied.
    	            if (readlimit > 0) {
    	                readlimit -= bytesToCopyFromCurrentBuffer;
    	                if (readPos >= currentBuffer.length) {
    	                    markBuffers.addElement(buffers.firstElement());
    	                }
    	            } else {
    	                if (markBuffers.size() > 0) {
    	                    markBuffers.removeAllElements();
    	                    mark = 0;
    	                    readlimit = 0;
    	                }
    	            }
    	            if (readPos >= currentBuffer.length) {
    	                buffers.removeElementAt(0);
    	                readPos = 0;
    	                if (markBuffers.size() <= 0) {
    	                    mark = 0;
    	                }
    	                buffersDeleted++;
    	            }
                }
                // Always equals length, since the check above made sure enough bytes were
                // buffered.
                return readSoFar;
            }
        }
        return 0;
    }
}
