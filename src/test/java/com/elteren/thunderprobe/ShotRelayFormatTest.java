/*
 * Unit tests of ShotRelayFormat: parsing "path|y0|y1" crop requests with their defaults and
 * limits, building request signatures, and rendering the base64 text output.
 */
package com.elteren.thunderprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.List;

public class ShotRelayFormatTest {

    /**
     * Shows a parsed request as "path y0-y1", or null when parse refuses it.
     */
    private static String crop(String req) {
        ShotRelayFormat.Req r = ShotRelayFormat.parse(req);
        return r == null ? null : r.path + " " + r.y0 + "-" + r.y1;
    }

    /** Job 20: requests parse with defaults; the output has header, 60-char lines and END. */
    @Test
    public void parsesAndRendersRequests() {
        assertEquals("/p.png 0-100", crop("/p.png"));
        // Surrounding whitespace and a trailing newline are trimmed, and an empty field falls back
        // to its default.
        assertEquals("/p.png 0-100", crop(" /p.png| \n"));
        assertEquals("/p.png 0-80", crop("/p.png||80"));
        // Only the first line of the request is parsed.
        assertEquals("/p.png 10-90", crop("/p.png|10|90\r\nignored|1|2|3"));
        assertEquals(ShotRelayFormat.signature("/p|1|2", 5), ShotRelayFormat.signature(" /p|1|2\n", 5));
        assertEquals("/p|1|2@5", ShotRelayFormat.signature("/p|1|2", 5));

        byte[] jpeg = new byte[100];
        // 100 zero bytes encode to 136 base64 characters, all 'A' with two '=' of padding, because
        // 100 = 33·3 + 1. At 60 characters a line that gives 60, 60 and 16 characters, so three
        // data lines numbered 0000 to 0002.
        String out = ShotRelayFormat.render("/p.png", 10, 90, jpeg);
        String[] lines = out.split("\n");
        assertEquals("SHOTB64 path=/p.png crop=10-90 jpeg_bytes=100 lines=3", lines[0]);
        assertEquals("B64 0000 " + "A".repeat(60), lines[1]);
        assertEquals("B64 0002 " + "A".repeat(14) + "==", lines[3]);
        assertEquals("SHOTB64 END", lines[4]);
        assertEquals("SHOTB64 ERROR unknown\n", ShotRelayFormat.errorText(null));
    }

    /** Empty paths, extra fields, non-numbers and crops out of 0..100 or not rising are refused. */
    @Test
    public void refusesBadRequests() {
        for (String bad : new String[]{null, " ", "|1|2", "/p|1|2|3", "/p|a|2", "/p|-1|50",
                "/p|0|101", "/p|10|10", "/p|50|40"}) {
            assertNull(bad, crop(bad));
        }
        List<String> lines = ShotRelayFormat.dataLines("");
        assertEquals(0, lines.size());
        // 600001 characters make 10000 full lines plus one line with a single character; index
        // 10000 is printed at full width, so it is wider than four digits.
        assertEquals("B64 10000 x", ShotRelayFormat.dataLines("x".repeat(600001)).get(10000));
    }
}
