/*
 * A foreground service that owns at most one GameDownloader. The static helpers pack four boolean
 * permissions into the start intent. onStartCommand either merges them into the running download
 * or builds a new one and starts it on a worker thread. While the download runs, watch polls
 * DownloadController's state once a second to refresh the notification. When the worker ends, it
 * clears the controller's reference and posts finish, which shows the last state and stops the
 * service. The fields running and shown are only touched on the main looper, which is why the
 * worker posts back.
 */
package com.raltetia.shield.lanzador;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StatFs;

import java.io.File;

/**
 * Servicio en primer plano que corre la descarga en su proceso ({@code :descarga}): la arma con
 * {@link DownloadController#createDownloader}, la corre en otro hilo, muestra el avance en una
 * notificación fija y, al terminar, deja el aviso que corresponda y se detiene.
 */
public final class DescargaServicio extends Service {

    private static final int NOTIFICATION_ID = 7101;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** La descarga en curso de este servicio; solo se toca en el hilo principal. */
    private GameDownloader running;
    /**
     * The last state put on the notification, compared by reference, so the same state object is
     * never posted twice.
     */
    private GameDownloader.ProgressEvent shown;

    static void start(Context context, boolean allowMetered, boolean verify) {
        resume(context, allowMetered, verify, false, false);
    }

    static void startCleanup(Context context, boolean allowMetered, boolean verify, boolean deleteOld) {
        resume(context, allowMetered, verify, deleteOld, false);
    }

    /** Los cuatro permisos son los de {@link DownloadController#createDownloader}. */
    static void resume(Context context, boolean allowMetered, boolean verify, boolean deleteOld,
                       boolean driveAllowed) {
        // startForegroundService obliges the service to call startForeground soon after, which
        // onStartCommand does before anything else.
        context.startForegroundService(new Intent(context, DescargaServicio.class)
                .putExtra("datos", allowMetered).putExtra("verificar", verify)
                .putExtra("borrar", deleteOld).putExtra("drive", driveAllowed));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Strings.loadLanguage(getFilesDir());
        NotificationHelper.createChannels(this);
        // This runs first on every start, even when a download is already running or setup then
        // fails, so each startForegroundService call is answered.
        startForeground(NOTIFICATION_ID, buildNotification(null));
        // A null intent reads as all four permissions off.
        boolean data = intent != null && intent.getBooleanExtra("datos", false);
        boolean verify = intent != null && intent.getBooleanExtra("verificar", false);
        boolean deleteOld = intent != null && intent.getBooleanExtra("borrar", false);
        boolean drive = intent != null && intent.getBooleanExtra("drive", false);
        GameDownloader current = running;
        if (current != null) {
            // A download is already running: it gets the new permissions.
            current.allowMetered |= data;
            current.needsVerify |= verify;
            current.deleteOldRequested |= deleteOld;
            current.allowDriveCopy |= drive;
            return START_NOT_STICKY;
        }
        try {
            // If building the downloader throws, the controller gets an ERROR state and the
            // service stops without starting a worker.
            current = DownloadController.createDownloader(this, new AndroidEnvironment(), data, verify,
                    deleteOld, drive);
        } catch (Exception badConfig) {
            DownloadController.onStateChanged(new GameDownloader.ProgressEvent(
                    GameDownloader.DownloadState.ERROR,
                    "La app está mal armada (configuración del lanzador).", 0, 0, 0, 0, null, 0));
            stopSelf();
            return START_NOT_STICKY;
        }
        running = current;
        GameDownloader downloader = current;
        // The finally block runs whether start returns or throws, so the controller's reference is
        // cleared and finish is posted in both cases.
        new Thread(() -> {
            try {
                downloader.start();
            } finally {
                DownloadController.clearDownloader(downloader);
                handler.post(() -> finish(downloader));
            }
        }, "WinterDescarga").start();
        // The first watch runs after running is set, so it finds it non-null and keeps
        // rescheduling itself until finish clears it.
        handler.post(this::watch);
        return START_NOT_STICKY;
    }

    /** Sigue el estado cada segundo mientras corre la descarga. */
    private void watch() {
        if (running == null) return;
        show(DownloadController.getState());
        handler.postDelayed(this::watch, 1000);
    }

    private void show(GameDownloader.ProgressEvent state) {
        // A null state, or the state object already shown, is skipped, so an unchanged poll does
        // not post the notification again.
        if (state == null || state == shown) return;
        shown = state;
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification(state));
        NotificationHelper.updateNotification(this, state, false);
    }

    private void finish(GameDownloader downloader) {
        // Only the download this service is running can end it; a finish for any other is ignored.
        if (running != downloader) return;
        running = null;
        // The final state is shown once more before stopping, so a last change between two polls
        // still reaches the notification.
        show(DownloadController.getState());
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private Notification buildNotification(GameDownloader.ProgressEvent state) {
        // With no state yet, the text is the preparing message. A download with a known total
        // shows done and total in gigabytes. Anything else gets the general status text.
        String text = state == null ? Strings.textOf(Strings.Message.NOTIF_PREPARANDO)
                : state.state == GameDownloader.DownloadState.DESCARGANDO && state.totalBytes > 0
                ? Strings.format(Strings.Message.NOTIF_BAJANDO, Strings.formatGigabytes(state.doneBytes),
                        Strings.formatGigabytes(state.totalBytes))
                : Strings.statusText(state);
        Notification.Builder builder = new Notification.Builder(this, "descarga")
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(text)
                .setSmallIcon(NotificationHelper.getIconResId(this))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(NotificationHelper.buildPendingIntent(this, false))
                .addAction(NotificationHelper.pauseAction(this));
        if (state != null && state.totalBytes > 0) {
            // Progress is scaled to 0..1000 in long before the int cast: 3_000_000_000 done of
            // 12_000_000_000 gives 250.
            builder.setProgress(1000, (int) (state.doneBytes * 1000 / state.totalBytes), false);
        } else {
            // Without a total, the bar is indeterminate.
            builder.setProgress(0, 0, true);
        }
        return builder.build();
    }

    /** Lo que la descarga consulta del sistema. */
    private final class AndroidEnvironment implements GameDownloader.Environment {
        @Override
        public long freeBytes(File dir) {
            File existing = dir;
            while (existing != null && !existing.exists()) existing = existing.getParentFile();
            try {
                return existing == null ? -1 : new StatFs(existing.getPath()).getAvailableBytes();
            } catch (RuntimeException unknown) {
                return -1;
            }
        }

        @Override
        public boolean isMetered() {
            return getSystemService(ConnectivityManager.class).isActiveNetworkMetered();
        }

        @Override
        public File obbDir() {
            return getObbDir();
        }

        @Override
        public FileImporter.ImportSource sourceFor(String uri) {
            return FileAccess.openSaved(DescargaServicio.this, uri);
        }

        @Override
        public boolean hasNetwork() {
            NetworkInfo network = getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
            // A network counts only when one is active and connected.
            return network != null && network.isConnected();
        }
    }
}
