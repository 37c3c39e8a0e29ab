/*
 * Runs the app as a long-lived JUnit test started from main, standing in for Android. It passes
 * service start and stop requests through ProbeService's controller, lets looper time follow the
 * wall clock, and prints the screen's text whenever it changes.
 */
package com.elteren.thunderprobe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: runs the app in Robolectric as its host. Launches MainActivity, answers the
 * storage request with "allow", creates ProbeService for each start the app asks for, and keeps
 * the main looper in step with real time, printing the screen's text when it changes.
 * -Dprobe.seconds=N stops it after N seconds; 0 runs until Ctrl-C.
 */
@RunWith(RobolectricTestRunner.class)
public class ProbeLauncher {

    public static void main(String[] args) {
        // The single method runs through JUnitCore so that RobolectricTestRunner sets up the
        // Android environment; the exit code is 0 only if it succeeded.
        boolean ok = new JUnitCore().run(Request.method(ProbeLauncher.class, "run")).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // end is used only when seconds is positive; for example, 30 stops the loop after 30000
        // ms.
        long seconds = Long.getLong("probe.seconds", 0L);
        long end = System.currentTimeMillis() + seconds * 1000L;
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest req = shadowOf(activity.get()).getLastRequestedPermission();
        // req is null when the permission was already granted, so there is nothing to answer.
        if (req != null) {
            // The grant goes into the shadow application first, so permission checks made from the
            // callback already see it.
            host.grantPermissions(req.requestedPermissions);
            int[] results = new int[req.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        }
        ServiceController<ProbeService> service = null;
        List<String> shown = new ArrayList<>();
        while (seconds <= 0 || System.currentTimeMillis() < end) {
            // getNextStoppedService runs first in the condition, so a stop request that arrives
            // with no service is taken off the queue and ignored. Stops are handled before starts,
            // so a restart request (a stop, then a start) gives a fresh service.
            if (host.getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
            }
            Intent start;
            while ((start = host.getNextStartedService()) != null) {
                // The first start request creates the service; each request then gets
                // onStartCommand, always with startId 1.
                if (service == null) service = Robolectric.buildService(ProbeService.class, start).create();
                service.withIntent(start).startCommand(0, 1);
            }
            // idleFor moves looper time forward 100 ms and the sleep lets 100 ms of real time
            // pass, so delayed screen work roughly follows the clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            List<String> now = new ArrayList<>();
            texts(activity.get().getWindow().getDecorView(), now);
            // Texts not shown in the previous pass are printed, then a separator if the list
            // changed. For example, [a, b] followed by [a, c] prints c and "----"; a text that
            // only disappears prints just "----".
            for (String text : now) if (!shown.contains(text)) System.out.println(text);
            if (!now.equals(shown)) System.out.println("----");
            shown = now;
        }
        activity.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    private static void texts(View v, List<String> out) {
        // Button is a TextView subclass, so button labels are collected too, in depth-first order.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }
}
