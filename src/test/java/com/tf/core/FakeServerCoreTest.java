/*
 * Runs FakeServerCore on loopback ports under Robolectric and checks what it records and how it
 * answers. start() gives each core a fresh files folder, a player-state path inside it, a mirror
 * folder supplier and a sink for printed lines, and stopCore() stops the core after every test so
 * the ports are free again. Traffic goes in through plain sockets or OnlineServer frames. The
 * checks read the JSONL log, RawLog's static counters and port sets, and the served counts kept
 * for the files folder. Results appear on the core's own threads, so they are polled with
 * Probes.await rather than read once.
 */
package com.tf.core;

import static com.tf.core.Probes.await;
import static com.tf.core.Probes.freePort;
import static com.tf.core.Probes.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FakeServerCoreTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Copy-on-write because the core adds printed lines from its own threads while the test
     * streams over the list inside await.
     */
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private FakeServerCore core;

    @After
    public void stopCore() {
        if (core != null) core.stop();
    }

    /**
     * The mirror folder is passed through a supplier, so a null folder can be given. Each listed
     * port is bound on 127.0.0.1.
     */
    private FakeServerCore start(File mirror, int... ports) throws Exception {
        File files = tmp.newFolder();
        core = FakeServerCore.withMirrorSupplier(files, new File(files, "save/player_state.json"),
                () -> mirror, "127.0.0.1", ports, printed::add);
        core.start();
        return core;
    }

    /**
     * Connects, writes and closes at once, so the core sees both the data and the close, which it
     * logs as conn_close.
     */
    private static void send(int port, byte[] data) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write(data);
        }
    }

    /** Job 11: bytes land in the JSONL and its mirror, TLS is flagged, stop frees the ports. */
    @Test
    public void recordsTrafficAndRebindsAfterStop() throws Exception {
        File mirror = new File(tmp.getRoot(), "mirror");
        // Two ports, so the protobuf-like chunk and the TLS-like chunk each arrive on their own
        // port and connection.
        int p1 = freePort(), p2 = freePort();
        start(mirror, p1, p2);
        assertTrue(RawLog.listeningPorts().contains(p1));
        long conns = RawLog.getConnCount();
        // Field 1 as a varint: 0x96 carries 0x16 plus a continuation bit, and 0x01 adds 1 << 7, so
        // 22 + 128 = 150. The rx decode must show this value.
        send(p1, new byte[]{0x08, (byte) 0x96, 0x01});
        // Starts with 0x16 0x03 0x01, the opening bytes of a TLS handshake record, which the core
        // must flag with an https_kill event.
        send(p2, new byte[]{0x16, 0x03, 0x01, 0x00, 0x02, 0x01, 0x00});
        File jsonl = core.getJsonlFile();
        await("tls event", () -> read(jsonl).contains("\"conn_close\"") && read(jsonl).contains("https_kill"));
        // Splitting on conn_close gives one more piece than there are matches, so 3 pieces means
        // both connections were closed.
        await("both closes", () -> read(jsonl).split("conn_close").length == 3);
        assertEquals(conns + 2, RawLog.getConnCount());
        String rx = null;
        // Each JSONL line is one JSON object with an event field; the last rx line for p1 is kept.
        for (String line : read(jsonl).split("\n")) {
            JSONObject o = new JSONObject(line);
            if (o.getString("event").equals("rx") && o.getInt("port") == p1) rx = line;
        }
        assertEquals("f1 varint = 150", new JSONObject(rx).getString("decode"));
        assertEquals(3, new JSONObject(rx).getInt("len"));
        // The mirror copy keeps the same file name inside the mirror folder and must match the
        // primary exactly.
        assertEquals(read(jsonl), read(new File(mirror, jsonl.getName())));
        assertTrue(read(jsonl).contains("\"event\":\"https_kill_not_effective\",\"conn\":"));

        // After stop, a connect to the old port must be refused. Calling start again must rebind
        // the same ports and keep writing to the same JSONL file.
        core.stop();
        try {
            send(p1, new byte[]{1});
            throw new AssertionError("port still open after stop()");
        } catch (ConnectException expected) {
        }
        core.start();
        send(p1, new byte[]{1});
        // A lone 0x01 byte is not valid protobuf (its tag names field 0), so the core logs it as a
        // hexdump in WireDecode.hexdump's layout.
        await("hexdump of an undecodable chunk", () -> read(jsonl).contains("\"hex\":\"  000000  01"));
        await("heartbeat", () -> printed.stream().anyMatch(l -> l.startsWith("heartbeat ")));
    }

    /** A taken port is bind_failed and the rest still listen; a null mirror folder is skipped. */
    @Test
    public void takenPortAndMissingMirror() throws Exception {
        int free = freePort();
        // Port 0 lets the OS pick a port. This socket holds that port open until the try block
        // ends, so the core's bind on it fails while the other port still listens.
        try (ServerSocket taken = new ServerSocket(0)) {
            start(null, taken.getLocalPort(), free);
            assertTrue(RawLog.bindFailedPorts().contains(taken.getLocalPort()));
            assertTrue(RawLog.listeningPorts().contains(free));
        }
        send(free, new byte[]{2});
        await("rx event", () -> read(core.getJsonlFile()).contains("\"event\":\"rx\""));
        assertTrue(printed.stream().anyMatch(l -> l.contains("\"bind_failed\"")));
    }

    /**
     * Writes one frame with the given counter and command and an 8-byte session of zeros, then
     * blocks for one reply frame on the same socket.
     */
    private static OnlineServer.Frame exchange(Socket s, int counter, int cmd, byte[] pb) throws Exception {
        OutputStream out = s.getOutputStream();
        OnlineServer.writeFrame(out, counter, cmd, new byte[8], pb);
        return OnlineServer.readFrame(s.getInputStream());
    }

    /** Job 12: login 1000 gets 1011, match 1048 gets the game address; cancels and game frames are logged. */
    @Test
    public void onlineEmulationAnswersLoginAndMatch() throws Exception {
        start(null, 7090, 7091);
        File jsonl = core.getJsonlFile();
        try (Socket s = new Socket("127.0.0.1", 7090)) {
            OnlineServer.Frame login = exchange(s, 5, 1000, new byte[0]);
            assertEquals(1011, login.cmd);
            // The reply echoes the request's counter, which lets a client pair replies with
            // requests.
            assertEquals(5, login.counter);
            // Payload 0x08 0x2a is field 1 = 42. The reply must carry 42 back in its field 2, and
            // the log records it as pk_serial.
            OnlineServer.Frame match = exchange(s, 6, 1048, new byte[]{0x08, 0x2a});
            assertEquals(1048, match.cmd);
            assertEquals(42, OnlineServer.pbVarintField(match.pb, 2));
            assertTrue(new String(match.pb, StandardCharsets.ISO_8859_1).contains("127.0.0.1:7091"));
            // Command 1045 is sent without waiting for a reply; the log must show ONLINE_CANCEL
            // for it.
            OnlineServer.writeFrame(s.getOutputStream(), 7, 1045, new byte[8], new byte[0]);
        }
        // A raw game-port frame: magic 0x24 0x25, length 14 (the minimum, with no payload),
        // counter 1, command 9 and eight session bytes. It must be logged as GAME_FRAME.
        send(7091, new byte[]{0x24, 0x25, 0, 14, 0, 1, 0, 9, 0, 0, 0, 0, 0, 0, 0, 0});
        await("logs", () -> read(jsonl).contains("ONLINE_CANCEL") && read(jsonl).contains("GAME_FRAME"));
        assertTrue(read(jsonl).contains("\"event\":\"ONLINE_BEGIN_SENT\",\"pk_serial\":42,\"game_addr\":\"127.0.0.1:7091\""));
        assertTrue(RawLog.listeningPorts().contains(7090));
    }

    /** Job 13: each login reply raises the shape count, each game address the zone count. */
    @Test
    public void servedCountsRiseAndRotate() throws Exception {
        // The JSONL file sits two folders below the files folder, so two getParentFile calls reach
        // the folder the served counts are read for.
        File files = start(null, 7090).getJsonlFile().getParentFile().getParentFile();
        assertEquals(0, FakeServerCore.shapeServedCount(files));
        try (Socket s = new Socket("127.0.0.1", 7090)) {
            // Two logins and one match: the shape count must reach 2, and the zone count must
            // reach 1 once the match reply's game address is counted.
            exchange(s, 1, 1000, new byte[0]);
            exchange(s, 2, 1000, new byte[0]);
            exchange(s, 3, 1048, new byte[0]);
        }
        assertEquals(2, FakeServerCore.shapeServedCount(files));
        // Variant names depend only on the count passed in: shape count 2 gives S3, 6 gives S1
        // again, and zone count 4 gives P1.
        assertEquals("S3", FakeServerCore.shapeNextVariantName(FakeServerCore.shapeServedCount(files)));
        // Awaited rather than read once, so the test does not depend on the zone count being
        // stored before the reply arrives.
        await("zone count", () -> FakeServerCore.zoneServedCount(files) == 1);
        assertEquals("P1", FakeServerCore.zoneNextVariantName(4));
        assertEquals("S1", FakeServerCore.shapeNextVariantName(6));
    }

    /** Job 14: a new state has 0,0,200 owned and deployed; a saved one loads back. */
    @Test
    public void playerStateLoadsAndSaves() throws Exception {
        // No file exists at this path yet, so load must build the default state.
        File f = new File(tmp.getRoot(), "save/player_state.json");
        PlayerState fresh = PlayerState.load(f);
        assertArrayEquals(new String[]{"0,0,200"}, fresh.deployedSpecs());
        assertArrayEquals(new String[]{"0,0,200"}, fresh.ownedFighterSpecs());
        assertEquals(0, fresh.boughtFighterSpecs().length);
        // deploy replaces the deployed list rather than adding to it, and the owned list keeps its
        // default.
        fresh.deploy("0,28,500");
        fresh.save();
        PlayerState back = PlayerState.load(f);
        assertArrayEquals(new String[]{"0,28,500"}, back.deployedSpecs());
        assertArrayEquals(new String[]{"0,0,200"}, back.ownedFighterSpecs());

        // A hand-written file with an empty deployed list and no owned list. load must fall back
        // to the default deploy and keep the bought entry.
        Files.write(f.toPath(), "{\"deployed\":[],\"bought\":[\"0,30,500\"]}".getBytes(StandardCharsets.UTF_8));
        PlayerState partial = PlayerState.load(f);
        assertArrayEquals(new String[]{"0,0,200"}, partial.deployedSpecs());
        assertArrayEquals(new String[]{"0,30,500"}, partial.boughtFighterSpecs());
    }
}
