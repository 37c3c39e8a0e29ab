/*
 * Serves screenshot requests passed through files in the app's files directory, on a daemon thread
 * that calls tick every 5 seconds until stop. Each tick reads shot_req.txt, parses it with
 * ShotRelayFormat, and skips it when its signature matches the one stored in shot_done.txt.
 * Otherwise it decodes the named image, crops it to the requested vertical percentages, scales it
 * to 360 pixels wide and encodes it as JPEG. The result or an error text is written to
 * shot_b64.txt through a temp file and rename, and only then is the signature recorded, so each
 * request is answered once.
 */
package com.elteren.thunderprobe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tf.core.RawLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 游戏内截图后台中继(纯文件 IPC)。
 *
 * 调用方在 app 私有 files 目录写 shot_req.txt(一行:绝对路径|裁剪top%|裁剪bot%),
 * 本服务后台每 5s 轮询、解码/裁剪/缩放/JPEG、写 shot_b64.txt,并在 shot_done.txt
 * 记录已处理请求的签名。输出格式见 {@link ShotRelayFormat}。
 */
public class ShotRelay {
    private static final String TAG = "ShotRelay";
    /**
     * Pause between ticks; the time a tick itself takes adds to it.
     */
    private static final long POLL_MS = 5_000L;
    private static final String REQ_NAME = "shot_req.txt";
    private static final String OUT_NAME = "shot_b64.txt";
    private static final String DONE_NAME = "shot_done.txt";
    /** 输出宽度(像素)。 */
    private static final int OUT_WIDTH = 360;
    /**
     * JPEG quality passed to Bitmap.compress, on its 0-100 scale.
     */
    private static final int JPEG_QUALITY = 45;
    /**
     * Size cap used by readSmall for both the request file and the done file.
     */
    private static final int MAX_REQ_BYTES = 4096;

    private final File filesDir;
    private Thread thread;
    /**
     * Volatile so that stop() on another thread is seen by the polling loop.
     */
    private volatile boolean stopped = false;

    public ShotRelay(File filesDir) {
        this.filesDir = filesDir;
    }

    public void start() {
        thread = new Thread(new Runnable() {
            @Override public void run() {
                while (!stopped) {
                    // A failed tick is logged and the loop goes on; an interrupt during the sleep
                    // ends the thread.
                    try { tick(); } catch (Throwable t) { Log.e(TAG, "tick failed", t); }
                    try { Thread.sleep(POLL_MS); } catch (InterruptedException e) { return; }
                }
            }
        }, "thunder-probe-shotrelay");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        stopped = true;
        // The interrupt cuts the current 5 s sleep short; a tick already in progress still runs to
        // its end.
        if (thread != null) thread.interrupt();
    }

    /** 一轮轮询。 */
    void tick() {
        String reqText = readSmall(new File(filesDir, REQ_NAME));
        // A missing, unreadable or blank request file means there is nothing to do, and nothing is
        // written.
        if (reqText == null || reqText.trim().isEmpty()) return; // 无请求,静默
        ShotRelayFormat.Req req = ShotRelayFormat.parse(reqText);
        if (req == null) {
            // A malformed request names no usable image, so its signature uses -1 for the mtime
            // and the error is reported once for each distinct request text.
            String sig = ShotRelayFormat.signature(reqText, -1);
            if (sig.equals(readDone())) return;
            writeOut(ShotRelayFormat.errorText("malformed shot_req.txt"));
            writeDone(sig);
            logEvent("SHOT_RELAY_ERROR", "malformed shot_req.txt");
            return;
        }
        File png = new File(req.path);
        // Including the image mtime means a new screenshot saved over the same path is processed
        // again even when the request text is unchanged; a missing file gives lastModified 0, so
        // the request is retried once the file appears.
        String sig = ShotRelayFormat.signature(reqText, png.lastModified());
        if (sig.equals(readDone())) return; // 已处理过这份请求,跳过
        String err = null;
        byte[] jpeg = null;
        if (!png.isFile()) {
            err = "file not found: " + req.path;
        } else {
            try {
                jpeg = process(png, req.y0, req.y1);
                if (jpeg == null) err = "decode failed: " + req.path;
            } catch (Throwable t) {
                err = "process failed: " + t;
            }
        }
        // In both branches the output is written before the done mark, so a crash between the two
        // leads to the request being handled again rather than lost.
        if (err != null) {
            writeOut(ShotRelayFormat.errorText(err));
            writeDone(sig);
            logEvent("SHOT_RELAY_ERROR", err);
        } else {
            writeOut(ShotRelayFormat.render(req.path, req.y0, req.y1, jpeg));
            writeDone(sig);
            logEvent("SHOT_RELAY_DONE",
                    "path=" + req.path + " crop=" + req.y0 + "-" + req.y1 + " jpeg_bytes=" + jpeg.length);
        }
    }

