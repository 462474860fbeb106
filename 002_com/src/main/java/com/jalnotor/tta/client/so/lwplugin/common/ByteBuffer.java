package com.jalnotor.tta.client.so.lwplugin.common;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class to buffer binary data in a byte array.
 *<P>
 * The buffer is automatically extended when data does not fit.
 */
public class ByteBuffer {

	/**
	 * Internal buffer which is always available (not null) and (at least as big as the content if count > 0)
	 */
	protected byte[] buffer;

	/**
	 * Number of bytes in the buffer.
	 */
	protected int count;


	/**
	 * Constructs a new empty byte buffer with ctnInitialCapacity bytes capacity.
	 * 
	 * @param ctnInitialCapacity
	 *            Number of bytes to preallocate in the internal buffer.
	 */
	public ByteBuffer(int ctnInitialCapacity) {
		// The count starts at zero, so the whole capacity is free.
		this.buffer = new byte[ctnInitialCapacity];
	}


	/**
	 * Returns the internal backing array for direct manipulation.
	 * 
	 * @return Current buffer array field; object type byte[].
	 */
	public final byte[] getBuffer() {
		// Only the first getCount() bytes are content. Growing the buffer replaces this array, so
		// a reference held across an append or read may point to the old array.
		return this.buffer;
	}


	/**
	 * Returns the current number of bytes stored in the buffer. This is only the amount of "real" bytes.
	 * 
	 * @return Number of bytes currently in the buffer. The returned number is a valid index to the next free slot in
	 *         the buffer.
	 */
	public final int getCount() {
		return this.count;
	}


	/**
	 * Returns <tt>true</tt> if the buffer is considered full.
	 * 
	 * @return <tt>true</tt> if the buffer is full.
	 */
	public final boolean isFull() {
		// Being full does not stop appends; they enlarge the buffer instead.
		return this.count == this.buffer.length;
	}


	/**
	 * Enlarges the internal buffer to exactly the given minimal capacity and copies the content to it if the current
	 * capacity is smaller.
	 * 
	 * @param ctnMinCapacity
	 *            The number of bytes that the buffer should be able to hold after enlarging it.
	 */
	public final void ensureCapacity(int ctnMinCapacity) {
		int idxOldCapacity = this.buffer.length;

		if (idxOldCapacity < ctnMinCapacity) {
			int idxNewCapacity = idxOldCapacity;

			do { // The doubled capacity is computed but not used
				idxOldCapacity = idxNewCapacity;
				idxNewCapacity *= 2;
			} while (idxNewCapacity > 0 && idxNewCapacity < ctnMinCapacity);

			idxNewCapacity = ctnMinCapacity;

			byte[] oldBuffer = this.buffer;
			this.buffer = new byte[idxNewCapacity];
			// Only the first count bytes are carried over into the new array.
			System.arraycopy(oldBuffer, 0, this.buffer, 0, this.count);
		}
	}


	/**
	 * Returns the internal buffer content (but not more than ctnLength bytes) and removes it from the buffer.
	 * 
	 * @param ctnLength
	 *            Number of bytes to remove from the buffer and return as separate array.
	 * @return Byte buffer content up to the oldest ctnLength bytes in newly allocated array.
	 */
	public final byte[] drain(int ctnLength) {
		byte return_array[];

		// Asking for count or more bytes returns everything and empties the buffer. Example: with
		// count 10, drain(4) returns bytes 0 to 3, moves the other 6 to the front and leaves count
		// at 6.
		if (this.count <= ctnLength) {
			return_array = new byte[this.count];
			System.arraycopy(this.buffer, 0, return_array, 0, this.count);
			this.count = 0;
		} else {
			return_array = new byte[ctnLength];
			System.arraycopy(this.buffer, 0, return_array, 0, ctnLength);
			// System.arraycopy copies overlapping ranges within one array correctly, so the
			// remainder can be shifted in place.
			System.arraycopy(this.buffer, ctnLength, this.buffer, 0, this.count - ctnLength);
			this.count -= ctnLength;
		}

		return (return_array);
	}


	/**
	 * Discards the oldest ctnLength number of bytes in the buffer.
	 * 
	 * @param ctnLength
	 *            Number of oldest bytes in the buffer to discard.
	 */
	public final void discard(int ctnLength) {
		// Discarding count or more bytes only resets count. The array keeps its size and its old
		// bytes.
		if (this.count <= ctnLength) {
			this.count = 0;
		} else {
			System.arraycopy(this.buffer, ctnLength, this.buffer, 0, this.count - ctnLength);
			this.count -= ctnLength;
		}
	}


