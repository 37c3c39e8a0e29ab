/*
 * Runs a TCP listener for each of its ports on one host. Each accepted connection gets its own
 * daemon thread, which reads the bytes in chunks and logs each chunk through an EventLog, either
 * as decoded lines or as a hexdump. Ports 7090 and 7091 are skipped because a single OnlineServer
 * owns them for the whole process, created by the first start() that finds none; its events pass
 * through ONLINE_EVENTS to whichever core started last. start() and stop() are meant to alternate:
 * stop closes the sockets, waits for the acceptors and ends the heartbeat, so the next start can
 * bind again. The player state is loaded lazily and used under the instance lock.
 */
package com.tf.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The probe core: listens on its ports on one host, logs every connection and byte it receives
 * (RawLog's streams, plus a JSONL event with WireDecode's guess of the fields), and runs the online
 * emulation on 7090/7091. The player state and the served counts live under the files dir.
 */
public final class FakeServerCore {

    /**
     * Gives the folder that receives a copy of each event line; a null result skips the copy, as
     * EventLog.log checks.
     */
    public interface MirrorSupplier { File get(); }

    /**
     * Receives every event line and every heartbeat line.
     */
    public interface LinePrinter { void println(String line); }

    /** 7090 and 7091 are OnlineServer's online and game channels; the core binds 7092 to 7114. */
    public static final int[] DEFAULT_PORTS = {
            7090, 7091, 7092, 7093, 7094, 7095, 7096, 7097, 7098, 7099, 7100, 7101, 7102,
            7103, 7104, 7105, 7106, 7107, 7108, 7109, 7110, 7111, 7112, 7113, 7114,
    };
    /**
     * start() skips this port and GAME_PORT when binding, because the shared OnlineServer holds
     * both.
     */
    private static final int ONLINE_PORT = 7090;
    private static final int GAME_PORT = 7091;
    /**
     * The heartbeat prints one line every 2 s with RawLog's connection and byte totals.
     */
    private static final long HEARTBEAT_MS = 2000L;
    /**
     * Each count file holds one decimal integer; bumpCount rewrites it and readCount reads it,
     * treating a missing file as 0.
     */
    private static final String ZONE_COUNT_FILE = "zone_served_count.txt";
    private static final String SHAPE_COUNT_FILE = "shape_served_count.txt";

    /** OnlineServer only clears a flag on stop and keeps its ports, so one serves the process. */
    private static OnlineServer online;
    /** The core started most recently; OnlineServer's events go to it. */
    private static volatile FakeServerCore current;
    /**
     * This instance has no file, mirror or printer, so EventLog's own writing is never reached. It
     * reads current once into c, so a core that starts meanwhile cannot change the target halfway
     * through. Events that arrive before any core has started are dropped. ONLINE_LOGIN raises the
     * shape count and ONLINE_BEGIN_SENT raises the zone count before the event is logged in the
     * core's own file.
     */
    private static final EventLog ONLINE_EVENTS = new EventLog(null, null, null) {
        @Override public void log(String event, Object... keyValues) {
            FakeServerCore c = current;
            if (c == null) return;
            if ("ONLINE_LOGIN".equals(event)) bumpCount(c.filesDir, SHAPE_COUNT_FILE);
            if ("ONLINE_BEGIN_SENT".equals(event)) bumpCount(c.filesDir, ZONE_COUNT_FILE);
            c.elog.log(event, keyValues);
        }
    };

    private final File filesDir;
    private final File stateFile;
    private final String host;
    private final int[] ports;
    private final LinePrinter out;
    private final File jsonlFile;
    private final EventLog elog;
    /**
     * sockets and acceptors are filled by listen during start and emptied by stop; both of those
     * are synchronized on the instance.
     */
    private final List<ServerSocket> sockets = new ArrayList<>();
    private final List<Thread> acceptors = new ArrayList<>();
    /**
     * The heartbeat thread keeps looping only while this field points at it, so clearing or
     * replacing the field ends the old thread.
     */
    private volatile Thread heartbeat;
    /**
     * Stays null until getState loads it.
     */
    private PlayerState state;

