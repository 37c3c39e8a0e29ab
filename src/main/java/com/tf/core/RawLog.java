/*
 * Collects raw traffic and event lines into one or two append-only files and keeps process-wide
 * counters. append is the single write path: event and bytes format a line and pass it on, and the
 * In/Out stream wrappers call bytes for every chunk that crosses them. Writes are serialized on
 * LOCK, and each one opens, writes and closes the file, so no handle stays open between lines.
 * Connection ids, byte totals and the listening and failed port sets are fed by the socket code
 * and read back through the getters.
 */
package com.tf.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide raw-I/O logging target. Writes to a primary file and optionally
 * mirrors every line to a secondary file. The streams {@link In} and
 * {@link Out} log every byte read or written through them as a hex + ascii
 * block.
 */
public final class RawLog {

	/**
	 * Guards the file fields during init and every append, so lines from different threads never
	 * interleave inside a file.
	 */
	private static final Object LOCK = new Object();
	private static File primaryFile;
	private static File secondaryFile;

	/**
	 * Call before any logging; until a primary file is set, appended lines are counted but written
	 * nowhere. Missing parent directories are created so the first append can open the file.
	 */
	public static void init(File primary, File secondary) {
		synchronized (LOCK) {
			primaryFile = primary;
			secondaryFile = secondary;
			if (primaryFile != null && primaryFile.getParentFile() != null) {
				primaryFile.getParentFile().mkdirs();
			}
			if (secondaryFile != null && secondaryFile.getParentFile() != null) {
				secondaryFile.getParentFile().mkdirs();
			}
		}
	}

	public static File getPrimaryFile() {
		return primaryFile;
	}

	public static File getSecondaryFile() {
		return secondaryFile;
	}

