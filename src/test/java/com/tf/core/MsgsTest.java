/*
 * Checks Msgs, which parses and describes four request types and builds replies and a push. Wire's
 * writers make the inputs and Wire.parse reads the outputs back. Descriptions are text listings
 * with one 'name: value' line per field present, strings quoted with non-ASCII bytes as octal
 * escapes, and nested messages in indented braces.
 */
package com.tf.core;

import static com.tf.core.WireTest.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

public class MsgsTest {

    /** Job 17: the four requests parse and describe only the fields sent. */
    @Test
    public void parsesAndDescribesRequests() {
        // One buffer grows across two checks. The login parse sees uid and sid; cid and
        // platformType are then appended, so relogin reads fields in wire order 1, 3, 4, 2 yet
        // describes them in order 1 to 4.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Wire.putInt64(b, 1, 42);
        Wire.putString(b, 3, "s\"é\n");
        // é is UTF-8 0xC3 0xA9, shown as the octal escapes \303\251; the quote and the newline are
        // escaped as well.
        assertEquals("uid: 42\nsid: \"s\\\"\\303\\251\\n\"\n",
                Msgs.describeLoginOnline(Msgs.parseLoginOnline(b.toByteArray())));
        Wire.putString(b, 4, "c");
        Wire.putInt32(b, 2, 3);
        assertEquals("uid: 42\nplatformType: 3\nsid: \"s\\\"\\303\\251\\n\"\ncid: \"c\"\n",
                Msgs.describeRelogin(Msgs.parseRelogin(b.toByteArray())));

        ByteArrayOutputStream g = new ByteArrayOutputStream();
        // 1 << 40 = 1099511627776 lies beyond int range, which shows that roomId keeps all 64
        // bits.
        Wire.putInt64(g, 4, 1L << 40);
        Wire.putString(g, 5, "rt");
        assertEquals("roomId: 1099511627776\nroomTocken: \"rt\"\n",
                Msgs.describeLoginGame(Msgs.parseLoginGame(g.toByteArray())));

        // fuids: unpacked 5, packed {300, 1}, unpacked 5 again, in wire order.
        Msgs.FriendOnlineReq fr = Msgs.parseFriendOnline(bytes(0x08, 0x05, 0x0a, 0x03, 0xac, 0x02, 0x01, 0x08, 0x05));
        // Unpacked and packed entries merge into one list in wire order. Inside the packed run,
        // 0xac 0x02 is 0x2c + (2 << 7) = 44 + 256 = 300.
        assertEquals(Arrays.asList(5L, 300L, 1L, 5L), fr.fuids);
        assertEquals("fuids: 5\nfuids: 300\nfuids: 1\nfuids: 5\n", Msgs.describeFriendOnline(fr));
    }

    /** Wrong wire types, bad UTF-8 and broken packed varints make the whole request null. */
    @Test
    public void malformedRequestsGiveNull() {
        // Each case breaks one rule: a length-delimited field where uid needs a varint, a one-byte
        // string that is not UTF-8, and a bad field 3 in a game login.
        assertNull(Msgs.parseLoginOnline(bytes(0x0a, 0x00)));
        assertNull(Msgs.parseRelogin(bytes(0x22, 0x01, 0xff)));
        assertNull(Msgs.parseLoginGame(bytes(0x18, 0x01)));
        // A tag with no varint after it is a truncated message.
        assertNull(Msgs.parseLoginOnline(bytes(0x08)));
        // Packed fuids whose last byte keeps its continuation bit, or whose varint runs to twelve
        // bytes, fail the whole request.
        assertNull(Msgs.parseFriendOnline(bytes(0x0a, 0x01, 0x80)));
        assertNull(Msgs.parseFriendOnline(bytes(0x0a, 0x0c, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0x01)));
        // 0x0d is field 1 as fixed32, the wrong type for fuids, so the result is null. 0x15 is an
        // unknown field 2 and is skipped, leaving fuids empty.
        assertNull(Msgs.parseFriendOnline(bytes(0x0d, 1, 2, 3, 4)));
        assertEquals(0, Msgs.parseFriendOnline(bytes(0x15, 1, 2, 3, 4)).fuids.size());
    }

