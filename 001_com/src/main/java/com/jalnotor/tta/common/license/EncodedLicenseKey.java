package com.jalnotor.tta.common.license;

import com.jalnotor.tta.server.license.LicenseValues;

import java.util.Enumeration;

/**
 * Superclass for implementations of LicenseKey which decode
 * their encoded form from a String.
 *
 * @see LicenseKey
 */
public abstract class EncodedLicenseKey extends LicenseKey
{
	static class LicTypeEnum implements Enumeration
	{
		private boolean[]	flags;
		private boolean		atStart;
		private int			nextElement;

		public LicTypeEnum(boolean[] elements)
		{
			flags = elements;
			atStart = true;
			findNextElement();
		}

		public boolean hasMoreElements()
		{
			return nextElement < flags.length;
		}

		public Object nextElement()
		{
			int result = nextElement;
			findNextElement();
			return LicenseValues.stringOfComponent(result);
		}

		private void findNextElement()
		{
			if (atStart)
				nextElement = 0;
			else
				nextElement += 1;
			atStart = false;

			while (nextElement < flags.length)
			{
				if (flags[nextElement])
					break;
				else
					nextElement += 1;
			}
		}
	}

	int streamRegister;
	protected int rawdata[];
	private static final int privateKey = 0x5B9E;
	private static final int MULTIPLIER = 26;

	/** Current calculated value of the checksum. */
	protected int crc;


	protected void updateCRC(int bit)
	{
		// Bit-processing CRC algorithm
		int xorbit = (crc >> 15) ^ bit;			/* Exclusive OR the input data with the CRC MSB to get the xor bit */
		crc = crc <<1;						/* Shift CRC one bit */
		crc = crc & 0xffff;					/* remove any bits above bit 15 */		
		if (xorbit == 1)
		  crc = crc ^ 0x1021;				/* flip the polynomial */
	}

	/**
	 * Adds small integer to 14 byte array.
	 * @param arg the small integer
	 */
	protected void addWithCarry(int arg)
	{
		int carry = 0;

		for (int i = 13; i > -1; i--)
		{
			int added = rawdata[i] + carry;
			if (i == 13)
			{
				added = added + arg;
			}
			carry = added / 256;
			rawdata[i] = (added & 0xFF);
		}
	}

	/**
	 * Multiplies 14 byte array by constant factor.
	 */
	protected void multiplyDataByFactor()
	{
		int product = 0;
		int carry = 0;

		for (int i = 13; i > -1; i--)
		{
			product = (rawdata[i] * MULTIPLIER) + carry;
			carry = product / 256;
			rawdata[i] = (product & 0xFF);
		}
	}

	/**
	 * Decrypts the byte array.
	 */
	protected void decrypt()
	{
		streamRegister = ((rawdata[0] << 8) | rawdata[1]) ^ privateKey;
		// a zero register would only ever produce zero bits
		if (streamRegister == 0)
		{
			streamRegister = 1;
		}

		for (int i = 2; i < 14; i++)
		{
			rawdata[i] ^= streamGenerateByte();
		}
	}

	private int streamGenerator()
	{
		int inBit = streamRegister & 1;

		if (inBit == 1)
		{
			streamRegister ^= 0x8016;
		}

		streamRegister >>= 1;
		if (inBit == 1)
		{
			streamRegister |= 0x8000;
		}

		return inBit;
	}

	private int streamGenerateByte()
	{
		int out = 0;
		for (int i = 7; i >= 0; i--)
		{
			int bit = streamGenerator();
			out |= bit << i;
		}

		return out;
	}
}
