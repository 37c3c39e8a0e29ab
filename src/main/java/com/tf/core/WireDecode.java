/*
 * Guesses the structure of protobuf wire bytes without a schema and renders bytes as a hexdump.
 * tryDecode walks tag/value pairs and turns each field into one indented text line. A
 * length-delimited payload is shown as a quoted string if it is printable UTF-8. Otherwise it is
 * decoded recursively as a nested message, up to maxDepth, and failing that it is shown as a hex
 * preview. Any malformed structure makes the whole level fail, so the caller falls back to a
 * plainer rendering. hexdump works on its own and does not use the decoder.
 */
package com.tf.core;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic protobuf wire-format inference: decodes bytes into a
 * field-tree guess (field numbers, wire types, printable strings,
 * nested messages) WITHOUT any schema, and renders a hexdump.
 */
public final class WireDecode
{
    private WireDecode() {}

    /**
     * When ok is false, lines is always an empty list, because every failure path goes through
     * fail().
     */
    public static final class Result
    {
        public final boolean ok;
        public final List<String> lines;

        Result(boolean ok, List<String> lines)
        {
            this.ok = ok;
            this.lines = lines;
        }
    }

    /**
     * Starts at depth 0 with a maximum depth of 4, so payloads nested up to four levels below the
     * top can still be expanded.
     */
    public static Result tryDecode(byte[] data) { return tryDecode(data, 0, 4); }

    public static Result tryDecode(byte[] data, int depth, int maxDepth)
    {
        List<String> lines = new ArrayList<>();
        int pos = 0;
        try
        {
            while (pos < data.length)
            {
                long[] tagRes = varint(data, pos);
                long tag = tagRes[0];
                pos = (int) tagRes[1];
                long fieldNum = tag >>> 3;
                int wt = (int) (tag & 7);
                // A field number of 0 or above 100000 makes the whole buffer count as not a
                // message.
                if (fieldNum == 0 || fieldNum > 100000) return fail();
                String ind = indent(depth);

                if (wt == 0)
                {
                    long[] v = varint(data, pos);
                    pos = (int) v[1];
                    // Printed unsigned, so a negative int64 encoded as ten bytes, such as -1,
                    // shows as 18446744073709551615.
                    lines.add(ind + "f" + fieldNum + " varint = " + Long.toUnsignedString(v[0]));
                }
                else if (wt == 1)
                {
                    // This bounds check runs before slice, because an out-of-range arraycopy would
                    // throw an exception that the TooLong handler does not catch.
                    if (pos + 8 > data.length) return fail();
                    byte[] b = slice(data, pos, 8);
                    pos += 8;
                    long x = 0;
                    // Bytes are assembled little-endian: 01 00 00 00 00 00 00 00 gives 1.
                    for (int i = 7; i >= 0; i--) x = (x << 8) | (b[i] & 0xFFL);
                    lines.add(ind + "f" + fieldNum + " i64 = " + Long.toUnsignedString(x) + " (" + hex(b) + ")");
                }
                else if (wt == 5)
                {
                    if (pos + 4 > data.length) return fail();
                    byte[] b = slice(data, pos, 4);
                    pos += 4;
                    // Masking with 0xFFL keeps the value unsigned, so ff ff ff ff prints as
                    // 4294967295 instead of -1.
                    long x = (b[0] & 0xFFL) | ((b[1] & 0xFFL) << 8) | ((b[2] & 0xFFL) << 16) | ((b[3] & 0xFFL) << 24);
                    lines.add(ind + "f" + fieldNum + " i32 = " + x + " (" + hex(b) + ")");
                }
                else if (wt == 2)
                {
                    long[] lr = varint(data, pos);
                    pos = (int) lr[1];
                    long len = lr[0];
                    // len can be negative when its varint sets the top bit. After this check the
                    // int cast cannot overflow, since len is at most the remaining byte count.
                    if (len < 0 || len > data.length - pos) return fail();
                    int l = (int) len;
                    byte[] payload = slice(data, pos, l);
                    pos += l;

                    String s = tryUtf8(payload);
                    // Printable text wins over a nested-message reading. An empty payload decodes
                    // to "", which passes allPrintable, so it is shown as str[0] = "".
                    if (s != null && allPrintable(s))
                    {
                        lines.add(ind + "f" + fieldNum + " str[" + len + "] = \"" + s + "\"");
                        continue;
                    }
                    // Try nested message
                    if (depth < maxDepth && payload.length > 0)
                    {
                        Result sub = tryDecode(payload, depth + 1, maxDepth);
                        // If the sub-decode fails or yields no lines, control falls through to the
                        // hex preview below.
                        if (sub.ok && !sub.lines.isEmpty())
                        {
                            lines.add(ind + "f" + fieldNum + " msg[" + len + "]:");
                            lines.addAll(sub.lines);
                            continue;
                        }
                    }
                    // Only the first 32 bytes are shown, and "..." marks a longer payload: a
                    // 40-byte payload prints 32 bytes of hex plus "...".
                    int n = (int) Math.min(32, len);
                    lines.add(ind + "f" + fieldNum + " bytes[" + len + "] = "
                        + hex(slice(payload, 0, n)) + (len > 32 ? "..." : ""));
                }
                else
                {
                    // Wire types 3, 4, 6 and 7 all fail here. Groups are rejected, unlike in
                    // Wire.parse, which skips them.
                    return fail();
                }
            }
        }
        catch (TooLong e)
        {
            return fail();
        }
        if (pos != data.length) return fail();
        return new Result(true, lines);
    }

