/*
 * Starts ProbeService as a foreground service on any broadcast this receiver gets, including the
 * ACTION_RESTART alarm that ProbeService schedules when its task is removed; a failed start is
 * silently dropped.
 */
package com.elteren.thunderprobe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 收到广播(含 ACTION_RESTART)后以前台服务方式拉起探针服务。 */
public class BootReceiver extends BroadcastReceiver {
    public static final String ACTION_RESTART = "com.elteren.thunderprobe.RESTART";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent si = new Intent(context, ProbeService.class);
        try {
            context.startForegroundService(si);
        } catch (Throwable ignored) {
        }
    }
}
