package com.sun.sgd.directoryservices.core.util;

/**
 * Note that this class is not a complete BER parser, but is a near stateless (apply it however you want.)  This is implemented purely to support the LDAP building in DS in the simplest, most direct
 * method possible.  Use only for reading.
 *
 */
public class BERParser {
    public static final int INDEX_TYPE = 0;
    public static final int INDEX_LENGTH = 1;
    public static final int INDEX_CONTENT = 2;

    // TAGS for "types"
    public static final int TYPE_INTERGER = 0x02; // 2
    public static final int TYPE_ENUMERATED = 0x0A; // 10
    public static final int TYPE_SEQUENCE = 0x10; // 16

    //TYPE STUFF

    public static final int TYPE_MASK = 0x1F; // 00011111

    // Primitive/Constructed bit mask

    public static final int PC_MASK = 0x20; // 00100000

    // Classes

    public static final int CLASS_UNIVERSAL = 0x00; // 00000000

    public static final int CLASS_APPLICATION = 0x01; // 00000001

    public static final int CLASS_CONTEXT = 0x02; // 00000010

    public static final int CLASS_PRIVATE = 0x03; // 00000011

    public static final int LENGTH_UNKNOWN = -1;

    // Special length: 0
    public static final int LENGTH_NO_CONTENT = 0x00; // 000

    // Length Bytes stuff

    public static final int LENGTH_LENGTH_MASK = 0x7f; // 01111111

    public static final int LENGTH_MULTIBYTE_MASK = 0x80; // 10000000

    /**
     * get the byte length and return the array index of the content.
     */
    public static int getContentIndex(byte[] bytes, int index) {
        // The length byte always sits right after a single tag byte; multi-byte tags are not
        // handled.
        byte len = bytes[index + INDEX_LENGTH];

        // With a long-form length, e.g. 0x82, two more length bytes follow, so content starts at
        // index + 2 + 2.
        if (isMultiByteLength(len))
            return index + getLengthOfLength(len) + 2; // skip the tag byte,
                                                       // the length byte and
                                                       // the length-of-length
                                                       // bytes

        return index + 2;
    }

    /**
     * @param expectedType
     *            The type as represented as an int (<code>int</code>)
     */
    public static boolean isOfType(int expectedType, byte[] bytes, int index) {
        return (expectedType == getTypeAsInt(bytes[index]));
    }

    /**
     * Reads the content as an unsigned big-endian integer, so a set top bit never makes the result
     * negative.
     */
    public static Number getNumericContent(byte[] bytes, int index) {
        int length = getLength(bytes, index);
        int cIndex = getContentIndex(bytes, index);

        int byteVal;
        int lshift;
        long ret = 0;

        for (int i = 0; i < length; i++) {
            byteVal = getUnsignedInt(bytes[cIndex + i]);
            // The first byte gets the largest shift: for length 2, bytes 0x01 0x00 give 1 << 8 =
            // 256.
            lshift = ((length - (i + 1)) * 8);
            // The shift is done in long, so content of up to eight bytes
            // fits the result.
            ret += ((long) byteVal << lshift);
        }

        return Long.valueOf(ret);
    }

    public static int getLength(byte[] bytes, int index) {
        // This reduces to index, the tag position, so startIndex + 1 is the length byte.
        int startIndex = index + INDEX_LENGTH - 1;
        byte len = bytes[startIndex + 1];

        // A short-form length is just the unsigned byte value, 0 to 127.
        int length = getUnsignedInt(len);

        if (BERParser.isMultiByteLength(len)) {
            int lengthOfLength = BERParser.getLengthOfLength(len);

            // Long form with a zero count, byte 0x80, is the indefinite length and gives
            // LENGTH_UNKNOWN.
            if (lengthOfLength > 0) {
                length = 0;
                for (int i = 1; i <= lengthOfLength; i++) {
                    int byteInt = getUnsignedInt(bytes[startIndex + 1 + i]);
                    // Length bytes are big-endian: 0x82 0x01 0x2C gives 0x012C = 300.
                    length += byteInt << (lengthOfLength - i) * 8;
                }
            } else
                length = LENGTH_UNKNOWN;
        }
        return length;
    }

    public static boolean isMultiByteLength(byte length) {
        int unsignedLength = getUnsignedInt(length);
        return ((unsignedLength & LENGTH_MULTIBYTE_MASK) == LENGTH_MULTIBYTE_MASK);
    }

    /**
     * Pulls the number of bytes that tells you the number of bytes of your
     * length which will bring you to the actual content for this BER element
     */
    public static int getLengthOfLength(byte length) {
        // Only the low seven bits count; the high bit just marks the long form.
        return (int) length & LENGTH_LENGTH_MASK;
    }

    public static int getTypeAsInt(byte type) {
        return (int) type & TYPE_MASK;
    }

    public static int getUnsignedInt(byte b) {
        // Java bytes are signed, so 0xFF would otherwise widen to -1.
        return b & 0xff; // zero out the top 24 bits of the int
    }

    public static boolean isConstructedType(byte type) {
        return ((type & PC_MASK) != 0);
    }

    public static int getClass(byte type) {
        // The top two tag bits give the class, 0 to 3, matching the CLASS_ constants.
        return (type & 0xC0) >> 6;
    }
}