    private static Result fail() { return new Result(false, new ArrayList<>()); }

    private static String indent(int depth)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < depth; i++) b.append("  ");
        return b.toString();
    }

    // Returns {value, newPos}; throws TooLong on an overlong varint or one
    // cut off by the end of the data.
    private static long[] varint(byte[] d, int pos) throws TooLong
    {
        long v = 0;
        int shift = 0;
        while (pos < d.length)
        {
            int b = d[pos++] & 0xFF;
            // With shift at 63, the tenth byte contributes only its lowest bit, and its higher
            // bits are shifted out of the long.
            if (shift < 64) v |= (long) (b & 0x7f) << shift;
            shift += 7;
            if ((b & 0x80) == 0) return new long[]{v, pos};
            // This allows at most ten bytes; an eleventh continuation byte is rejected.
            if (shift >= 70) throw new TooLong();
        }
        throw new TooLong();
    }

    private static final class TooLong extends Exception {}

    private static byte[] slice(byte[] d, int pos, int len)
    {
        byte[] out = new byte[len];
        System.arraycopy(d, pos, out, 0, len);
        return out;
    }

    public static String hex(byte[] b)
    {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b)
        {
            sb.append(Character.forDigit((x >> 4) & 0xF, 16));
            sb.append(Character.forDigit(x & 0xF, 16));
        }
        return sb.toString();
    }

    private static String tryUtf8(byte[] b)
    {
        CharsetDecoder dec = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT);
        try
        {
            return dec.decode(ByteBuffer.wrap(b)).toString();
        }
        catch (CharacterCodingException e)
        {
            return null;
        }
    }

    private static boolean allPrintable(String s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Only ASCII 0x20–0x7E plus CR, LF and TAB count as printable. Any non-ASCII
            // character, such as é, rejects the string even though it is valid UTF-8.
            if (!((c >= ' ' && c < 127) || c == '\r' || c == '\n' || c == '\t')) return false;
        }
        return true;
    }

    public static String hexdump(byte[] data) { return hexdump(data, 16, 512); }

    /**
     * Classic {offset, hex columns, ascii} hexdump, truncated after limit bytes.
     */
    public static String hexdump(byte[] data, int width, int limit)
    {
        StringBuilder sb = new StringBuilder();
        // Bytes beyond limit are never read; the footer below only reports how many there are.
        int n = Math.min(data.length, limit);
        for (int i = 0; i < n; i += width)
        {
            int cols = Math.min(width, n - i);
            StringBuilder hex = new StringBuilder();
            StringBuilder asc = new StringBuilder();
            for (int j = 0; j < cols; j++)
            {
                int b = data[i + j] & 0xFF;
                if (j > 0) hex.append(' ');
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
                // Non-printable bytes appear as '.', which mirrors the printable range used in the
                // hex column.
                asc.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
            }
            if (sb.length() > 0) sb.append('\n');
            // %-48s pads the hex column to 16 × 3 characters, so a short final row still lines up
            // when width is 16. The offset is printed as six hex digits.
            sb.append(String.format("  %06x  %-48s  %s", i, hex.toString(), asc.toString()));
        }
        if (data.length > limit)
        {
            if (sb.length() > 0) sb.append('\n');
            // For example, 600 bytes with a limit of 512 give "(88 more bytes)".
            sb.append("  ... (").append(data.length - limit).append(" more bytes)");
        }
        return sb.toString();
    }
}
