// Stand-in for the Oracle LDAP BER utilities (oracle.ldap.util.ber), which no registry serves: only what 008_sun calls.
package oracle.ldap.util.ber;

/** Reads BER elements (X.690) from a part of a byte array, one after the other. */
public class BERDecoder {

    private final byte[] buf;
    private int pos;
    private final int end;

    public BERDecoder(byte[] buf, int offset, int length) {
        this.buf = buf;
        this.pos = offset;
        this.end = offset + length;
    }

    /** Reads an INTEGER (tag 0x02) of up to four content bytes, two's complement, most significant first. */
    public int parseInt() throws DecodeException {
        if (pos >= end || buf[pos] != 0x02) {
            throw new DecodeException("No INTEGER at offset " + pos);
        }
        pos++;
        int length = parseLength();
        if (length < 1 || length > 4 || pos + length > end) {
            throw new DecodeException("Bad INTEGER length " + length);
        }
        int value = buf[pos++]; // the sign comes from the first byte
        for (int i = 1; i < length; i++) {
            value = (value << 8) | (buf[pos++] & 0xff);
        }
        return value;
    }

    private int parseLength() throws DecodeException {
        if (pos >= end) {
            throw new DecodeException("No length at offset " + pos);
        }
        int first = buf[pos++] & 0xff;
        if (first < 0x80) {
            return first;
        }
        int bytes = first & 0x7f;
        if (bytes == 0 || bytes > 4 || pos + bytes > end) {
            throw new DecodeException("Bad length at offset " + (pos - 1));
        }
        int length = 0;
        for (int i = 0; i < bytes; i++) {
            length = (length << 8) | (buf[pos++] & 0xff);
        }
        return length;
    }
}
