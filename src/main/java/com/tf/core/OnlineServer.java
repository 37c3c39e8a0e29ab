/*
 * Emulates two TCP endpoints locally: start spawns one accept thread per port, and each accepted
 * socket gets its own thread running serveConn, which pulls frames with readFrame until EOF, an
 * error or stop. Online-channel frames go to handleOnline, which builds protobuf bodies with the
 * putVarint helpers and sends them through writeFrame, echoing the request's counter and session;
 * game-channel frames are only logged. Socket streams are wrapped in RawLog.In/Out so every byte
 * also lands in the raw log. The shared volatile running flag is what both loop kinds test to keep
 * going.
 */
package com.tf.core;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Local emulation of the online server and the game server. Each one listens on
 * its own port. Every frame on the wire is:
 *
 *   offset 0  2 bytes   "$%"   (0x24 0x25)
 *   offset 2  2 bytes   frame length, big-endian -- counts everything after the magic
 *   offset 4  2 bytes   packet counter
 *   offset 6  2 bytes   command code (= this handler's "cmd")
 *   offset 8  8 bytes   session id
 *   offset 16..         protobuf payload
 *
 * Handled on the online channel:
 *
 *   cmd 1000        -> login, answered with cmd 1011
 *   cmd 1021 / 1045 -> cancel, logged only
 *   cmd 1048        -> match request, answered with the local game address
 *   (other cmds)    -> logged only
 */
public final class OnlineServer {

    /**
     * On-the-wire command codes.
     */
    private static final int CMD_LOGIN_REQ = 1000;
    /**
     * Login reply code, distinct from the request code; the match reply instead reuses 1048.
     */
    private static final int CMD_LOGIN_RSP = 1011;
    private static final int CMD_JOIN_BR_MATCH_REQ = 1048;
    private static final int CMD_CANCEL_BR_MATCH_REQ = 1045;
    private static final int CMD_CANCEL_BR_MATCH_RSP = 1021;

    private final EventLog log;
    private final int onlinePort;
    private final int gamePort;
    /**
     * host:port text placed verbatim as field 4 of the room info in each match reply; it is not
     * derived from gamePort, so the caller keeps the two consistent.
     */
    private final String gameAddr;

    /**
     * Volatile because accept and connection threads read it while stop writes it from another
     * thread; the loops test it only between accepts or between frames.
     */
    private volatile boolean running;

    public OnlineServer(EventLog elog, int onlinePort, int gamePort, String gameAddr) {
        this.log = elog;
        this.onlinePort = onlinePort;
        this.gamePort = gamePort;
        this.gameAddr = gameAddr;
    }

    /**
     * Convenience: build a server on the default local ports and start it.
     */
    public static OnlineServer startDefault(EventLog elog) {
        // The game address names the same port the game listener binds, 7091, so a client
        // following the match reply reaches this process.
        OnlineServer s = new OnlineServer(elog, 7090, 7091, "127.0.0.1:7091");
        s.start();
        return s;
    }

    public void start() {
        // Must be true before the threads start, or their while loops would exit at once.
        running = true;
        // Each call returns immediately; binding happens on the spawned thread, so a bind failure
        // is seen only in the log and in RawLog.bindFailedPorts, not by the caller.
        acceptLoop(onlinePort, true);
        acceptLoop(gamePort, false);
    }

    public void stop() {
        // Only clears the flag; loops notice it the next time they check, after an accept returns
        // or a frame has been handled.
        running = false;
    }

    // --- accept loops -------------------------------------------------------

    private void acceptLoop(final int port, final boolean online) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                ServerSocket ss = null;
                try {
                    ss = new ServerSocket(port);
                    RawLog.markListening(port);
                    log.log("ONLINE_LISTENING", "port", port, "channel",
                            (online ? "online" : "game"));
                    while (running) {
                        // Each accepted socket is handed to its own daemon thread so one slow
                        // client cannot hold up further accepts.
                        final Socket s = ss.accept();
                        Thread ct = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serveConn(s, online);
                            }
                        }, "tf-online-conn");
                        ct.setDaemon(true);
                        ct.start();
                    }
                } catch (Throwable e) {
                    // ss is still null only when the ServerSocket constructor threw, so only a
                    // real bind failure is recorded in RawLog; errors after binding are logged
                    // under the same tag but leave the port in the listening set.
                    if (ss == null) RawLog.markBindFailed(port);
                    log.log("ONLINE_BIND_FAILED", "port", port, "error", String.valueOf(e));
                } finally {
                    if (ss != null) try {
                        ss.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }, online ? "tf-online-accept" : "tf-game-accept");
        // Daemon threads keep the listeners from holding the JVM open.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Serves one socket until EOF, an error or stop; the socket is closed and ONLINE_CLOSE logged
     * in the finally block on every exit path.
     */
    private void serveConn(Socket s, boolean online) {
        String ch = online ? "online" : "game";
        log.log("ONLINE_ACCEPT", "channel", ch, "peer", String.valueOf(s.getRemoteSocketAddress()));
        try {
            // Wrapping both streams lets RawLog dump every byte exchanged, tagged with a
            // per-connection id and the local port, which tells the online and game channels
            // apart.
            long conn = RawLog.nextConnId();
            InputStream in = new RawLog.In(s.getInputStream(), conn, s.getLocalPort());
            OutputStream out = new RawLog.Out(s.getOutputStream(), conn, s.getLocalPort());
            while (running) {
                Frame f = readFrame(in);
                if (f == null) break;  // clean EOF between frames
                if (online) {
                    handleOnline(f, out);
                } else {
                    // Game-server side: the wire protocol is not implemented.
                    // Just log what arrives.
                    log.log("GAME_FRAME",
                            "cmd", f.cmd, "counter", f.counter,
                            "pb_len", f.pb.length,
                            "pb_hex", hex(f.pb, 96));
                }
            }
        } catch (EOFException eof) {
            // handled in finally
        } catch (Throwable e) {
            // Bad magic, short frames and write failures land here and drop the connection; there
            // is no resync to the next frame.
            log.log("ONLINE_CONN_ERROR", "channel", ch, "error", String.valueOf(e));
        } finally {
            try {
                s.close();
            } catch (Throwable ignored) {
            }
            log.log("ONLINE_CLOSE", "channel", ch);
        }
    }

    /**
     * Dispatches one online-channel frame by command code; each reply carries the request's
     * counter and session so the client can pair them.
     */
    private void handleOnline(Frame f, OutputStream out) throws IOException {
        switch (f.cmd) {
            case CMD_JOIN_BR_MATCH_REQ: {
                // Decode pk_serial and reply with a successful match result.
                long pkSerial = pbVarintField(f.pb, 1);
                // pbVarintField yields -1 when field 1 is absent, and that -1 is then echoed back
                // as field 2 below.
                log.log("ONLINE_MATCH_REQ", "counter", f.counter, "pk_serial", pkSerial,
                        "pb_hex", hex(f.pb, 64));

                // Room info: token, token value, room name and game address.
                ByteArrayOutputStream roomBuf = new ByteArrayOutputStream();
                // Fields go out in ascending number order; field 1 here is key byte 0x0a (1<<3|2),
                // then length 11, then the UTF-8 text.
                putStringField(roomBuf, 1, "local-token");
                putVarintField(roomBuf, 2, 1L);
                putStringField(roomBuf, 3, "local-room");
                putStringField(roomBuf, 4, gameAddr);

                ByteArrayOutputStream rspBuf = new ByteArrayOutputStream();
                // The room info is nested as a length-delimited submessage: key 0x0a, the length
                // of roomBuf, then its bytes.
                putBytesField(rspBuf, 1, roomBuf.toByteArray());    // room info
                putVarintField(rspBuf, 2, pkSerial);               // pkSerial echoed back

                // The reply uses the request's own code 1048 rather than a separate response code.
                writeFrame(out, f.counter, CMD_JOIN_BR_MATCH_REQ, f.session, rspBuf.toByteArray());
                log.log("ONLINE_BEGIN_SENT", "pk_serial", pkSerial, "game_addr", gameAddr);
                break;
            }
            case CMD_CANCEL_BR_MATCH_REQ:
            case CMD_CANCEL_BR_MATCH_RSP: {
                log.log("ONLINE_CANCEL", "cmd", f.cmd, "counter", f.counter);
                // No response expected.
                break;
            }
            case CMD_LOGIN_REQ: {
                log.log("ONLINE_LOGIN", "counter", f.counter, "pb_len", f.pb.length,
                        "pb_hex", hex(f.pb, 96));
                ByteArrayOutputStream rsp = new ByteArrayOutputStream();
                // Login reply body: field 1 a fixed string, field 2 varint 0, the latter encoded
                // as bytes 0x10 0x00.
                putStringField(rsp, 1, "local-cid");
                putVarintField(rsp, 2, 0L);
                writeFrame(out, f.counter, CMD_LOGIN_RSP, f.session, rsp.toByteArray());
                break;
            }
            default: {
                log.log("ONLINE_FRAME", "cmd", f.cmd, "counter", f.counter,
                        "pb_len", f.pb.length, "pb_hex", hex(f.pb, 96));
                // No echo. Log only.
                break;
            }
        }
    }

    // --- wire framing ------------------------------------------------------

    public static final class Frame {
        /**
         * Unsigned 16-bit values, 0 to 65535, read big-endian.
         */
        public int counter;
        public int cmd;
        /**
         * Always 8 bytes after readFrame; writeFrame needs at least 8.
         */
        public byte[] session;
        /**
         * Everything after the session; empty when the length field is exactly 14.
         */
        public byte[] pb;
    }

    /**
     * Returns {@code null} on clean EOF before any byte, or throws {@link EOFException}
     * mid-frame. Validates the {@code $%} magic.
     */
    public static Frame readFrame(InputStream in) throws IOException {
        // A single read() per byte here means a RawLog.In wrapper logs each of the first four
        // bytes as its own one-byte entry.
        int b0 = in.read();
        if (b0 < 0) return null;
        int b1 = in.read();
        if (b1 < 0) throw new EOFException("mid-magic");
        if (b0 != 0x24 || b1 != 0x25) // "$%"
            throw new IOException("bad magic " + b0 + "," + b1);
        int lenHi = in.read(), lenLo = in.read();
        // OR-ing the two values is negative if either read returned -1.
        if ((lenHi | lenLo) < 0) throw new EOFException("mid-length");
        int total = (lenHi << 8) | lenLo;
        // The length counts its own two bytes plus everything after, so the minimum 14 covers
        // length 2 + counter 2 + cmd 2 + session 8 with an empty payload, and total - 2 bytes
        // remain to read; a value of 20 reads 18 more bytes and yields a 6-byte pb.
        if (total < 14) throw new IOException("short frame " + total);
        byte[] rest = readFully(in, total - 2);
        Frame f = new Frame();
        f.counter = ((rest[0] & 0xff) << 8) | (rest[1] & 0xff);
        f.cmd = ((rest[2] & 0xff) << 8) | (rest[3] & 0xff);
        f.session = Arrays.copyOfRange(rest, 4, 12);
        f.pb = Arrays.copyOfRange(rest, 12, rest.length);
        return f;
    }

    public static void writeFrame(OutputStream out, int counter, int cmd, byte[] session, byte[] pb)
            throws IOException {
        // Mirrors readFrame: 14 counts the length, counter, cmd and session fields; counter and
        // cmd keep only their low 16 bits.
        int total = 14 + pb.length;
        // Building the whole frame first and writing it in one call under out's lock keeps frames
        // from interleaving if several threads share a stream, and gives RawLog.Out a single log
        // entry per frame.
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        buf.write(0x24);
        buf.write(0x25);
        buf.write((total >>> 8) & 0xff);
        buf.write(total & 0xff);
        buf.write((counter >>> 8) & 0xff);
        buf.write(counter & 0xff);
        buf.write((cmd >>> 8) & 0xff);
        buf.write(cmd & 0xff);
        // Writes exactly the first 8 bytes of session; a shorter array throws.
        buf.write(session, 0, 8);
        buf.write(pb, 0, pb.length);
        synchronized (out) {
            out.write(buf.toByteArray());
            out.flush();
        }
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked; -1 before n bytes means
     * the peer closed mid-frame.
     */
    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int got = 0;
        while (got < n) {
            int k = in.read(b, got, n - got);
            if (k < 0) throw new EOFException("mid-frame");
            got += k;
        }
        return b;
    }

    // --- protobuf wire helpers ---------------------------------------------

    static void putVarint(ByteArrayOutputStream out, long v) {
        // Base-128, low bits first: 7 bits per byte, high bit set on every byte but the last. 300
        // becomes 0xac 0x02 and 0 writes a single 0x00; the unsigned shift makes negative values
        // end after 10 bytes.
        while (true) {
            int b = (int) (v & 0x7fL);
            v >>>= 7;
            if (v == 0) {
                out.write(b);
                return;
            }
            out.write(b | 0x80);
        }
    }

    public static void putVarintField(ByteArrayOutputStream out, int field, long v) {
        // Key is the field number shifted left 3 with the wire type in the low bits; field 2 gives
        // 0x10.
        putVarint(out, field << 3); // wire type 0
        putVarint(out, v);
    }

    public static void putStringField(ByteArrayOutputStream out, int field, String s) {
        putBytesField(out, field, s.getBytes(StandardCharsets.UTF_8));
    }

    public static void putBytesField(ByteArrayOutputStream out, int field, byte[] v) {
        // Wire-type-2 key, then the byte length as a varint, then the raw bytes; field 4 gives key
        // 0x22.
        putVarint(out, field << 3 | 2); // wire type 2
        putVarint(out, v.length);
        out.write(v, 0, v.length);
    }

    /**
     * Reads the first varint-typed occurrence of field number {@code field} from the
     * given protobuf buffer. Returns -1 if not found.
     */
    public static long pbVarintField(byte[] pb, int field) {
        // Walks key/value pairs from the start, skipping other fields by wire type: 8 bytes for
        // type 1, 4 for type 5, the length prefix plus its value for type 2. A matching number
        // with a non-varint type is skipped too, and wire types 3, 4, 6 and 7 end the scan with
        // -1.
        int i = 0;
        while (i < pb.length) {
            long key = readVarint(pb, i);
            // readVarint returns a negative key only when a 10-byte varint sets the top bit; that
            // is treated as unreadable input.
            if (key < 0) return -1;
            i += varintLen(pb, i);
            int fld = (int) (key >>> 3);
            int wt = (int) (key & 7);
            switch (wt) {
                case 0: {
                    long v = readVarint(pb, i);
                    if (fld == field) return v;
                    i += varintLen(pb, i);
                    break;
                }
                case 1: i += 8;
                    break;
                case 2: {
                    long n = readVarint(pb, i);
                    i += varintLen(pb, i) + (int) n;
                    break;
                }
                case 5: i += 4;
                    break;
                default: return -1;
            }
        }
        return -1;
    }

    /**
     * Accumulates 7 bits per byte, least significant first, stopping at the first byte without the
     * high bit; running off the end or past 64 bits returns what was collected so far.
     */
    private static long readVarint(byte[] b, int pos) {
        long v = 0;
        int shift = 0;
        while (pos < b.length && shift < 64) {
            int c = b[pos++] & 0xff;
            v |= (long) (c & 0x7f) << shift;
            if ((c & 0x80) == 0) return v;
            shift += 7;
        }
        return v;
    }

    /**
     * Counts bytes up to and including the terminating one, capped at 10 and at the buffer end, so
     * the scanner advances past the same bytes readVarint consumed.
     */
    private static int varintLen(byte[] b, int pos) {
        int len = 0;
        while (pos + len < b.length && len < 10) {
            if ((b[pos + len] & 0x80) == 0) return len + 1;
            len++;
        }
        return len;
    }

    /**
     * Lowercase hex, bytes separated by spaces, at most max bytes; {0x24, 0x25} gives "24 25", and
     * an array longer than max gets a trailing " ...".
     */
    static String hex(byte[] b, int max) {
        StringBuilder sb = new StringBuilder();
        int n = Math.min(b.length, max);
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append(' ');
            sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b[i] & 0xf, 16));
        }
        if (b.length > max) sb.append(" ...");
        return sb.toString();
    }
}