	/**
	 * A fresh formatter each call, since SimpleDateFormat is not safe to share between threads.
	 */
	public static String ts() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
	}

	public static void append(String line) {
		// Counted before the write, so the count includes lines that no file received.
		ENTRY_COUNT.incrementAndGet();
		String out = line.endsWith("\n") ? line : line + "\n";
		synchronized (LOCK) {
			writeTo(primaryFile, out);
			// The equality check keeps a line from being written twice when both paths name the
			// same file.
			if (secondaryFile != null && !secondaryFile.equals(primaryFile)) {
				writeTo(secondaryFile, out);
			}
		}
	}

	private static void writeTo(File f, String s) {
		if (f == null) return;
		FileOutputStream fos = null;
		try {
			// true selects append mode, so earlier lines survive each reopen.
			fos = new FileOutputStream(f, true);
			fos.write(s.getBytes(StandardCharsets.UTF_8));
			fos.flush();
		} catch (IOException ignored) {
			// Write failures are ignored.
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * One-shot event line: "[ts] tag extra".
	 */
	public static void event(String tag, String extra) {
		// A null or empty extra leaves no trailing space after the tag.
		append("[" + ts() + "] " + tag + (extra != null && extra.length() != 0 ? " " + extra : ""));
	}

	/** Per-socket frame log: hex + ascii view of a small buffer. */
	public static void bytes(String dir, long connId, int port,
	                         byte[] data, int off, int len) {
		// Empty chunks, including the -1 and 0 results of stream reads, produce no entry.
		if (len <= 0) return;
		// Any direction other than "RX" is counted as transmitted.
		if ("RX".equals(dir)) RX_BYTES.addAndGet(len);
		else TX_BYTES.addAndGet(len);
		StringBuilder sb = new StringBuilder();
		sb.append('[').append(ts()).append("] ").append(dir)
				.append(" conn=").append(connId).append(" port=").append(port)
				.append(" len=").append(len).append('\n');
		sb.append("hex:");
		for (int i = 0; i < len; i++) {
			// Sixteen bytes per hex line: a 20-byte chunk gives one line of 16 and one of 4.
			if (i % 16 == 0) sb.append('\n');
			sb.append(' ');
			int b = data[off + i] & 0xff;
			sb.append(Character.forDigit(b >>> 4, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}
		sb.append('\n');
		sb.append("ascii: ");
		// The ascii view stops at 256 bytes while the hex view covers the whole chunk;
		// non-printable bytes show as '.'.
		int cap = Math.min(len, 256);
		for (int i = 0; i < cap; i++) {
			int c = data[off + i] & 0xff;
			sb.append(c >= 0x20 && c < 0x7f ? (char) c : '.');
		}
		if (len > cap) sb.append("...(").append(len).append(" bytes total)");
		append(sb.toString());
	}

	public static long nextConnId() {
		// Ids start at 1 and are unique for the life of the process.
		return CONN_COUNT.incrementAndGet();
	}

	/** Mirror wrapper for any {@link InputStream} returned from a socket. */
	public static final class In extends FilterInputStream {
		private final long conn;
		private final int port;
		private long total;

		public In(InputStream in, long connId, int localPort) {
			super(in);
			this.conn = connId;
			this.port = localPort;
		}

		@Override
		public int read() throws IOException {
			// Bytes pulled one at a time are logged as one-byte entries, so callers using read()
			// produce many short blocks.
			int b = super.read();
			if (b < 0) return b;
			total++;
			bytes("RX", conn, port, new byte[]{(byte) b}, 0, 1);
			return b;
		}

		@Override
		public int read(byte[] buf) throws IOException {
			// Routed to the three-argument read so the chunk is logged once.
			return read(buf, 0, buf.length);
		}

		@Override
		public int read(byte[] buf, int off, int len) throws IOException {
			int n = super.read(buf, off, len);
			if (n > 0) {
				total += n;
				bytes("RX", conn, port, buf, off, n);
			}
			return n;
		}

		public long total() {
			return total;
		}
	}

	/** Mirror wrapper for any {@link OutputStream} returned from a socket. */
	public static final class Out extends FilterOutputStream {
		private final long conn;
		private final int port;
		private long total;

		public Out(OutputStream out, long connId, int localPort) {
			super(out);
			this.conn = connId;
			this.port = localPort;
		}

		@Override
		public void write(int b) throws IOException {
			super.write(b);
			total++;
			bytes("TX", conn, port, new byte[]{(byte) b}, 0, 1);
		}

		@Override
		public void write(byte[] buf) throws IOException {
			write(buf, 0, buf.length);
		}

		@Override
		public void write(byte[] buf, int off, int len) throws IOException {
			// Writes to the wrapped stream directly, since FilterOutputStream's own block write
			// forwards byte by byte through write(int), which would log every byte a second time.
			out.write(buf, off, len);
			total += len;
			bytes("TX", conn, port, buf, off, len);
		}

		public long total() {
			return total;
		}
	}

	private static final AtomicLong CONN_COUNT = new AtomicLong();
	private static final AtomicLong ENTRY_COUNT = new AtomicLong();
	private static final AtomicLong RX_BYTES = new AtomicLong();
	private static final AtomicLong TX_BYTES = new AtomicLong();
	/**
	 * Sorted sets guarded by their own monitors; the getters below return sorted copies so callers
	 * can iterate without holding the lock.
	 */
	private static final Set<Integer> LISTENING = new TreeSet<>();
	private static final Set<Integer> BIND_FAILED = new TreeSet<>();

	public static long getEntryCount() {
		return ENTRY_COUNT.get();
	}

	public static long getConnCount() {
		return CONN_COUNT.get();
	}

	public static long getRxBytes() {
		return RX_BYTES.get();
	}

	public static long getTxBytes() {
		return TX_BYTES.get();
	}

	public static void markListening(int port) {
		synchronized (LISTENING) {
			LISTENING.add(port);
		}
	}

	public static void markBindFailed(int port) {
		synchronized (BIND_FAILED) {
			BIND_FAILED.add(port);
		}
	}

	public static Set<Integer> listeningPorts() {
		synchronized (LISTENING) {
			return new TreeSet<>(LISTENING);
		}
	}

	public static Set<Integer> bindFailedPorts() {
		synchronized (BIND_FAILED) {
			return new TreeSet<>(BIND_FAILED);
		}
	}

	private RawLog() {
	}
}
