package com.elteren.thunderprobe;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.tf.core.FakeServerCore;
import com.tf.core.RawLog;

import java.io.File;

/**
 * 前台服务:
 * - 长期持有 FakeServerCore,监听 127.0.0.1 并记录游戏流量到 JSONL。
 * - 显示常驻通知(用户可见运行状态)。
 * - 被滑掉 → START_STICKY 系统重启 + BootReceiver 兜底。
 */
public class ProbeService extends Service {
    private static final String TAG = "ThunderProbe";
    private static final String CHANNEL_ID = "thunder_probe";
    private static final int NOTIF_ID = 1;

    /**
     * Created once in onCreate and shared by the start thread, the watchdog restart thread and
     * onDestroy.
     */
    private FakeServerCore core;

    /** 核心启动成功后为 true,服务销毁时复位。 */
    public static volatile boolean running = false;
    /** 当前核心实例引用,服务销毁时清空。 */
    public static volatile FakeServerCore coreRef = null;
    /** 看门狗状态描述与计数。 */
    public static volatile String watchdogState = "未启动";
    /**
     * Incremented once for each watchdog-triggered restart, whether or not that restart later
     * succeeds.
     */
    public static volatile int watchdogRestarts = 0;
    /**
     * Wall-clock time of the latest watchdogCheck call; it stays 0 until the first check, about 90
     * seconds after onCreate.
     */
    public static volatile long watchdogLastCheckMs = 0L;

    private Thread watchdogThread;
    /**
     * Set by onDestroy and read by the watchdog loop and the restart thread, so neither keeps
     * running or marks the service running after teardown.
     */
    private volatile boolean destroyed = false;

    private ShotRelay shotRelay;

    @Override
    public void onCreate() {
        super.onCreate();
        // Called before anything else, because a service started with startForegroundService must
        // enter the foreground promptly or the system treats it as an error.
        startForeground(NOTIF_ID, buildNotification());

        // 原始两份日志:外部私有(优先)+ 内部私有(兜底)
        File ext = null;
        // getExternalFilesDir can return null when shared storage is unavailable; the primary log
        // and the mirror fallback are then both null.
        try { ext = getExternalFilesDir(null); } catch (Throwable ignored) {}
        File primary = ext != null ? new File(ext, "probe_log.txt") : null;
        File secondary = new File(getFilesDir(), "probe_log.txt");
        RawLog.init(primary, secondary);
        RawLog.event("APP_START", "pkg=" + getPackageName()
                + " primary=" + (primary != null ? primary.getPath() : "null")
                + " secondary=" + secondary.getPath());

        File filesDir = getFilesDir();
        // 玩家状态存于 app 私有目录。
        File stateFile = new File(new File(filesDir, "save"), "player_state.json");
        // 镜像目录通过 supplier 延迟解析:已授予 WRITE_EXTERNAL_STORAGE → 公共 Downloads/thunderprobe/logs;
        // 否则 → getExternalFilesDir()/logs 兜底。
        final File fallbackMirrorDir = ext != null ? new File(ext, "logs") : null;
        // The mirror directory is resolved inside get(), so the storage permission is rechecked on
        // every call and a grant made after startup applies to later calls; with no permission and
        // no external files dir, get() returns null.
        core = FakeServerCore.withMirrorSupplier(filesDir, stateFile, new FakeServerCore.MirrorSupplier() {
            @Override
            public File get() {
                try {
                    if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        return new File(
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                "thunderprobe/logs");
                    }
                } catch (Throwable ignored) {
                }
                return fallbackMirrorDir;
            }
        }, "127.0.0.1", null, new FakeServerCore.LinePrinter() {
            // Every core output line goes to both logcat and RawLog, prefixed with "[core]".
            @Override public void println(String line) {
                Log.i(TAG, line);
                RawLog.append("[core] " + line);
            }
        });
        // Published before the core is started, so coreRef can be non-null while running is still
        // false.
        coreRef = core;

