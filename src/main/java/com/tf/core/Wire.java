package com.tf.core;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Minimal protobuf wire-format codec.
 *
 * Encodes varint and length-delimited fields, and decodes varint, fixed32,
 * fixed64 and length-delimited fields into a generic {@link Field} list
 * with typed accessors. Group wire types (3/4) are accepted on decode and
 * skipped, but never produced by the encoder.
 */
public final class Wire
{
    private Wire() {}

    /* ---------------------------------------------------------------
     * Low-level encode primitives.
     * ------------------------------------------------------------- */

    public static void putVarint(ByteArrayOutputStream out, long v)
    {
        // Wire-format varints are unsigned: a 64-bit value can have its
        // sign bit set and must still use 10 groups (the `>>>` ensures
        // the loop terminates; `>>` would sign-extend forever at -1).
        while (true)
        {
            int b = (int) (v & 0x7F);
            v >>>= 7;
            if (v == 0) { out.write(b); return; }
            out.write(b | 0x80);
        }
    }

    public static void putTag(ByteArrayOutputStream out, int fnum, int wt)
    {
        putVarint(out, ((long) fnum << 3) | (wt & 7));
    }

    public static void putInt32(ByteArrayOutputStream out, int fnum, int v)
    {
        putTag(out, fnum, 0);
        putVarint(out, v);
    }

    public static void putInt64(ByteArrayOutputStream out, int fnum, long v)
    {
        putTag(out, fnum, 0);
        putVarint(out, v);
    }

    public static void putBool(ByteArrayOutputStream out, int fnum, boolean v)
    {
        putTag(out, fnum, 0);
        putVarint(out, v ? 1 : 0);
    }

    public static void putBytes(ByteArrayOutputStream out, int fnum, byte[] data)
    {
        putTag(out, fnum, 2);
        putVarint(out, data.length);
        out.write(data, 0, data.length);
    }

    public static void putString(ByteArrayOutputStream out, int fnum, String s)
    {
        putBytes(out, fnum, s.getBytes(StandardCharsets.UTF_8));
    }

    /* ---------------------------------------------------------------
     * Decoding.
     * ------------------------------------------------------------- */

    public static final class Field
    {
        public final int num;
        public final int wt;      // 0 varint, 1 fixed64, 2 len, 5 fixed32
        public long varint;       // wt 0
        public long fixed64;      // wt 1 (raw bits)
        public int fixed32;       // wt 5
        public byte[] bytes;      // wt 2

        Field(int num, int wt) { this.num = num; this.wt = wt; }
    }

    public static final class DecodeException extends Exception
    {
        public DecodeException(String m) { super(m); }
    }

    /** Parse a serialized message into its top-level fields (order preserved). */
    public static List<Field> parse(byte[] data) throws DecodeException
    {
        List<Field> out = new ArrayList<>();
        Cursor c = new Cursor(data);
        parseInto(c, out, 0);
        if (c.pos != data.length) throw new DecodeException("trailing bytes");
        return out;
    }

    private static void parseInto(Cursor c, List<Field> out, int groupField) throws DecodeException
    {
        while (c.pos < c.data.length)
        {
            long tag = c.readVarint();
            int fnum = (int) (tag >>> 3);
            int wt = (int) (tag & 7);
            if (fnum <= 0) throw new DecodeException("invalid field number");
            if (wt == 4) // end group
            {
                if (groupField == 0 || fnum != groupField) throw new DecodeException("unexpected end group");
                return;
            }
            Field f = new Field(fnum, wt);
            switch (wt)
            {
                case 0: f.varint = c.readVarint(); break;
                case 1:
                {
                    byte[] b = c.readBytes(8);
                    long v = 0;
                    for (int i = 7; i >= 0; i--) v = (v << 8) | (b[i] & 0xFFL);
                    f.fixed64 = v;
                    break;
                }
                case 2:
                {
                    long len = c.readVarint();
                    if (len < 0 || len > Integer.MAX_VALUE) throw new DecodeException("length too large");
                    f.bytes = c.readBytes((int) len);
                    break;
                }
                case 5:
                {
                    byte[] b = c.readBytes(4);
                    f.fixed32 = (b[0] & 0xFF) | ((b[1] & 0xFF) << 8)
                        | ((b[2] & 0xFF) << 16) | ((b[3] & 0xFF) << 24);
                    break;
                }
                case 3:
                {
                    // Group: parse children until the matching end-group and
                    // discard them; the group itself is not recorded.
                    List<Field> sub = new ArrayList<>();
                    parseInto(c, sub, fnum);
                    continue;
                }
                default: throw new DecodeException("invalid wire type " + wt);
            }
            out.add(f);
        }
        if (groupField != 0) throw new DecodeException("unterminated group");
    }

    /* ---------------------------------------------------------------
     * Field accessors used by the message classes.
     * ------------------------------------------------------------- */

    public static long varintOf(List<Field> fields, int fnum, long def)
    {
        Field f = last(fields, fnum);
        return (f == null || f.wt != 0) ? def : f.varint;
    }

    public static boolean hasField(List<Field> fields, int fnum)
    {
        return last(fields, fnum) != null;
    }

    /** Strict UTF-8: corrupt string fields surface as decode failures. */
    public static String stringOf(List<Field> fields, int fnum) throws DecodeException
    {
        Field f = last(fields, fnum);
        return (f == null || f.wt != 2) ? null : utf8String(f.bytes);
    }

    /** Strict UTF-8 decode as used for string fields. */
    public static String utf8String(byte[] bytes) throws DecodeException
    {
        CharsetDecoder d = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT);
        try
        {
            return d.decode(ByteBuffer.wrap(bytes)).toString();
        }
        catch (CharacterCodingException e)
        {
            throw new DecodeException("invalid UTF-8 in string field");
        }
    }

    public static Field last(List<Field> fields, int fnum)
    {
        Field r = null;
        for (Field f : fields) if (f.num == fnum) r = f; // proto merge: last wins
        return r;
    }

    private static final class Cursor
    {
        final byte[] data;
        int pos;
        Cursor(byte[] d) { data = d; }

        long readVarint() throws DecodeException
        {
            long result = 0;
            int shift = 0;
            while (true)
            {
                // EOF inside a varint is malformed wire data and is
                // reported as a DecodeException.
                if (pos >= data.length) throw new DecodeException("truncated varint");
                int b = data[pos++] & 0xFF;
                result |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) break;
                shift += 7;
                if (shift >= 70) throw new DecodeException("varint too long");
            }
            return result;
        }
        byte[] readBytes(int n) throws DecodeException
        {
            if (n < 0 || n > data.length - pos) throw new DecodeException("length overrun");
            byte[] out = new byte[n];
            System.arraycopy(data, pos, out, 0, n);
            pos += n;
            return out;
        }
        void skip(int n) throws DecodeException
        {
            if (pos + n > data.length) throw new DecodeException("length overrun");
            pos += n;
        }
    }
}
