/*
 * Checks RawLog, whose state is static. init sets the primary and secondary files, append and
 * event write lines, bytes writes hex and ascii blocks, and the In and Out wrappers log traffic
 * and raise global counters. Because the counters persist across tests, they are read first and
 * compared as differences.
 */
package com.tf.core;

import static com.tf.core.Probes.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

public class RawLogTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Job 19: lines, events and byte blocks reach both files; the streams mirror and count. */
    @Test
    public void logsToBothFilesAndMirrorsStreams() throws Exception {
        File primary = new File(tmp.getRoot(), "a/probe_log.txt");
        File secondary = new File(tmp.getRoot(), "b/probe_log.txt");
        RawLog.init(primary, secondary);
        // The counters are global, so only their growth during this test is checked.
        long entries = RawLog.getEntryCount(), rx = RawLog.getRxBytes(), tx = RawLog.getTxBytes();
        RawLog.append("plain");
        RawLog.event("TAG", "k=v");
        RawLog.event("BARE", "");
        String text = read(primary);
        // append writes the line as given. event lines start with a bracketed stamp and the tag,
        // and an empty detail leaves only the tag.
        assertTrue(text.startsWith("plain\n["));
        assertTrue(text.contains("] TAG k=v\n"));
        assertTrue(text.endsWith("] BARE\n"));

        // The connection number and port label every block that the wrapper logs.
        RawLog.In in = new RawLog.In(new ByteArrayInputStream("hi!".getBytes()), 7, 7100);
        assertEquals('h', in.read());
        // After the one-byte read, the array read gets the two remaining bytes and logs them as
        // one RX block with len=2.
        assertEquals(2, in.read(new byte[8]));
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        RawLog.Out out = new RawLog.Out(sink, 7, 7100);
        out.write(new byte[]{1, 2});
        out.write(3);
        assertEquals(3, in.total());
        assertEquals(3, out.total());
        assertEquals("[1, 2, 3]", Arrays.toString(sink.toByteArray()));
        assertEquals(rx + 3, RawLog.getRxBytes());
        assertEquals(tx + 3, RawLog.getTxBytes());
        // Seven entries: the three lines, plus one for each of the four stream calls.
        assertEquals(entries + 7, RawLog.getEntryCount());
        text = read(primary);
        // Printable bytes appear as themselves in the ascii line, and other bytes as dots.
        assertTrue(text.contains("RX conn=7 port=7100 len=2\nhex:\n 69 21\nascii: i!\n"));
        assertTrue(text.contains("TX conn=7 port=7100 len=2\nhex:\n 01 02\nascii: ..\n"));
        assertEquals(text, read(secondary));
    }

    /** One path given twice is written once; without a primary only the secondary gets lines. */
    @Test
    public void samePathOnceAndMissingPrimary() {
        File f = new File(tmp.getRoot(), "log.txt");
        // The same path given as two File objects must be written once, not twice.
        RawLog.init(f, new File(f.getPath()));
        RawLog.append("once");
        assertEquals("once\n", read(f));
        // With no primary, lines go only to the secondary and are appended after its earlier
        // content.
        RawLog.init(null, f);
        RawLog.append("again");
        assertEquals("once\nagain\n", read(f));
    }

    /** Rows of 16 hex bytes, an ascii view capped at 256 bytes, and sorted port sets. */
    @Test
    public void byteBlocksAndPortSets() {
        File f = new File(tmp.getRoot(), "log.txt");
        RawLog.init(f, null);
        byte[] data = new byte[300];
        Arrays.fill(data, (byte) 'z');
        RawLog.bytes("RX", 1, 2, data, 0, 300);
        String text = read(f);
        // 300 bytes at 16 per row take 19 rows (18 full rows and one of 12). With the header, the
        // hex: label and the ascii line, that makes 22 lines.
        assertEquals(2 + 19 + 1, text.split("\n").length);
        // The ascii view stops after 256 bytes and then notes the full length.
        assertTrue(text.contains("ascii: " + new String(data, 0, 256) + "...(300 bytes total)\n"));
        // A zero-length block writes nothing.
        RawLog.bytes("RX", 1, 2, data, 0, 0);
        assertEquals(text, read(f));

        RawLog.markListening(7105);
        RawLog.markListening(7092);
        RawLog.markBindFailed(7093);
        // Port sets come back sorted, whatever order the ports were marked in.
        assertEquals("[7092, 7105]", RawLog.listeningPorts().toString());
        assertEquals("[7093]", RawLog.bindFailedPorts().toString());
    }
}
