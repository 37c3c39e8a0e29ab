/*
 * Robolectric tests of ProbeService. They check the foreground start of the core on every port and
 * its logs, the watchdog that restarts a quiet core, and the restart alarm set when the task is
 * removed, which goes through BootReceiver. Each test ends by destroying the service so its ports
 * are free again.
 */
package com.elteren.thunderprobe;

import static com.tf.core.Probes.await;
import static com.tf.core.Probes.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.tf.core.FakeServerCore;
import com.tf.core.RawLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class ProbeServiceTest {

    /** Job 6: the service goes foreground, starts the core on every port and stops it on destroy. */
    @Test
    public void serviceRunsCoreUntilDestroyed() throws Exception {
        ServiceController<ProbeService> c = Robolectric.buildService(ProbeService.class).create();
        ProbeService s = c.get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        // The foreground notification has to be marked as ongoing.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        await("core started", () -> ProbeService.running);
        // Each of the 25 default ports must appear in RawLog's listening set, 7090 and 7091
        // included.
        for (int p : FakeServerCore.DEFAULT_PORTS) assertTrue(p + "", RawLog.listeningPorts().contains(p));
        FakeServerCore core = ProbeService.coreRef;
        File internal = new File(s.getFilesDir(), "probe_log.txt");
        assertTrue(read(internal).contains("SERVER_STARTED jsonl=" + core.getJsonlFile().getPath()));
        // The external probe log must match the internal one exactly.
        assertEquals(read(internal), read(new File(s.getExternalFilesDir(null), "probe_log.txt")));
        // The core's events file is mirrored under the external logs folder with the same name.
        File mirror = new File(s.getExternalFilesDir(null), "logs/" + core.getJsonlFile().getName());
        assertTrue(read(mirror).contains("\"CORE_START\""));
        // A null intent still returns START_STICKY.
        assertEquals(Service.START_STICKY, s.onStartCommand(null, 0, 1));

        c.destroy();
        assertFalse(ProbeService.running);
        assertNull(ProbeService.coreRef);
        // Binding 7092 here only succeeds if destroy released the port.
        new ServerSocket(7092).close();
    }

    /** Job 7: three quiet checks restart the core and count it; entries arriving restart nothing. */
    @Test
    public void watchdogRestartsOnlyAQuietCore() throws Exception {
        ServiceController<ProbeService> c = Robolectric.buildService(ProbeService.class).create();
        await("core started", () -> ProbeService.running);
        File jsonl = ProbeService.coreRef.getJsonlFile();
        // The restart counter is static and outlives earlier tests, so only its change is checked.
        int restarts = ProbeService.watchdogRestarts;
        for (int i = 0; i < 5; i++) {
            // Every check is followed by a new log entry, so none of these five checks finds the
            // log quiet.
            ReflectionHelpers.callInstanceMethod(c.get(), "watchdogCheck");
            RawLog.append("still alive");
        }
        assertEquals(restarts, ProbeService.watchdogRestarts);
        // The first of these checks still sees the entry appended after the fifth check above; the
        // next three are quiet, and the third quiet one causes exactly one restart.
        for (int i = 0; i < 4; i++) ReflectionHelpers.callInstanceMethod(c.get(), "watchdogCheck");
        assertEquals(restarts + 1, ProbeService.watchdogRestarts);
        // Three pieces after the split means two CORE_START events: the first start and the
        // restart.
        await("core restarted", () -> read(jsonl).split("\"CORE_START\"").length == 3);
        new Socket("127.0.0.1", 7092).close();
        c.destroy();
    }

    /** Jobs 8 and 9: removing the task sets an exact alarm a second ahead that restarts the service. */
    @Test
    public void taskRemovalSchedulesRestartThroughBootReceiver() throws Exception {
        ServiceController<ProbeService> c = Robolectric.buildService(ProbeService.class).create();
        Application app = RuntimeEnvironment.getApplication();
        await("core started", () -> ProbeService.running);
        long now = System.currentTimeMillis();
        c.get().onTaskRemoved(new Intent());
        c.destroy();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.isAllowWhileIdle());
        // The trigger time must be 1000 ms after the removal, give or take 500 ms.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 1000L) < 500L);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BootReceiver.ACTION_RESTART, restart.getAction());
        assertEquals(BootReceiver.class.getName(), restart.getComponent().getClassName());

        // Clearing the queue ensures the start found below comes from the alarm.
        shadowOf(app).clearStartedServices();
        // Sending the PendingIntent broadcasts to BootReceiver; idling the looper delivers it, and
        // the receiver asks for the service to start.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProbeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A boot broadcast must lead to the same service start.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProbeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
