package com.tf.core;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The probe's JSONL event log: one JSON object a line, holding time, event, then each key with its
 * value. Every line goes to the core's file, to a file of the same name in the mirror folder (when
 * the supplier gives one) and to the line printer.
 */
public class EventLog {

    private final File file;
    private final FakeServerCore.MirrorSupplier mirror;
    private final FakeServerCore.LinePrinter out;

    EventLog(File file, FakeServerCore.MirrorSupplier mirror, FakeServerCore.LinePrinter out) {
        this.file = file;
        this.mirror = mirror;
        this.out = out;
    }

    /** keyValues alternate key, value; numbers stay JSON numbers, anything else becomes a string. */
    public void log(String event, Object... keyValues) {
        StringBuilder sb = new StringBuilder("{\"time\":").append(JSONObject.quote(RawLog.ts()))
                .append(",\"event\":").append(JSONObject.quote(event));
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            sb.append(',').append(JSONObject.quote(String.valueOf(keyValues[i]))).append(':')
                    .append(v instanceof Number ? String.valueOf(v) : JSONObject.quote(String.valueOf(v)));
        }
        String line = sb.append('}').toString();
        synchronized (this) {
            append(file, line);
            File dir = mirror.get();
            if (dir != null) {
                dir.mkdirs();
                append(new File(dir, file.getName()), line);
            }
        }
        out.println(line);
    }

    private static void append(File f, String line) {
        try (FileOutputStream fos = new FileOutputStream(f, true)) {
            fos.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // A file that cannot be written loses the line; the other targets still get it.
        }
    }
}
