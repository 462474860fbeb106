/*
 * Acts as the server side of a SKID exchange by relaying each step to a remote peer over a pair of
 * byte streams. getBobsSKIDMark sends Alice's random bytes and identity, then reads back a random
 * value and MAC whose lengths come from the constructor, followed by an identity.
 * authenticateAlicesMAC sends Alice's MAC and reads a one-byte verdict from the peer.
 */
package com.jalnotor.tta.common.connection;

import com.jalnotor.cid.security.skid.AuthenticationException;
import com.jalnotor.cid.security.skid.ISKIDServer;
import com.jalnotor.cid.security.skid.SKIDMark;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

public class NegotiateSkidServer implements ISKIDServer {

	private InputStream in;
	private OutputStream out;
	private int macLength;
	private int randLength;

	public static final String ENCODING = "ascii";

	public NegotiateSkidServer(InputStream in, OutputStream out, int macLength, int randLength) {
		super();

		this.in = in;
		this.out = out;
		this.macLength = macLength;
		this.randLength = randLength;

	}

	@Override
	public boolean authenticateAlicesMAC(byte[] alicesMAC)
			throws AuthenticationException {

		try {

			this.out.write(alicesMAC);

			// a positive reply byte means the MAC was accepted
			this.out.flush();
			// A zero byte and end of stream (-1) both count as rejection.
			return (this.in.read() > 0);
		}

		catch (IOException e) {
			// Stream failures surface as AuthenticationException, so callers handle a single
			// exception type.
			throw new AuthenticationException("Protocol Error: Caught exception - " + e);
		}
	}

	@Override
	public SKIDMark getBobsSKIDMark(byte[] alicesRand, String identity)
			throws AuthenticationException {
		try {

			this.out.write(alicesRand);
			this.out.write(identity.getBytes(ENCODING));

			// the identity is terminated by a newline
			this.out.write('\n');
			this.out.flush();

			byte[] bobsRand = new byte[this.randLength];

			int count = this.randLength;
			int bytesRead;

			do {

				// The offset skips bytes already filled. For example, with randLength 16 and a
				// first read of 10 bytes, count drops to 6 and the next read fills offsets 10 to
				// 15. A read returning 0 simply loops.
				bytesRead = this.in.read(bobsRand, (this.randLength - count), count);
				if (bytesRead > 0) {
					count -= bytesRead;
				} else if (bytesRead == -1) {
					throw new AuthenticationException("Protocol Error: Rand length wrong");
				}

			} while (count > 0);

			count = this.macLength;

			byte[] bobsMAC = new byte[this.macLength];

			do {

				bytesRead = this.in.read(bobsMAC, (this.macLength - count), count);

				if (bytesRead > 0) {
					count -= bytesRead;
				} else if (bytesRead == -1) {
					throw new AuthenticationException("Protocol Error: Mac length wrong");
				}

			} while (count > 0);

			byte[] b = new byte[1];
			b[0] = (byte) 0;

			int countOfBytesRead;

			StringBuilder builder = new StringBuilder();

			// read Bob's identity up to the terminating newline or end of stream
			countOfBytesRead = this.in.read(b, 0, 1);
			do {

				// End of stream before a newline keeps whatever was read so far, which may be an
				// empty identity.
				if (countOfBytesRead == -1) {
					break;
				} else if (countOfBytesRead == 1) {

					if (b[0] == '\n') {
						break;
					} else {
						builder.append(new String(b, ENCODING));
					}
				}

				countOfBytesRead = this.in.read(b, 0, 1);

			} while (true);

			String bobsID = builder.toString();

			return new SKIDMark(bobsRand, bobsID, bobsMAC);
		}

		catch (IOException e) {
			throw new AuthenticationException("Protocol Error: Caught exception - " + e);
		}

	}

	public int getRandLength() {
		return this.randLength;
	}

	public int getMACLength() {
		return this.macLength;
	}

	/**
	 * Does nothing, since MAC verification is left to the peer's reply in authenticateAlicesMAC.
	 */
	@Override
	public void initialise(Key key, String algorithm) throws InvalidKeyException,
			NoSuchAlgorithmException {
	}
}
