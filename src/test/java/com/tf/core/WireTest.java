/*
 * Checks Wire's field writers and parser. Values written with putInt32, putInt64, putBool and
 * putString parse back into a field list, and accessors pick fields by number and wire type.
 * Groups are skipped, and malformed input throws Wire.DecodeException.
 */
package com.tf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class WireTest {

    /**
     * Turns int literals into bytes, so values above 0x7f need no casts; the other codec tests
     * import it.
     */
    static byte[] bytes(int... b) {
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) out[i] = (byte) b[i];
        return out;
    }

    /** Job 15: encoded fields parse back with their accessors. */
    @Test
    public void encodesAndParsesFields() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Wire.putInt32(out, 1, 300);
        Wire.putInt64(out, 2, -1L);
        Wire.putBool(out, 3, true);
        Wire.putString(out, 4, "é");
        Wire.putInt32(out, 1, 7);
        byte[] data = out.toByteArray();
        // 300 as a varint is 0xac 0x02: the low seven bits 0x2c with the continuation bit set,
        // then 2 for 256.
        assertEquals("08ac02", WireDecode.hex(java.util.Arrays.copyOf(data, 3)));
        // Sizes: 300 in three bytes, int64 -1 in eleven (tag plus ten), the bool in two, é in four
        // (tag, length and two UTF-8 bytes), and 7 in two.
        assertEquals(3 + 11 + 2 + 4 + 2, data.length);

        List<Wire.Field> f = Wire.parse(data);
        assertEquals(5, f.size());
        // Field 1 appears twice, and varintOf returns the later value, 7.
        assertEquals(7, Wire.varintOf(f, 1, 0));
        assertEquals(-1L, Wire.varintOf(f, 2, 0));
        assertTrue(Wire.hasField(f, 3));
        assertEquals("é", Wire.stringOf(f, 4));
        // An absent field gives the supplied default.
        assertEquals(99, Wire.varintOf(f, 9, 99));

        List<Wire.Field> fixed = Wire.parse(bytes(0x09, 1, 2, 3, 4, 5, 6, 7, 0x88, 0x15, 0x78, 0x56, 0x34, 0x12));
        // Fixed-width fields are read little-endian.
        assertEquals(0x8807060504030201L, fixed.get(0).fixed64);
        assertEquals(0x12345678, fixed.get(1).fixed32);
    }

    /** Wrong wire types give the default or null; a bad UTF-8 string is a decode failure. */
    @Test
    public void accessorsCheckWireType() throws Exception {
        List<Wire.Field> f = Wire.parse(bytes(0x0a, 0x01, 0x41, 0x10, 0x05, 0x1a, 0x01, 0xff));
        // Field 1 is length-delimited, so varintOf falls back to the default. stringOf on the
        // varint field 2 gives null, while field 3 holds 0xff, which is not UTF-8, so it throws.
        assertEquals(-5, Wire.varintOf(f, 1, -5));
        assertNull(Wire.stringOf(f, 2));
        try {
            Wire.stringOf(f, 3);
            fail();
        } catch (Wire.DecodeException expected) {
        }
    }

    /** Groups are skipped whole; other wire-format faults are rejected. */
    @Test
    public void groupsAndMalformedInput() throws Exception {
        // 0x13 opens group 2 and 0x14 closes it. The varint inside is skipped with the group,
        // leaving only field 4 = 2.
        List<Wire.Field> f = Wire.parse(bytes(0x13, 0x08, 0x01, 0x14, 0x20, 0x02));
        assertEquals(1, f.size());
        assertEquals(2, Wire.varintOf(f, 4, 0));

        // In order: a tag with no value, an overlong varint, a length past the end, wire type 6,
        // field 0, a stray group end, an unclosed group, a group closed under another field
        // number, and a truncated fixed32.
        String[] bad = {"08", "08ffffffffffffffffffffff01", "0a05414243", "0e", "0001", "14",
                "130801", "1324", "0d0102"};
        for (String hex : bad) {
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            try {
                Wire.parse(data);
                fail("accepted " + hex);
            } catch (Wire.DecodeException expected) {
            }
        }
    }
}
