package com.jalnotor.cid.common;

/** Base64 (RFC 2045 alphabet) for keys, certificates, cookies and serialized data: bytes to one line
 * of text and back.  Decoding skips line breaks and other characters outside the alphabet.
 */
public class Base64
{
	public static String encode(byte[] data) { return java.util.Base64.getEncoder().encodeToString(data); }

	public static byte[] decode(String text) { return java.util.Base64.getMimeDecoder().decode(text); }
}
