/*
 * Helpers shared by the tests: await polls a condition until a deadline, freePort finds an unused
 * port, and read returns a file's UTF-8 text.
 */
package com.tf.core;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Test helpers: waiting on the probe's threads, free ports and file text. */
public final class Probes {

    private Probes() {}

    /**
     * Polls every 20 ms for up to 10 seconds. The condition is checked before each deadline check,
     * and on timeout the test fails with the given label.
     */
    public static void await(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000L;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /**
     * Binding port 0 makes the OS choose a free port. The socket is closed and only the number is
     * returned, for the code under test to bind.
     */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * A missing or unreadable file reads as the empty string, so await conditions just stay false
     * until the file appears.
     */
    public static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