	/**
	 * Reads exactly ctnLength number of bytes from the stream. This method automatically increases the buffer size
	 * to fit the requested content.
	 * 
	 * @param inStreamReader
	 *            Stream to read the bytes from.
	 * @param ctnLength
	 *            The number of bytes to read from the stream.
	 * 
	 * @exception java.io.EOFException
	 *                Thrown if all the bytes could not be read.
	 * 
	 * @exception java.io.IOException
	 *                Thrown if data is not available any longer.
	 * 
	 * @see #ensureCapacity
	 */
	public void readFully(InputStream inStreamReader, int ctnLength) throws IOException {
		int idxLeft = ctnLength;
		int ctnRead;

		// Grows the buffer once, up front, so every read below can go straight into the array.
		ensureCapacity(this.count + ctnLength);

		while (idxLeft > 0) {
			// read may return fewer bytes than asked for, so the loop repeats until all of them
			// have arrived.
			ctnRead = inStreamReader.read(this.buffer, this.count, idxLeft);
			// Bytes read before the end of the stream stay in the buffer and are counted, even
			// though EOFException is thrown.
			if (ctnRead == -1) {
				throw new EOFException();
			}
			idxLeft -= ctnRead;
			this.count += ctnRead;
		}
	}


	/**
	 * Appends one byte to this byte buffer. The buffer is automatically extended when the new byte would not fit into
	 * it.
	 * 
	 * @param _byte
	 *            The byte to append.
	 */
	public void append(byte _byte) {
		ensureCapacity(this.count + 1);
		this.buffer[this.count++] = _byte;
	}


	/**
	 * Appends a byte array to this byte buffer. The buffer is automatically extended when the new sequence of bytes
	 * would not fit into it. Everything is copied and the modifications on this object do not affect its origin
	 * (source of augmentation) in any way.
	 * 
	 * @param bytes
	 *            The byte sequence to append.
	 */
	public final void append(byte[] bytes) {
		append(bytes, 0, bytes.length);
	}


	/**
	 * Appends a part of a byte array to this byte buffer. The buffer is automatically extended when the new sequence of
	 * bytes would not fit into it. Everything is copied and the modifications on this object do not affect its origin
	 * (source of augmentation) in any way.
	 * 
	 * @param bytes
	 *            An array containing the bytes to append.
	 * @param ctnOffset
	 *            Start position in the <tt>bytes</tt> array where the augmentation starts.
	 * @param ctnLength
	 *            The number of bytes to take from <tt>bytes</tt> starting at position <tt>ctnOffset</tt>.
	 */
	public final void append(byte[] bytes, int ctnOffset, int ctnLength) {
		ensureCapacity(this.count + ctnLength);
		System.arraycopy(bytes, ctnOffset, this.buffer, this.count, ctnLength);
		this.count += ctnLength;
	}


	/**
	 * Reads one byte from the given input stream and appends this byte to this buffer. The buffer is automatically
	 * extended when the new byte would not fit into it.
	 * 
	 * @param inStreamReader
	 *            The stream to read the byte from.
	 * 
	 * @return The read byte or <i>-1</i> if the end of stream has been reached or if <tt>inStreamReader</tt> equals
	 *         <i>null</i>.
	 * 
	 * @exception java.io.IOException
	 *                Thrown if an I/O exception occurs while reading the stream.
	 */
	public int readByte(InputStream inStreamReader) throws IOException {
		int result;

		// A null stream gives -1, the same as end of stream, and leaves the buffer unchanged.
		if (inStreamReader == null) {
			result = -1;
		} else {
			result = inStreamReader.read();

			// Only real bytes in the range 0 to 255 are stored. A -1 result appends nothing.
			if (result >= 0) {
				ensureCapacity(this.count + 1);
				this.buffer[this.count++] = (byte) result;
			}
		}

		return (result);
	}


	/**
	 * Converts a Java signed byte into its unsigned C/C++ byte equivalent.
	 * 
	 * @param signedByte
	 *            Java byte to be converted into C/C++ unsigned byte.
	 * @return Java integer value that contains unsigned byte value in its least significant 8 bits.
	 */
	public final static int toUnsignedByte(byte signedByte) {
		// Example: -1 becomes 255 and -128 becomes 128. Values 0 to 127 pass through unchanged.
		return ((signedByte >= 0) ? (int) signedByte : ((int) signedByte + 256));
	}


