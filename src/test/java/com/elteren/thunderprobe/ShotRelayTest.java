/*
 * Checks that ShotRelay, polled with tick(), reads a one-line request from shot_req.txt in its
 * folder and writes its answer to shot_b64.txt in the same folder. A request names an image path
 * and two crop bounds joined by '|'. A good request yields a header line, base64 body lines and an
 * END line, and a bad one yields a single ERROR line. Each test then deletes the output and ticks
 * again, showing that a request is answered only once.
 */
package com.elteren.thunderprobe;

import static com.tf.core.Probes.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ShotRelayTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the request as UTF-8 and replaces any earlier request file; the relay picks it up on
     * its next tick().
     */
    private void request(File dir, String text) throws Exception {
        Files.write(new File(dir, "shot_req.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Job 10: a request gives the cropped strip as a 360 px wide JPEG in base64 lines, once. */
    @Test
    public void relaysCroppedShotOnce() throws Exception {
        File dir = tmp.getRoot();
        File png = new File(dir, "shot.png");
        // A solid red 1080x1920 frame. The expected 512 px height fits crop bounds read as
        // percentages: 90 - 10 = 80 percent of 1920 is 1536 rows, and 1536 scaled by 360/1080 is
        // 512.
        Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        // Request format: the image path, then the top and bottom crop bounds, joined by '|' and
        // ended by a newline.
        request(dir, png.getPath() + "|10|90\n");
        ShotRelay relay = new ShotRelay(dir);
        relay.tick();
        String[] lines = read(new File(dir, "shot_b64.txt")).split("\n");
        assertTrue(lines[0], lines[0].startsWith("SHOTB64 path=" + png.getPath() + " crop=10-90 jpeg_bytes="));
        assertEquals("SHOTB64 END", lines[lines.length - 1]);
        StringBuilder b64 = new StringBuilder();
        // Each body line has a 9-character prefix before its base64 text. The prefix is cut off
        // and the pieces are joined in order before decoding.
        for (int i = 1; i < lines.length - 1; i++) b64.append(lines[i].substring(9));
        byte[] jpeg = Base64.getDecoder().decode(b64.toString());
        // The header's jpeg_bytes must equal the decoded length, and its lines value must equal
        // the number of body lines. That is why this check runs only after decoding.
        assertTrue(lines[0].endsWith(" jpeg_bytes=" + jpeg.length + " lines=" + (lines.length - 2)));
        Bitmap strip = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(360, strip.getWidth());
        assertEquals(512, strip.getHeight());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the strip was re-encoded and is not the
        // source PNG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // With the output removed and the same request still on disk, a second tick must write
        // nothing.
        new File(dir, "shot_b64.txt").delete();
        relay.tick();
        assertFalse(new File(dir, "shot_b64.txt").exists());
    }

    /** A malformed request and a missing file each give one ERROR; the request is capped at 4096 bytes. */
    @Test
    public void badRequestsGiveOneError() throws Exception {
        File dir = tmp.getRoot();
        File out = new File(dir, "shot_b64.txt");
        ShotRelay relay = new ShotRelay(dir);
        request(dir, "/x.png|90|10");
        relay.tick();
        assertEquals("SHOTB64 ERROR malformed shot_req.txt\n", read(out));
        out.delete();
        relay.tick();
        assertFalse(out.exists());

        request(dir, "/nowhere/x.png|0|50");
        relay.tick();
        assertEquals("SHOTB64 ERROR file not found: /nowhere/x.png\n", read(out));

        StringBuilder longPath = new StringBuilder("/");
        while (longPath.length() < 5000) longPath.append('a');
        request(dir, longPath.toString());
        relay.tick();
        assertEquals("SHOTB64 ERROR file not found: " + longPath.substring(0, 4096) + "\n", read(out));
    }
}