    /** 解码全图 → 百分比裁剪 → 缩放到 OUT_WIDTH → JPEG。失败返回 null。 */
    private byte[] process(File png, int y0, int y1) {
        Bitmap src = BitmapFactory.decodeFile(png.getAbsolutePath());
        if (src == null) return null;
        Bitmap crop = null;
        Bitmap scaled = null;
        try {
            int w = src.getWidth();
            int h = src.getHeight();
            // The long multiplication keeps h*y0 from overflowing int. Example: h=2400, y0=10,
            // y1=60 gives top 240 and bot 1440.
            int top = (int) ((long) h * y0 / 100);
            int bot = (int) ((long) h * y1 / 100);
            // Prevents a zero-height crop when a narrow range rounds to the same row: for example,
            // h=50 with 10-11 gives top=bot=5, so bot becomes 6.
            if (bot <= top) bot = Math.min(h, top + 1);
            // A full-height range reuses the decoded bitmap instead of copying it.
            crop = (top <= 0 && bot >= h) ? src : Bitmap.createBitmap(src, 0, top, w, bot - top);
            if (crop.getWidth() != OUT_WIDTH) {
                // The height keeps the aspect ratio and is at least 1; continuing the example, a
                // 1080x1200 crop gives round(1200*360/1080) = 400.
                int dstH = Math.max(1, (int) Math.round((double) crop.getHeight() * OUT_WIDTH / crop.getWidth()));
                scaled = Bitmap.createScaledBitmap(crop, OUT_WIDTH, dstH, true);
            } else {
                scaled = crop;
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // A failed compress returns null, which tick reports as a decode failure.
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bo)) return null;
            return bo.toByteArray();
        } finally {
            // Each distinct bitmap is recycled once; the identity checks stop a bitmap shared
            // between stages from being recycled twice.
            if (scaled != null && scaled != crop) scaled.recycle();
            if (crop != null && crop != src) crop.recycle();
            src.recycle();
        }
    }

    private String readDone() {
        String s = readSmall(new File(filesDir, DONE_NAME));
        // The trim drops the newline that writeDone adds, so the stored value compares equal to a
        // freshly built signature; with no done file the result is empty.
        return s == null ? "" : s.trim();
    }

    private void writeDone(String sig) {
        writeText(new File(filesDir, DONE_NAME), sig + "\n");
    }

    /** 原子写 shot_b64.txt:先写同目录 .tmp 再 rename,调用方永远读到完整文件。 */
    private void writeOut(String text) {
        File out = new File(filesDir, OUT_NAME);
        File tmp = new File(filesDir, OUT_NAME + ".tmp");
        // If writing the temp file or the rename fails, the text is written straight to the
        // target, and a reader may then see it half-written.
        if (writeText(tmp, text) && tmp.renameTo(out)) return;
        writeText(out, text); // rename 失败兜底直写
    }

    private boolean writeText(File f, String text) {
        FileOutputStream fos = null;
        try {
            // false selects truncate-and-overwrite rather than append.
            fos = new FileOutputStream(f, false);
            fos.write(text.getBytes(StandardCharsets.UTF_8));
            fos.flush();
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "write failed: " + f, t);
            return false;
        } finally {
            if (fos != null) try { fos.close(); } catch (Throwable ignored) {}
        }
    }

    /** 读小文件(最多 MAX_REQ_BYTES 字节,超出部分丢弃);不存在/异常返回 null。 */
    private String readSmall(File f) {
        FileInputStream fis = null;
        try {
            if (!f.isFile()) return null;
            fis = new FileInputStream(f);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int total = 0, n;
            // Reading stops once the running total passes MAX_REQ_BYTES, and the whole chunk that
            // crossed the limit is dropped: a 5000-byte file read in 1024-byte chunks keeps its
            // first 4096 bytes.
            while ((n = fis.read(buf)) > 0) {
                total += n;
                if (total > MAX_REQ_BYTES) break;
                bo.write(buf, 0, n);
            }
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            // Any read failure is reported as null, the same as a missing file.
            return null;
        } finally {
            if (fis != null) try { fis.close(); } catch (Throwable ignored) {}
        }
    }

    private void logEvent(String event, String fields) {
        // RawLog failures are swallowed so that logging never makes a tick fail.
        try { RawLog.event(event, fields); } catch (Throwable ignored) {}
    }
}
