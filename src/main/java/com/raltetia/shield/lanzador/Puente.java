/*
 * Lets either process of the app ask about the download and talk to it. It tells whether the
 * current process is the download one, whether DescargaServicio is running, and whether a recorded
 * pid is still alive. A published state is always stored under files/ws before it is announced.
 * The receiving side answers each announcement by reloading the cached state, not by reading the
 * intent. One static receiver field, changed only by the synchronized register and unregister
 * methods, keeps at most one status receiver per process.
 */
package com.raltetia.shield.lanzador;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;

import java.io.File;
import java.io.IOException;

/**
 * Puente entre la pantalla y el proceso de la descarga ({@code :descarga}): las órdenes van por
 * broadcast a {@link AccionesDescarga}; el estado, por {@code ws/ui.txt} y un broadcast que la
 * pantalla escucha para releerlo.
 */
abstract class Puente {

    /**
     * Action of the state announcement. publishState limits it to this package and the receiver is
     * registered as not exported, so only this app's own broadcasts reach it.
     */
    private static final String ESTADO = "com.raltetia.shield.lanzador.ESTADO";
    /** Hora de arranque de este proceso, en el reloj de pared de {@code ui.txt}. */
    private static final long START_TIME = System.currentTimeMillis();
    /**
     * Null whenever no receiver is registered. Register and unregister both test it under the
     * class lock.
     */
    private static BroadcastReceiver statusReceiver;

    /**
     * The download runs in a process whose name ends with :descarga. A null process name counts as
     * not being that process.
     */
    static boolean isDownloadProcess() {
        String name = Application.getProcessName();
        return name != null && name.endsWith(":descarga");
    }

    static long processStartTime() {
        return START_TIME;
    }

    static boolean isServiceRunning(Context context) {
        if (context == null) return false;
        // Desde Android 8 solo lista los servicios de esta app.
        for (ActivityManager.RunningServiceInfo info : context.getSystemService(ActivityManager.class)
                .getRunningServices(Integer.MAX_VALUE)) {
            if (DescargaServicio.class.getName().equals(info.service.getClassName())) return true;
        }
        return false;
    }

    static boolean isProcessAlive(int pid) {
        // A live pid has a directory under /proc. Zero and negative pids are rejected before the
        // file is checked.
        return pid > 0 && new File("/proc/" + pid).exists();
    }

    static void sendCommand(Context context, String action) {
        if (context != null) context.sendBroadcast(new Intent(context, AccionesDescarga.class).setAction(action));
    }

    /** Anota si la pantalla de este proceso está mirando la descarga. */
    static void registerPid(Context context, boolean watching) {
        if (context == null) return;
        try {
            // A failed write is dropped silently, and the call still returns normally.
            UiStateFile.writeScreen(new File(context.getFilesDir(), "ws"), Process.myPid(), watching);
        } catch (IOException ignored) {
        }
    }

    static synchronized void registerStatusReceiver(Context context) {
        if (context == null || statusReceiver != null) return;
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context received, Intent intent) {
                // The intent carries no data. Receiving it only triggers a reload of the cached
                // state.
                DownloadController.loadCachedState();
            }
        };
        context.registerReceiver(statusReceiver, new IntentFilter(ESTADO), Context.RECEIVER_NOT_EXPORTED);
    }

    static synchronized void unregisterStatusReceiver(Context context) {
        if (context == null || statusReceiver == null) return;
        // Clearing the field after unregistering lets a later register install a fresh receiver.
        context.unregisterReceiver(statusReceiver);
        statusReceiver = null;
    }

    /** Deja el estado en {@code ui.txt} y avisa a la pantalla que lo relea. */
    static void publishState(Context context, GameDownloader.ProgressEvent state) {
        if (context == null) return;
        try {
            UiStateFile.write(new File(context.getFilesDir(), "ws"), state, System.currentTimeMillis());
        } catch (IOException notWritten) {
            // When the file cannot be written no announcement is sent, so the screen is never told
            // to reload a state that was not stored.
            return;
        }
        context.sendBroadcast(new Intent(ESTADO).setPackage(context.getPackageName()));
    }
}