	/**
	 * Converts a Java {@link java.lang.Byte Byte} class instance into its unsigned C/C++ byte equivalent.
	 * 
	 * @param signedByte
	 *            Object instance holding a Java value of type <tt>byte</tt>.
	 * @return Java integer value that contains unsigned byte value in its least significant 8 bits.
	 */
	public final static int unsignedByteValue(Byte signedByte) {
		return (ByteBuffer.toUnsignedByte(signedByte.byteValue()));
	}


	/**
	 * Converts a Java signed short into its unsigned C/C++ short equivalent.
	 * 
	 * @param signedShort
	 *            Java short to be converted into C/C++ unsigned short.
	 * @return Java integer value that contains unsigned short value in its least significant 16 bits.
	 */
	public final static int toUnsignedShort(short signedShort) {
		// Example: -1 becomes 65535 and -32768 becomes 32768.
		return ((signedShort >= 0) ? (int) signedShort : ((int) signedShort + 65536));
	}


	/**
	 * Converts a Java {@link java.lang.Short Short} class instance into its unsigned C/C++ short equivalent.
	 * 
	 * @param signedShort
	 *            Object instance holding a Java value of type <tt>short</tt>.
	 * @return Java integer value that contains unsigned short value in its least significant 16 bits.
	 */
	public final static int unsignedShortValue(Short signedShort) {
		return (ByteBuffer.toUnsignedShort(signedShort.shortValue()));
	}


	/**
	 * Converts a unicode string to bytes in the range 0x00 to 0xff.
	 * 
	 * @param value
	 *            The String to be converted.
	 * 
	 * @see #fromBytes
	 */
	public final static byte[] toBytes(String value) {
		int size = value.length();
		byte[] bytes = new byte[size];

		for (int i = 0; i < size; i++) {
			int c = (int) value.charAt(i);
			// Only the low 8 bits survive. Char 0xE9 (233) is stored as -23, and char 0x141 loses
			// its high byte and becomes 0x41.
			c &= 0xff;

			if (c > 127) {
				c -= 256;
			}

			bytes[i] = (byte) c;
		}

		return (bytes);
	}


	/**
	 * Converts a byte array to a unicode string without changing the byte values. Each byte is taken as it is
	 * representing a character even if it should have a multibyte meaning.
	 * 
	 * @param value
	 *            An array of bytes in the range 0x80 to 0x7f (-128 to 127).
	 * @return The unicode representation of the supplied byte array.
	 * 
	 * @see #toBytes
	 */
	public final static String fromBytes(byte[] value) {
		int size = value.length;
		char[] chars = new char[size];

		for (int i = 0; i < size; i++) {
			// Each byte maps to one char from 0 to 255, so fromBytes(toBytes(s)) returns s when
			// every char of s is below 256.
			chars[i] = (char) toUnsignedByte(value[i]);
		}

		return (new String(chars));
	}


	/**
	 * Formats the byte buffer content in the form <TT>XX ... XX YYYYYY</tt> with
	 * <TT><DL>
	 * <DT><TT>XX ... XX</TT><DD>are all buffer elements in hexadecimal representation
	 * <DT><TT>YYYYYY</TT><DD>is the same as above shown as characters, control characters replaced by '.'
	 * </DL></TT>
	 * <p>
	 * Example:<BR>
	 * <code>74 65 78 74 20 63 6f 6e 74 65 6e 74 0d 0a text content..</code>
	 * </p>
	 * The view is 16 Bytes wide and each Byte is separated by a whitespace.
	 * 
	 * @return Current buffer content.
	 * @see #fromBytes
	 */
	public String toString() {
		int i, j;
		StringBuffer content = new StringBuffer(this.count);

		// Each row holds 16 bytes: 48 hex characters, 4 spaces, 16 text characters and CRLF, 70
		// characters in all.
		for (i = 0; i < this.count; i += 16) {
			for (j = 0; j < 16; j++) {
				int nextbyte;

				if (i + j < this.count) {
					nextbyte = toUnsignedByte(this.buffer[i + j]);
					// Integer.toHexString gives a single digit below 16, so a leading zero keeps
					// every byte two digits wide.
					if (nextbyte < 16) {
						content.append('0');
					}
					content.append(Integer.toHexString(nextbyte));
					content.append(' ');
				} else {
					// Pads a short last row so that its text column lines up with full rows.
					content.append("   ");
				}
			}

			content.append("    ");
			for (j = 0; j < 16; j++) {
				char nextchar;

				if (i + j < this.count) {
					nextchar = (char) toUnsignedByte(this.buffer[i + j]);
					content.append(Character.isISOControl(nextchar) ? '.' : nextchar);
				} else {
					content.append(' ');
				}
			}

			content.append("\r\n");
		}

		return (content.toString());
	}

}