    private FakeServerCore(File filesDir, File stateFile, MirrorSupplier mirror, String host,
                           int[] ports, LinePrinter out) {
        this.filesDir = filesDir;
        this.stateFile = stateFile;
        this.host = host;
        this.ports = ports != null ? ports : DEFAULT_PORTS;
        this.out = out;
        // The file sits at logs/events.jsonl under filesDir; start() creates the logs folder
        // before it writes the first line.
        this.jsonlFile = new File(new File(filesDir, "logs"), "events.jsonl");
        this.elog = new EventLog(jsonlFile, mirror, out);
    }

    public static FakeServerCore withMirrorSupplier(File filesDir, File stateFile, MirrorSupplier mirror,
                                                    String host, int[] ports, LinePrinter out) {
        return new FakeServerCore(filesDir, stateFile, mirror, host, ports, out);
    }

    public File getJsonlFile() {
        return jsonlFile;
    }

    /**
     * The order matters: the log folder must exist before the first append, because a failed open
     * in EventLog silently loses the line.
     */
    public synchronized void start() throws IOException {
        jsonlFile.getParentFile().mkdirs();
        elog.log("CORE_START", "host", host, "ports", ports.length);
        // From here on, OnlineServer's events go to this core.
        current = this;
        synchronized (FakeServerCore.class) {
            // The class lock makes the null check and the creation one step, so there is only one
            // OnlineServer even if several cores start at once. Later starts, including a start
            // after stop, reuse it.
            if (online == null) online = OnlineServer.startDefault(ONLINE_EVENTS);
        }
        // If the host name does not resolve, start throws here: CORE_START has already been logged
        // and current set, but no port is bound.
        InetAddress addr = InetAddress.getByName(host);
        for (int port : ports) {
            if (port == ONLINE_PORT || port == GAME_PORT) continue;
            listen(addr, port);
        }
        final Thread hb = new Thread(new Runnable() {
            @Override public void run() {
                // An interrupt during the sleep ends the thread immediately; otherwise the loop
                // ends at the next check after the field has changed.
                while (heartbeat == Thread.currentThread()) {
                    try { Thread.sleep(HEARTBEAT_MS); } catch (InterruptedException e) { return; }
                    out.println("heartbeat " + RawLog.ts() + " conns=" + RawLog.getConnCount()
                            + " rx=" + RawLog.getRxBytes());
                }
            }
        }, "tf-core-heartbeat");
        hb.setDaemon(true);
        // The field is set before the thread starts, so the thread's first check finds itself and
        // does not exit at once.
        heartbeat = hb;
        hb.start();
    }

