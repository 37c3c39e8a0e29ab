/*
 * Checks WireDecode. tryDecode guesses a readable field tree from protobuf bytes without a schema,
 * and fails whole with no lines when the bytes do not parse. hexdump prints offset, hex and ascii
 * columns.
 */
package com.tf.core;

import static com.tf.core.WireTest.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class WireDecodeTest {

    /** Job 16: a schema-less guess of strings, numbers, nested messages and raw bytes. */
    @Test
    public void guessesFieldTree() {
        // Field 2 holds 0x0a 0x02 'hi', which parses as a message and is shown nested. Field 5
        // holds 0xff 0x00, which is neither a message nor UTF-8, so it stays raw bytes.
        byte[] data = bytes(0x08, 0x96, 0x01, 0x12, 0x04, 0x0a, 0x02, 0x68, 0x69,
                0x1d, 0x01, 0x00, 0x00, 0x00, 0x21, 1, 0, 0, 0, 0, 0, 0, 0x80,
                0x2a, 0x02, 0xff, 0x00);
        WireDecode.Result r = WireDecode.tryDecode(data);
        assertTrue(r.ok);
        // Fixed-width fields show their little-endian value, then the raw bytes. With 0x80 as the
        // top byte, the i64 value is 2^63 + 1, printed unsigned.
        assertEquals(Arrays.asList(
                "f1 varint = 150",
                "f2 msg[4]:",
                "  f1 str[2] = \"hi\"",
                "f3 i32 = 1 (01000000)",
                "f4 i64 = 9223372036854775809 (0100000000000080)",
                "f5 bytes[2] = ff00"), r.lines);
    }

    /** Groups, field 0, overlong varints and short payloads are not protobuf. */
    @Test
    public void rejectsWhatIsNotProtobuf() {
        // In order: a group start, field number 0, a length past the end, a fixed32 with only two
        // bytes, and a varint longer than ten bytes.
        byte[][] bad = {bytes(0x0b), bytes(0x00, 0x01), bytes(0x0a, 0x05, 0x41),
                bytes(0x0d, 1, 2), bytes(0x08, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0x01)};
        for (byte[] b : bad) {
            WireDecode.Result r = WireDecode.tryDecode(b);
            assertFalse(WireDecode.hex(b), r.ok);
            assertTrue(r.lines.isEmpty());
        }
    }

    @Test
    public void hexdumpShowsOffsetsHexAsciiAndTruncation() {
        byte[] data = new byte[20];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (0x41 + i);
        data[1] = 0x00;
        // Shows 18 of 20 bytes at 16 per row. The short second row is padded so its ascii column
        // lines up, 0x00 prints as a dot, and the 2 bytes left out are counted.
        assertEquals("  000000  41 00 43 44 45 46 47 48 49 4a 4b 4c 4d 4e 4f 50   A.CDEFGHIJKLMNOP\n"
                + "  000010  51 52                                             QR\n"
                + "  ... (2 more bytes)", WireDecode.hexdump(data, 16, 18));
    }
}
