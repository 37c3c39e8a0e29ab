/*
 * Robolectric tests for MainActivity. They cover the storage request, the service start, the live
 * status text, the fighter panel, the system settings buttons and the restart button. Each test
 * plays the Android host: it takes the service start the app asked for, builds ProbeService from
 * that intent and waits until the core runs. The @After hook destroys the service so its ports are
 * free for the next test, and tick() moves the main looper forward so the screen redraws.
 */
package com.elteren.thunderprobe;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.tf.core.Probes.await;
import static com.tf.core.Probes.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tf.core.RawLog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startRequestedService; it stays null in tests that never create the service.
     */
    private ServiceController<ProbeService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /** Plays the host: creates the service that the app asked to start. */
    private void startRequestedService() throws InterruptedException {
        // This takes the start request off the queue; if the app queued none, si is null and the
        // call below throws.
        Intent si = shadowOf(app).getNextStartedService();
        assertEquals(ProbeService.class.getName(), si.getComponent().getClassName());
        service = Robolectric.buildService(ProbeService.class, si).create();
        // Creating the service does not finish starting the core, so the test polls until
        // ProbeService.running is true.
        await("core started", () -> ProbeService.running);
    }

    private static void tick() {
        // Runs main-looper work that is due within the next second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Job 1: asks for storage, starts the service on the answer, redraws the live figures. */
    @Test
    public void screenStartsServiceAndShowsLiveFigures() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, req.requestedPermissions);
        // Before the permission answer, no service start has been requested.
        assertNull(shadowOf(app).peekNextStartedService());
        // The answer given is DENIED, and the next line still finds the service start, so the
        // start does not depend on the answer.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        startRequestedService();
        TextView status = ReflectionHelpers.getField(a, "statusView");
        // Before any tick the status shows the starting text; the live figures only appear after
        // the looper has run.
        assertTrue(status.getText().toString().contains("启动中"));
        tick();
        String text = status.getText().toString();
        assertTrue(text, text.contains("服务状态：监听中"));
        // 25 is the length of DEFAULT_PORTS, 7090 to 7114, so every port counts as listening.
        assertTrue(text, text.contains("已监听端口（25/25）"));
        assertTrue(text, text.contains(":7114 监听中"));
        assertTrue(text, text.contains("下一形态：S"));
        assertTrue(text, text.contains(RawLog.getPrimaryFile().getPath()));
        TextView keepAlive = ReflectionHelpers.getField(a, "keepAliveView");
        assertTrue(keepAlive.getText().toString().contains("核心引用：在位"));
    }

    /** With storage already granted the screen starts the service at once. */
    @Test
    public void grantedStorageStartsServiceAtOnce() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertEquals(ProbeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Job 5: lists the saved fighters, and a tap switches the deployed one through the core. */
    @Test
    public void fighterPanelSwitchesDeployedFighter() throws Exception {
        File state = new File(app.getFilesDir(), "save/player_state.json");
        state.getParentFile().mkdirs();
        // The state file deploys 0,28,500; the click below must replace it with 0,30,500.
        Files.write(state.toPath(), ("{\"deployed\":[\"0,28,500\"],\"owned\":[\"0,30,500\",\"1,5,5\"],"
                + "\"bought\":[\"0,28,500\",\"0,31,500\"]}").getBytes(StandardCharsets.UTF_8));
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        startRequestedService();
        tick();
        LinearLayout panel = ReflectionHelpers.getField(a, "fighterPanel");
        // The deployed fighter, 0,28,500 at index 1, carries the in-play marker and is disabled.
        // 0,31,500 is shown as its raw spec.
        assertEquals("[突击零式, 永夜新星（出战中）, 苍穹灵矛, 0,31,500]", buttons(panel));
        assertFalse(panel.getChildAt(1).isEnabled());
        // Clicking index 2 switches the deployed fighter to 0,30,500, as the saved file checked
        // below confirms.
        panel.getChildAt(2).performClick();
        tick();
        assertEquals("[突击零式, 永夜新星, 苍穹灵矛（出战中）, 0,31,500]", buttons(panel));
        assertFalse(panel.getChildAt(2).isEnabled());
        assertEquals("0,30,500", new JSONObject(read(state)).getJSONArray("deployed").getString(0));
    }

    /**
     * Depth-first search for the first Button whose text starts with the given prefix; returns
     * null if there is none.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().startsWith(text)) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Jobs 2 and 4: the battery request (or the whitelist list where it cannot start) and app details. */
    @Test
    public void settingsButtonsOpenSystemPages() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        button(root, "申请电池优化白名单").performClick();
        Intent req = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, req.getAction());
        // Both settings intents carry the app's own package as a package: URI.
        assertEquals("package:com.elteren.thunderprobe", req.getDataString());
        button(root, "打开应用详情设置").performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.elteren.thunderprobe", details.getDataString());

        // Where the request dialog cannot start, the whitelist list opens instead.
        Intent list = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // Only the whitelist list intent gets a resolver. With checkActivities on, starting the
        // request intent, which has no resolver, fails, so the click falls back to the list.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.android.settings";
        ri.activityInfo.name = "Whitelist";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(list, ri);
        shadowOf(app).checkActivities(true);
        button(root, "申请电池优化白名单").performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());
        // Only the list was opened; the failed request left nothing in the queue.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Job 3: the restart button stops the service and starts it again; the probe listens again. */
    @Test
    public void restartButtonRestartsService() throws Exception {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        startRequestedService();
        button(a.getWindow().getDecorView(), "重启探针服务").performClick();
        assertEquals(ProbeService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The test destroys the service itself, as the host would after the stop request.
        service.destroy();
        assertFalse(ProbeService.running);
        startRequestedService();
        // The connection only succeeds if the restarted core has bound port 7092 again.
        new Socket("127.0.0.1", 7092).close();
    }

    /**
     * Builds "[a, b]" from the panel's children; a child that is not a Button throws
     * ClassCastException.
     */
    private static String buttons(LinearLayout panel) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < panel.getChildCount(); i++) {
            sb.append(i > 0 ? ", " : "").append(((Button) panel.getChildAt(i)).getText());
        }
        return sb.append(']').toString();
    }
}