    /** Frees the core's ports and ends the heartbeat, so start() binds again. */
    public synchronized void stop() {
        // The field is cleared before the interrupt, so the thread stops whether it is sleeping or
        // about to check the field.
        Thread hb = heartbeat;
        heartbeat = null;
        if (hb != null) hb.interrupt();
        // Closing a socket makes its blocked accept() throw, which ends that acceptor's loop.
        for (ServerSocket ss : sockets) {
            try { ss.close(); } catch (IOException ignored) {}
        }
        // A thread blocked in accept() holds the port until it returns, so wait for each one.
        for (Thread t : acceptors) {
            // Each join waits at most 1 s. Once the interrupt flag has been restored, each later
            // join throws at once, so stop no longer waits on the remaining threads.
            try { t.join(1000L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        // Connection threads are not tracked, so connections that are already open go on being
        // served after stop.
        sockets.clear();
        acceptors.clear();
        elog.log("CORE_STOP");
    }

    private void listen(InetAddress addr, final int port) {
        final ServerSocket ss;
        try {
            ss = new ServerSocket();
            // Reusing the address lets a restart bind a port whose earlier connections are still
            // closing.
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(addr, port));
        } catch (IOException e) {
            RawLog.markBindFailed(port);
            elog.log("bind_failed", "port", port, "error", String.valueOf(e));
            return;
        }
        // The socket is recorded before its thread starts, so stop can close it.
        sockets.add(ss);
        RawLog.markListening(port);
        elog.log("listening", "port", port);
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    while (true) {
                        // Every accepted connection gets a new daemon thread; there is no limit on
                        // their number.
                        final Socket s = ss.accept();
                        Thread ct = new Thread(new Runnable() {
                            @Override public void run() { serve(s, port); }
                        }, "tf-core-conn");
                        ct.setDaemon(true);
                        ct.start();
                    }
                } catch (IOException closed) {
                    // stop() closed the socket.
                }
            }
        }, "tf-core-accept-" + port);
        t.setDaemon(true);
        acceptors.add(t);
        t.start();
    }

    private void serve(Socket s, int port) {
        // The connection id ties together this connection's open, rx, error and close events.
        long conn = RawLog.nextConnId();
        elog.log("conn_open", "conn", conn, "port", port, "peer", String.valueOf(s.getRemoteSocketAddress()));
        try (Socket sock = s) {
            // Reads go through RawLog.In, which is given the connection id and the port.
            InputStream in = new RawLog.In(sock.getInputStream(), conn, port);
            byte[] buf = new byte[4096];
            boolean first = true;
            int n;
            while ((n = in.read(buf)) > 0) {
                // The chunk is copied because buf is reused by the next read.
                byte[] chunk = Arrays.copyOf(buf, n);
                // A TLS record means the client still speaks HTTPS: its patch did not take.
                if (first && chunk[0] == 0x16) {
                    // Only the first chunk of a connection is checked; 0x16 is the TLS handshake
                    // record type.
                    elog.log("https_kill_not_effective", "conn", conn, "port", port, "len", n);
                }
                first = false;
                // Decoded output is logged only when decoding succeeded and produced at least one
                // line; for example, three lines become one "decode" value joined by two newlines.
                // Any other outcome logs a "hex" dump of the chunk.
                WireDecode.Result r = WireDecode.tryDecode(chunk);
                if (r.ok && !r.lines.isEmpty()) {
                    elog.log("rx", "conn", conn, "port", port, "len", n, "decode", String.join("\n", r.lines));
                } else {
                    elog.log("rx", "conn", conn, "port", port, "len", n, "hex", WireDecode.hexdump(chunk));
                }
            }
        } catch (IOException e) {
            // After an error the conn_close event is still logged below.
            elog.log("conn_error", "conn", conn, "port", port, "error", String.valueOf(e));
        }
        elog.log("conn_close", "conn", conn, "port", port);
    }

    /**
     * A failed load leaves state null, so the next call tries the file again.
     */
    public synchronized PlayerState getState() throws Exception {
        if (state == null) state = PlayerState.load(stateFile);
        return state;
    }

    /** Makes spec the deployed fighter and saves the state file. */
    public synchronized void switchDeployedFighter(String spec) {
        try {
            PlayerState ps = getState();
            // The current first spec is read before deploy replaces it, so the event can name both
            // the old and the new fighter.
            String was = ps.deployedSpecs()[0];
            ps.deploy(spec);
            ps.save();
            elog.log("FIGHTER_SWITCH", "from", was, "to", spec);
        } catch (Exception e) {
            // If the save fails, the in-memory state already holds the new spec while the file
            // keeps the old one.
            elog.log("FIGHTER_SWITCH_FAILED", "to", spec, "error", String.valueOf(e));
        }
    }

    /**
     * Returns 0 when the file is missing or does not parse.
     */
    public static int zoneServedCount(File filesDir) {
        return readCount(new File(filesDir, ZONE_COUNT_FILE));
    }

    public static int shapeServedCount(File filesDir) {
        return readCount(new File(filesDir, SHAPE_COUNT_FILE));
    }

    /**
     * Cycles through P1 to P4: n=5 gives 5%4+1, that is "P2". A negative n gives P0 or lower, for
     * example -1 gives "P0".
     */
    public static String zoneNextVariantName(int n) {
        return "P" + (n % 4 + 1);
    }

    /**
     * Cycles through S1 to S6: n=7 gives 7%6+1, that is "S2".
     */
    public static String shapeNextVariantName(int n) {
        return "S" + (n % 6 + 1);
    }

    private static int readCount(File f) {
        try {
            // trim lets the file end in a newline; any text that is not an integer counts as 0.
            return Integer.parseInt(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim());
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Static synchronization shares the class lock with start's OnlineServer block, so increments
     * from concurrent events are not lost. A missing file goes from 0 to 1. If the write fails,
     * that increment is lost.
     */
    private static synchronized void bumpCount(File filesDir, String name) {
        File f = new File(filesDir, name);
        int n = readCount(f) + 1;
        try (FileOutputStream fos = new FileOutputStream(f, false)) {
            fos.write(String.valueOf(n).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }
}
