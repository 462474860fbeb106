package com.jalnotor.cid.genstruct;

import java.nio.charset.StandardCharsets;

/**
 * A byte buffer with a read/write position, the base of every Genstruct
 * structure. Generated structures read their fields with the byteGet and
 * bitGet methods and write them with the byteSet and bitSet methods, each of
 * which advances the position; they pack themselves by alloc(howBig()) and
 * write(this), after which getData() and write() hand on the packed bytes.
 *
 * "intel" methods use little-endian byte order, "network" methods big-endian.
 * Bit fields are taken from the current byte, least significant bit first;
 * after eight bits the position moves on to the next byte.
 */
public class TvPacket implements WriteablePacket
{
	private static final byte[] EMPTY = new byte[0];
	private static final char[] HEXDIGITS = "0123456789abcdef".toCharArray();

	private byte[] data = EMPTY;
	private int pos;
	private int bit;
	private boolean valid = true;

	/**
	 * An empty packet; alloc() gives it room.
	 */
	public TvPacket()
	{
	}

	/**
	 * A packet over data, positioned at its start. The array is not copied.
	 */
	public TvPacket(byte[] data)
	{
		this.data = data;
	}

	/**
	 * A packet over the first length bytes of data.
	 */
	public TvPacket(byte[] data, int length)
	{
		this.data = (length == data.length) ? data : java.util.Arrays.copyOf(data, length);
	}

	/**
	 * A packet holding the rest of t; t is advanced to its end.
	 */
	public TvPacket(TvPacket t)
	{
		this(t, t.togo());
	}

	/**
	 * A packet holding the next length bytes of t; t is advanced past them.
	 * If t has fewer bytes left, or length is negative, the packet is empty
	 * and not valid, and t is left where it was.
	 */
	public TvPacket(TvPacket t, int length)
	{
		if (length < 0 || t.togo() < length)
		{
			valid = false;
			return;
		}
		data = new byte[length];
		System.arraycopy(t.data, t.pos, data, 0, length);
		t.pos += length;
	}

	/**
	 * Replaces the contents by size zero bytes and moves to their start.
	 */
	public void alloc(int size)
	{
		data = new byte[size];
		pos = 0;
		bit = 0;
		valid = true;
	}

	public boolean isValid()
	{
		return valid;
	}

	/**
	 * The number of bytes left after the position.
	 */
	public int togo()
	{
		return data.length - pos;
	}

	/**
	 * The size of the packet in bytes.
	 */
	public int howBig()
	{
		return data.length;
	}

	/**
	 * A copy of the packet's bytes.
	 */
	public byte[] getData()
	{
		return data.clone();
	}

	/**
	 * A packet over the same bytes, positioned at their start.
	 */
	public TvPacket where()
	{
		return new TvPacket(data);
	}

	public TvPacket copy()
	{
		return new TvPacket(getData());
	}

	/**
	 * Writes the whole packet at t's position and advances t past it.
	 */
	public void write(TvPacket t)
	{
		System.arraycopy(data, 0, t.data, t.pos, data.length);
		t.pos += data.length;
	}

	/**
	 * Moves the position on by bytes; bytes written over are left as they are.
	 */
	public void advance(int bytes)
	{
		pos += bytes;
	}

	public void advanceBits(int bits)
	{
		bit += bits;
		pos += bit / 8;
		bit %= 8;
	}

	/**
	 * Ends a run of bit fields: a partly used byte is left behind.
	 */
	public void resetBits()
	{
		if (bit != 0)
		{
			pos++;
			bit = 0;
		}
	}

	public byte bitGetintel(int bits)
	{
		int v = 0;
		for (int i = 0; i < bits; i++)
		{
			v |= ((data[pos] >> bit) & 1) << i;
			advanceBits(1);
		}
		return (byte) v;
	}

	public void bitSetintel(int value, int bits)
	{
		for (int i = 0; i < bits; i++)
		{
			if (((value >> i) & 1) != 0)
				data[pos] |= (byte) (1 << bit);
			else
				data[pos] &= (byte) ~(1 << bit);
			advanceBits(1);
		}
	}

	public byte byteGetnetwork8()
	{
		return data[pos++];
	}

	public void byteSetnetwork8(byte v)
	{
		data[pos++] = v;
	}

	public short byteGetnetwork16()
	{
		return (short) get(2, false);
	}

	public void byteSetnetwork16(short v)
	{
		set(v, 2, false);
	}

	public int byteGetnetwork32()
	{
		return (int) get(4, false);
	}

	public void byteSetnetwork32(int v)
	{
		set(v, 4, false);
	}

	public int byteGetintel32()
	{
		return (int) get(4, true);
	}

	public void byteSetintel32(int v)
	{
		set(v, 4, true);
	}

	public long byteGetintel64()
	{
		return get(8, true);
	}

	public void byteSetintel64(long v)
	{
		set(v, 8, true);
	}

	private long get(int bytes, boolean intel)
	{
		if (togo() < bytes)
			throw new ArrayIndexOutOfBoundsException("TvPacket: " + bytes + " bytes wanted, " + togo() + " left");
		long v = 0;
		for (int i = 0; i < bytes; i++)
		{
			int shift = 8 * (intel ? i : bytes - 1 - i);
			v |= (data[pos + i] & 0xffL) << shift;
		}
		pos += bytes;
		return v;
	}

	private void set(long v, int bytes, boolean intel)
	{
		if (togo() < bytes)
			throw new ArrayIndexOutOfBoundsException("TvPacket: " + bytes + " bytes to write, " + togo() + " left");
		for (int i = 0; i < bytes; i++)
		{
			int shift = 8 * (intel ? i : bytes - 1 - i);
			data[pos + i] = (byte) (v >> shift);
		}
		pos += bytes;
	}

	public String getName()
	{
		return "TvPacket";
	}

	public void printTo(PacketWriter writer)
	{
		writer.field(8 * howBig(), "TvPacket", "data", hex());
	}

	public void printToStructurally(PacketWriter writer)
	{
		printTo(writer);
	}

	/**
	 * The packet's bytes read as UTF-8 text.
	 */
	public String toString()
	{
		return new String(getData(), StandardCharsets.UTF_8);
	}

	private String hex()
	{
		byte[] d = getData();
		StringBuilder sb = new StringBuilder(2 * d.length);
		for (byte b : d)
			sb.append(HEXDIGITS[(b >> 4) & 0xf]).append(HEXDIGITS[b & 0xf]);
		return sb.toString();
	}
}
