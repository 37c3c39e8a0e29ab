/*
 * Checks OnlineServer's framing and protobuf helpers on in-memory streams. A frame is magic 0x24
 * 0x25, a 16-bit length, counter, command, an 8-byte session and the payload. readFrame must give
 * back what writeFrame wrote, or fail with an IOException subtype on broken input.
 */
package com.tf.core;

import static com.tf.core.WireTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class OnlineServerCodecTest {

    /** Job 21: a written frame reads back whole; the field writers give protobuf bytes. */
    @Test
    public void framesAndFieldsRoundTrip() throws Exception {
        ByteArrayOutputStream pb = new ByteArrayOutputStream();
        OnlineServer.putStringField(pb, 1, "ab");
        // -1 as a varint is its 64-bit two's complement: nine 0xff bytes and a final 0x01, ten
        // bytes in all.
        OnlineServer.putVarintField(pb, 2, -1L);
        OnlineServer.putBytesField(pb, 3, new byte[]{9});
        assertEquals("0a026162" + "10ffffffffffffffffff01" + "1a0109", WireDecode.hex(pb.toByteArray()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] session = bytes(1, 2, 3, 4, 5, 6, 7, 8, 9);
        // The session has nine bytes, but only the first eight go on the wire.
        OnlineServer.writeFrame(out, 0x0102, 1048, session, pb.toByteArray());
        byte[] wire = out.toByteArray();
        // Length 0x0020 = 32 covers 14 bytes of length, counter, command and session, plus the
        // 18-byte payload (4 + 11 + 3). 1048 is 0x0418.
        assertEquals("2425" + "0020" + "0102" + "0418", WireDecode.hex(java.util.Arrays.copyOf(wire, 8)));
        ByteArrayInputStream in = new ByteArrayInputStream(wire);
        OnlineServer.Frame f = OnlineServer.readFrame(in);
        assertEquals(0x0102, f.counter);
        assertEquals(1048, f.cmd);
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8), f.session);
        assertArrayEquals(pb.toByteArray(), f.pb);
        // At a clean end of stream, before any byte of a next frame, readFrame returns null
        // instead of throwing.
        assertNull(OnlineServer.readFrame(in));
    }

    /** Bad magic and short frames are errors; a frame cut off is EOF. */
    @Test
    public void rejectsBrokenFrames() throws Exception {
        // Input cut off in the magic, the length or the body gives EOFException. A wrong second
        // magic byte, or a length below the 14-byte minimum, gives a plain IOException.
        Object[][] cases = {
                {bytes(0x24), EOFException.class},
                {bytes(0x24, 0x26, 0, 14), IOException.class},
                {bytes(0x24, 0x25, 0), EOFException.class},
                {bytes(0x24, 0x25, 0, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), IOException.class},
                {bytes(0x24, 0x25, 0, 16, 0, 1, 0, 2), EOFException.class},
        };
        for (Object[] c : cases) {
            try {
                OnlineServer.readFrame(new ByteArrayInputStream((byte[]) c[0]));
                fail("accepted " + WireDecode.hex((byte[]) c[0]));
            } catch (IOException e) {
                // The exact class is compared, since EOFException is itself an IOException and
                // would pass a looser check.
                assertEquals(WireDecode.hex((byte[]) c[0]), c[1], e.getClass());
            }
        }
    }

    /** pbVarintField skips other wire types and gives -1 when absent or at a group. */
    @Test
    public void findsVarintFieldPastOtherTypes() {
        // A fixed64, a length-delimited field 2, a fixed32 field 2 and an empty field 1 come
        // before field 2 as the varint 300. The lookup must therefore skip by wire type and match
        // only a varint field 2.
        byte[] pb = bytes(0x09, 1, 2, 3, 4, 5, 6, 7, 8, 0x12, 0x01, 0x00, 0x15, 1, 2, 3, 4,
                0x0a, 0x00, 0x10, 0xac, 0x02);
        assertEquals(300, OnlineServer.pbVarintField(pb, 2));
        assertEquals(-1, OnlineServer.pbVarintField(pb, 7));
        // 0x0b opens a group; the scan stops there with -1 even though a varint field 2 follows.
        assertEquals(-1, OnlineServer.pbVarintField(bytes(0x0b, 0x10, 0x01), 2));
        // Prints at most the given number of bytes, space-separated, and adds ' ...' when more
        // remain.
        assertEquals("00 01 ...", OnlineServer.hex(bytes(0, 1, 2), 2));
    }
}