    /** Replies and the push encode the fields that their descriptions name. */
    @Test
    public void buildsRepliesMatchingTheirDescriptions() throws Exception {
        // buildAck puts the command in field 1 as a varint.
        assertEquals(7, Wire.varintOf(Wire.parse(Msgs.buildAck(7)), 1, 0));
        assertEquals("cmd: 7\n", Msgs.describeAck(7));

        Msgs.ReloginReply rr = new Msgs.ReloginReply();
        rr.cid = "c";
        rr.loginTocken = "lt";
        rr.roomId = 9;
        rr.roomTocken = "rt";
        rr.serverAddr = "127.0.0.1:7091";
        List<Wire.Field> f = Wire.parse(rr.toBytes());
        // Field 1 = 1 is ret: true. The game details are a nested message in field 4, with roomId
        // in its field 2 and serverAddr in its field 4.
        assertEquals(1, Wire.varintOf(f, 1, 0));
        assertEquals("c", Wire.stringOf(f, 2));
        List<Wire.Field> game = Wire.parse(Wire.last(f, 4).bytes);
        assertEquals(9, Wire.varintOf(game, 2, 0));
        assertEquals("127.0.0.1:7091", Wire.stringOf(game, 4));
        assertEquals("ret: true\ncid: \"c\"\ningame: false\ngame {\n  loginTocken: \"lt\"\n  roomId: 9\n"
                + "  roomTocken: \"rt\"\n  serverAddr: \"127.0.0.1:7091\"\n}\n", rr.describe());

        Msgs.LoginOnlineReply lr = new Msgs.LoginOnlineReply();
        lr.cid = "x";
        // Empty strings still yield a four-field nested game message, so empty values are written
        // rather than skipped. ingame false is written as field 2 = 0.
        lr.loginTocken = lr.roomTocken = lr.serverAddr = "";
        List<Wire.Field> lf = Wire.parse(lr.toBytes());
        assertEquals("x", Wire.stringOf(lf, 1));
        assertEquals(0, Wire.varintOf(lf, 2, -1));
        assertEquals(4, Wire.parse(Wire.last(lf, 3).bytes).size());
        assertEquals("cid: \"x\"\ningame: false\ngame {\n  loginTocken: \"\"\n  roomId: 0\n"
                + "  roomTocken: \"\"\n  serverAddr: \"\"\n}\n", lr.describe());

        Msgs.LoginGameReply gr = new Msgs.LoginGameReply();
        gr.playerId = 77;
        gr.coopIndex = 9;
        // The player info is the nested message in field 7. Its field 4 holds 1, which the
        // description names INDEX_1.
        List<Wire.Field> info = Wire.parse(Wire.last(Wire.parse(gr.toBytes()), 7).bytes);
        assertEquals(77, Wire.varintOf(info, 1, 0));
        assertEquals(1, Wire.varintOf(info, 4, 0));
        String d = gr.describe();
        assertTrue(d.contains("index: INDEX_1\n") && d.contains("cooperationPostionIndexProBuf: 9\n"));
    }

    /** The new-world push writes one item per pilot, numbered from 1, at the pilot's level. */
    @Test
    public void nwiPushListsPilotsWithLevels() throws Exception {
        Msgs.NwiState s = new Msgs.NwiState();
        // Gold above 32 bits: the description must print 4294967301, while the test expects 5, the
        // low 32 bits, in field 1 of the nested field 1.
        s.gold = 0x1_0000_0005L;
        s.sendEnergyUids = Arrays.asList(11L, 12L);
        s.pilots = Arrays.asList(5L, 62L, 3L);
        s.ladderSeason = 4;
        List<Wire.Field> top = Wire.parse(Msgs.buildNwiDown(s));
        List<Wire.Field> po = Wire.parse(Wire.last(top, 1).bytes);
        assertEquals(5, Wire.varintOf(po, 1, 0));
        int items = 0;
        // Only field 6 entries are items. Each must carry its 1-based position in field 1, its
        // pilot id in field 3 and the listed level in field 5, all in pilot order.
        for (Wire.Field f : top) {
            if (f.num != 6) continue;
            List<Wire.Field> it = Wire.parse(f.bytes);
            assertEquals(++items, Wire.varintOf(it, 1, 0));
            assertEquals(new int[]{140, 115, 1}[items - 1], Wire.varintOf(it, 5, 0));
            assertEquals(s.pilots.get(items - 1).longValue(), Wire.varintOf(it, 3, 0));
        }
        assertEquals(3, items);
        // The ladder season sits in top-level field 10.
        assertEquals(4, Wire.varintOf(top, 10, 0));
        String d = Msgs.describeNwiDown(s);
        assertTrue(d.contains("  newWorldGold: 4294967301\n  newWorldDiamond: 0\n")
                && d.contains("  sendEnergyUid: 11\n  sendEnergyUid: 12\n")
                && d.contains("items {\n  id: 2\n  type: 16\n  sdID: 62\n  quality: 4\n  level: 115\n  count: 1\n}\n"));
    }
}