        // The core is started off the main thread so onCreate returns without waiting for it;
        // running becomes true only if start() returns normally, and a failure is only logged.
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    core.start();
                    running = true;
                    RawLog.event("SERVER_STARTED", "jsonl=" + core.getJsonlFile().getPath());
                } catch (Throwable th) {
                    RawLog.event("SERVER_START_FAILED", "error=" + th);
                    Log.e(TAG, "server start failed", th);
                }
            }
        }, "thunder-probe-server");
        t.setDaemon(true);
        t.start();

        // 游戏内截图中继:每 5 秒轮询文件队列。详见 ShotRelay。
        shotRelay = new ShotRelay(filesDir);
        shotRelay.start();

        // 服务端看门狗:检测"进程活着但核心卡死"。
        // 进程被系统杀时看门狗一并没活,守不住那种;此看门狗只兜"核心卡死但进程在"的局部卡死。
        watchdogThread = new Thread(new Runnable() {
            @Override public void run() {
                // The first 60 s sleep gives the core time to start, so the first check runs about
                // 90 s after onCreate and then every 30 s; an interrupt from onDestroy ends the
                // thread at either sleep.
                try { Thread.sleep(60_000L); } catch (InterruptedException e) { return; }
                while (!destroyed) {
                    try { Thread.sleep(30_000L); } catch (InterruptedException e) { return; }
                    // Rechecks the flag after waking, since onDestroy may have run during the
                    // sleep.
                    if (destroyed) return;
                    // An exception from a check is dropped so that one bad check does not end the
                    // loop.
                    try { watchdogCheck(); } catch (Throwable ignored) {}
                }
            }
        }, "thunder-probe-watchdog");
        watchdogThread.setDaemon(true);
        watchdogThread.start();
    }

    /**
     * Entry count seen at the previous check; -1 means there is no baseline, so the next check
     * only records one.
     */
    private long lastEntryCount = -1L;
    /**
     * Number of consecutive checks that saw no change in the count.
     */
    private int frozenChecks = 0;

    /** 看门狗判定:以 RawLog 条目计数作心跳。 */
    private void watchdogCheck() {
        watchdogLastCheckMs = System.currentTimeMillis();
        // Reads the field once into a local so the restart thread below works on the same
        // instance.
        FakeServerCore c = core;
        if (c == null) { watchdogState = "等待核心"; return; }
        long cnt = RawLog.getEntryCount();
        // First check, or first check after a restart: record the count and report normal without
        // judging.
        if (lastEntryCount < 0) {
            lastEntryCount = cnt;
            watchdogState = "正常（监听中）";
            return;
        }
        if (cnt == lastEntryCount) {
            frozenChecks++;
        } else {
            frozenChecks = 0;
            lastEntryCount = cnt;
        }
        // Example: a baseline at one check, then an unchanged count at the next three 30 s checks,
        // gives frozenChecks = 3 and frozen_s = 90.
        if (frozenChecks >= 3) {
            // ~90s 无任何日志写入 → 视为核心已死,重启核心
            watchdogState = "核心已死，正在重启";
            RawLog.event("WATCHDOG_RESTART", "frozen_s=" + (frozenChecks * 30));
            // stop() and start() run on a separate thread so a blocking restart cannot hold up the
            // watchdog loop; a failure clears running and overwrites the state with a failure
            // message.
            Thread rt = new Thread(new Runnable() {
                @Override public void run() {
                    try { c.stop(); } catch (Throwable ignored) {}
                    try { c.start(); if (!destroyed) running = true; } catch (Throwable th) {
                        running = false;
                        watchdogState = "核心重启失败";
                        RawLog.event("SERVER_START_FAILED", "error=" + th);
                        Log.e(TAG, "server restart failed", th);
                    }
                }
            }, "thunder-probe-watchdog-restart");
            rt.setDaemon(true);
            // Set before the restart thread starts, so a failure message written by that thread
            // replaces this one rather than being replaced by it.
            watchdogState = "已重启核心";
            rt.start();
            watchdogRestarts++;
            frozenChecks = 0;
            // Resetting to -1 makes the next check take a fresh baseline instead of counting the
            // restart period as frozen.
            lastEntryCount = -1;
        } else {
            watchdogState = "正常（监听中）";
        }
    }

    /** 返回 START_STICKY:被系统杀后自动重建。 */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    /** task 被滑掉 → 1 秒后经 BootReceiver 重新拉起服务。 */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            Intent restartIntent = new Intent(this, BootReceiver.class);
            restartIntent.setAction(BootReceiver.ACTION_RESTART);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so repeated task
            // removals keep a single pending alarm; an explicit mutability flag is required on
            // recent Android versions.
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, restartIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // An exact RTC_WAKEUP alarm that is allowed while idle fires about one second
                // later and sends ACTION_RESTART to BootReceiver, which starts the service again.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + 1000L, pi);
            }
            RawLog.event("TASK_REMOVED_RESTART_SCHEDULED", "");
        } catch (Throwable ignored) {}
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Set first so the watchdog loop and any restart thread stop before the core is shut down;
        // the interrupt wakes the watchdog out of its sleep.
        destroyed = true;
        try { if (watchdogThread != null) watchdogThread.interrupt(); } catch (Throwable ignored) {}
        // The statics are cleared before the core stops, so other readers stop treating it as
        // live.
        running = false;
        coreRef = null;
        try { if (shotRelay != null) shotRelay.stop(); } catch (Throwable ignored) {}
        try { if (core != null) core.stop(); } catch (Throwable ignored) {}
        RawLog.event("APP_STOP", "");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when it is missing; IMPORTANCE_LOW shows the notification
        // without sound.
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "雷霆探针",
                    NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(ch);
        }
        return new Notification.Builder(this, CHANNEL_ID).setContentTitle("雷霆探针运行中")
                .setContentText("正在监听游戏端口并记录流量")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setOngoing(true)
                .build();
    }
}
