/*
 * Round-trips MUPP framing: messages written by MuppOutputStream or built by hand as MuppMessage
 * are serialised, then parsed back from a TvPacket or through a MuppMessageConnect and checked
 * field by field. Each message begins with a 32-bit network-order length, so a buffer holding
 * several messages is cut apart by reading that field and copying that many bytes. The tests also
 * cover MuppInputStream's mark and reset, the byte layout of an open message, and the rejection of
 * an id count that the bytes cannot hold.
 */
package com.jalnotor.tta.common.connection.mupp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.tta.common.connection.raw.RawClientConnect;
import com.jalnotor.tta.common.mupp.MuppID;
import com.jalnotor.tta.common.mupp.MuppMessage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import org.junit.Test;

/**
 * What a MuppOutputStream writes reads back on the other side as the same Genstruct message.
 */
public class MuppOutputStreamTest {

    /**
     * Builds a channel id. The value is narrowed to a short, so id(-2) carries 0xfffe and reads
     * back as -2.
     */
    private static MuppID id(int v) {
        MuppID id = new MuppID();
        id.id((short) v);
        return id;
    }

    @Test
    public void dataAndCloseMessagesReadBack() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        MuppOutputStream out = new MuppOutputStream(wire, id(0x1234));
        byte[] payload = {1, 2, 3, (byte) 0xff, 0};
        out.write(payload);
        // Taken after the write and before close, so it measures the data message alone; close
        // then appends a second message to the same buffer.
        int dataLength = wire.size();
        out.close();

        // As the receiving side does, each message is framed by its leading length field.
        byte[] all = wire.toByteArray();
        int length = new TvPacket(all).byteGetnetwork32();
        assertEquals(dataLength, length);
        // 4 + 1 + 2 + one 2-byte id + payload
        assertEquals(14, length);
        // Only the first length bytes are parsed, so the close message that follows cannot run
        // into the data message.
        XMuppMessage data = new XMuppMessage(new TvPacket(java.util.Arrays.copyOfRange(all, 0, length)));
        assertTrue(data.isValid());
        assertEquals(2, data.command());
        assertEquals(1, data.ids_length());
        Enumeration ids = data.ids().enumerator();
        assertEquals(0x1234, ((MuppID) ids.nextElement()).id());
        assertFalse(ids.hasMoreElements());
        assertArrayEquals(payload, data.data().getData());

        // The remainder must be exactly the close message: its howBig is checked against the bytes
        // left, so nothing may trail it.
        byte[] rest = java.util.Arrays.copyOfRange(all, length, all.length);
        MuppMessage close = new MuppMessage(new TvPacket(rest));
        assertTrue(close.isValid());
        assertEquals(3, close.command());
        assertEquals(0x1234, ((MuppID) close.ids().enumerator().nextElement()).id());
        assertEquals(rest.length, close.howBig());
    }

    /** The reading side numbers data on a channel whose open it never read, as a MuppOutputStream sends it. */
    @Test
    public void dataWithoutAnOpenReadsInSequence() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // The four bytes MUPP come first on the stream the connection reads, ahead of the two data
        // messages; no open message for id 5 is written at all.
        wire.write(new byte[] {'M', 'U', 'P', 'P'});
        MuppOutputStream out = new MuppOutputStream(wire, id(5));
        out.write(new byte[] {1});
        out.write(new byte[] {2});
        byte[] all = wire.toByteArray();
        // An unconnected Socket whose streams are overridden: reads come from the written bytes,
        // and anything the connection writes is discarded.
        MuppMessageConnect in = new MuppMessageConnect(new RawClientConnect(new Socket() {
            public InputStream getInputStream() { return new ByteArrayInputStream(all); }
            public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
        }));
        assertEquals(Long.valueOf(0), ((XMuppMessage) in.read()).getSequenceNumber(id(5)));
        assertEquals(Long.valueOf(1), ((XMuppMessage) in.read()).getSequenceNumber(id(5)));
    }

    @Test
    public void inputStreamReadsHighBytesAndResetsToMark() throws Exception {
        MuppInputStream in = new MuppInputStream(id(1));
        // Data is added for sequence 0. The 0xff must read as 255, not -1, because read returns
        // the byte unsigned and -1 would mean end of stream.
        in.addData(Long.valueOf(0), new byte[] {1, (byte) 0xff, 2});
        assertEquals(1, in.read());
        // Marked after the first byte, so reset goes back to the 0xff rather than to the start.
        in.mark(10);
        assertEquals(0xff, in.read());
        in.reset();
        assertEquals(0xff, in.read());
        assertEquals(2, in.read());
    }

    @Test
    public void openMessageKeepsByteOrderAndIgnoredBytes() {
        MuppMessage open = new MuppMessage();
        open.command((byte) 1);
        com.jalnotor.cid.genstruct.TvStructList ids = new com.jalnotor.cid.genstruct.TvStructList(MuppID.class);
        ids.add(id(7));
        ids.add(id(-2));
        open.ids(ids);
        open.ids_length((short) ids.length());
        open.ip(0x7f000001);
        open.port((short) 5307);
        open.protocol_type(9);
        byte[] bytes = open.getData();
        // That is 33 bytes: 4 for the length, 1 command, 2 for the id count, 4 for the two 2-byte
        // ids, and 22 after the ids holding the 10 skipped bytes, the marker and the fields set
        // above.
        assertEquals(4 + 1 + 2 + 4 + 22, bytes.length);
        // network order: the ip 127.0.0.1 stands as 7f 00 00 01 after the header, ids, 10 skipped
        // bytes and the 0xffff marker
        int ip = 4 + 1 + 2 + 4 + 10 + 2;
        // The ip starts at offset 23, so the byte before it is the marker's last 0xff, and bytes
        // 23 and 26 are the first and last of 7f 00 00 01.
        assertEquals((byte) 0xff, bytes[ip - 1]);
        assertEquals(0x7f, bytes[ip]);
        assertEquals(1, bytes[ip + 3]);

        MuppMessage back = new MuppMessage(new TvPacket(bytes));
        assertTrue(back.isValid());
        assertEquals(0x7f000001, back.ip());
        assertEquals(5307, back.port());
        assertEquals(9, back.protocol_type());
        Enumeration e = back.ids().enumerator();
        assertEquals(7, ((MuppID) e.nextElement()).id());
        assertEquals(-2, ((MuppID) e.nextElement()).id());
    }

    @Test
    public void idCountBeyondTheDataIsInvalid() {
        MuppMessage close = new MuppMessage();
        close.command((byte) 3);
        com.jalnotor.cid.genstruct.TvStructList ids = new com.jalnotor.cid.genstruct.TvStructList(MuppID.class);
        ids.add(id(1));
        close.ids(ids);
        // Declares three ids while only one is added, so the serialised count claims more id bytes
        // than follow and the parsed message must report itself invalid.
        close.ids_length((short) 3);
        assertFalse(new MuppMessage(new TvPacket(close.getData())).isValid());
    }
}
