package com.elteren.thunderprobe;

import static com.tf.core.Probes.await;
import static com.tf.core.Probes.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;

import com.tf.core.FakeServerCore;
import com.tf.core.RawLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ProbeServiceTest {

    /** Job 6: the service goes foreground, starts the core on every port and stops it on destroy. */
    @Test
    public void serviceRunsCoreUntilDestroyed() throws Exception {
        ServiceController<ProbeService> c = Robolectric.buildService(ProbeService.class).create();
        ProbeService s = c.get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        await("core started", () -> ProbeService.running);
        for (int p : FakeServerCore.DEFAULT_PORTS) assertTrue(p + "", RawLog.listeningPorts().contains(p));
        FakeServerCore core = ProbeService.coreRef;
        File internal = new File(s.getFilesDir(), "probe_log.txt");
        assertTrue(read(internal).contains("SERVER_STARTED jsonl=" + core.getJsonlFile().getPath()));
        assertEquals(read(internal), read(new File(s.getExternalFilesDir(null), "probe_log.txt")));
        File mirror = new File(s.getExternalFilesDir(null), "logs/" + core.getJsonlFile().getName());
        assertTrue(read(mirror).contains("\"CORE_START\""));
        assertEquals(Service.START_STICKY, s.onStartCommand(null, 0, 1));

        c.destroy();
        assertFalse(ProbeService.running);
        assertNull(ProbeService.coreRef);
        new ServerSocket(7092).close();
    }
}
