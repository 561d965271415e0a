package com.raltetia.shield.lanzador;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Facade over the running {@link GameDownloader}. Holds the state listeners,
 * caches the last known state and forwards commands to the download process
 * through {@link Puente} when no download runs in this process.
 */
public abstract class DownloadController {

    /**
     * Listener publications are always posted to the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Current download if one is running. Null when idle. */
    private static volatile GameDownloader downloader;
    /** True while a download created in this process is running. */
    private static volatile boolean active;
    /** Registered listeners; state changes are posted to them on the main thread. */
    private static final CopyOnWriteArrayList<GameDownloader.EventSink> listeners = new CopyOnWriteArrayList<>();
    /** Last known state for synchronous reads without waiting for a publish. */
    private static volatile GameDownloader.ProgressEvent currentState;
    /** Application context so the facade can reach the shared state file. */
    private static volatile Context appContext;
    private static LauncherConfig config;
    /** Time of the last snapshot adopted from the state file. */
    private static volatile long lastVersion;
    /** Last log timestamp; an unchanged state is logged at most once every 10 s. */
    private static volatile long lastLogTime;

    /**
     * Allows the running download to use metered data, or asks the download
     * process to do so.
     */
    public static void requestData() {
        // Reading the volatile field once means the null check and the use see the same instance.
        GameDownloader localDownload = downloader;
        if (localDownload != null) {
            localDownload.allowMetered = true;
        } else {
            Puente.sendCommand(appContext, "com.raltetia.shield.lanzador.DATOS");
        }
    }

    /**
     * This only affects a download in this process. Unlike requestData, it never forwards a
     * command.
     */
    static void markDataRequested() {
        GameDownloader localDownload = downloader;
        if (localDownload != null) {
            localDownload.allowMetered = true;
        }
    }

    /**
     * Loads the last snapshot written to the state file and publishes it to the
     * listeners.
     */
    static void loadCachedState() {
        if (appContext != null) {
            UiStateFile.UiSnapshot lastSnapshot = UiStateFile.read(new File(appContext.getFilesDir(), "ws"));
            if (lastSnapshot != null) {
                // Unlike refreshState, this adopts the snapshot without checking its age against
                // process start.
                currentState = lastSnapshot.state;
                lastVersion = lastSnapshot.time;
                GameDownloader.ProgressEvent cachedSnapshot = lastSnapshot.state;
                mainHandler.post(() -> {
                    for (GameDownloader.EventSink stateListener : listeners) {
                        stateListener.publish(cachedSnapshot);
                    }
                });
            }
        }
    }

    /**
     * Loads and parses the bundled launcher config once.
     */
    public static synchronized LauncherConfig loadConfig(Context context) throws JsonParser.JsonException, IOException,
            NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
        if (context != null)
            appContext = context.getApplicationContext();
        // The config is parsed only once. Later calls return the cached one whatever context they
        // pass, and synchronized keeps two threads from parsing at once.
        if (config == null) {
            try (InputStream inputStream = context.getAssets().open("wslanzador.json")) {
                ByteArrayOutputStream configBuffer = new ByteArrayOutputStream();
                byte[] configChunk = new byte[8192];
                int configBytesRead;
                // read returns -1 at end of stream. It returns 0 only for a zero-length buffer,
                // which never happens here.
                while ((configBytesRead = inputStream.read(configChunk)) > 0) {
                    configBuffer.write(configChunk, 0, configBytesRead);
                }
                config = LauncherConfig.parse(configBuffer.toByteArray());
            }
        }
        return config;
    }

    public static boolean isActive() {
        // In the download process only the local flag counts. Elsewhere, a running service also
        // counts as active.
        return active || (!Puente.isDownloadProcess() && Puente.isServiceRunning(appContext));
    }

    public static void removeListener(GameDownloader.EventSink listener) {
        listeners.remove(listener);
        // Publications stop only when the last listener leaves, and never in the download process.
        if (listeners.isEmpty() && !Puente.isDownloadProcess()) {
            // Stop receiving publications once no screen is observing.
            Puente.registerPid(appContext, false);
            Puente.unregisterStatusReceiver(appContext);
        }
    }

    public static void addListener(GameDownloader.EventSink listener) {
        // A Context listener also refreshes appContext before the registration calls below use it.
        if (listener instanceof Context)
            appContext = ((Context) listener).getApplicationContext();
        listeners.add(listener);
        if (!Puente.isDownloadProcess()) {
            // Start receiving publications from the download process.
            Puente.registerStatusReceiver(appContext);
            Puente.registerPid(appContext, true);
            // The state file is read synchronously, so the new listener gets the latest snapshot
            // right away.
            refreshState();
        }
        GameDownloader.ProgressEvent state = currentState;
        if (state != null) {
            // This first publish runs on the caller's thread rather than being posted.
            listener.publish(state);
        }
    }

    /**
     * Creates the download for this process and registers it as the running one.
     */
    static synchronized GameDownloader createDownloader(Context context, GameDownloader.Environment environment,
                                                       boolean allowMetered, boolean needsVerify, boolean deleteOldRequested, boolean driveAllowed)
            throws JsonParser.JsonException, IOException,
            NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
        appContext = context.getApplicationContext();
        GameDownloader localDownloader = new GameDownloader(loadConfig(context), context.getFilesDir(), environment, DownloadController::onStateChanged);
        localDownloader.allowMetered = allowMetered;
        localDownloader.needsVerify = needsVerify;
        localDownloader.deleteOldRequested= deleteOldRequested;
        localDownloader.allowDriveCopy = driveAllowed;
        // The downloader is published before active turns true, so isActive never reports a
        // download that commands can't reach.
        downloader = localDownloader;
        active = true;
        return localDownloader;
    }

    /** Whether a screen is currently observing the download. */
    public static boolean isScreenWatching() {
        if (!Puente.isDownloadProcess()) {
            return !listeners.isEmpty();
        }
        // In the download process, ask whether the screen recorded in the state file is alive.
        return appContext != null
                && Puente.isProcessAlive(UiStateFile.readScreen(new File(appContext.getFilesDir(), "ws")));
    }

    public static void pause() {
        GameDownloader localDownloader = downloader;
        if (localDownloader != null) {
            localDownloader.cancel();
        } else {
            Puente.sendCommand(appContext, "com.raltetia.shield.lanzador.PAUSAR");
        }
    }

    static void pauseActive() {
        GameDownloader localDownloader = downloader;
        if (localDownloader != null)
            localDownloader.cancel();
    }

    static void onStateChanged(GameDownloader.ProgressEvent stateInfo) {
        GameDownloader.ProgressEvent previousInfo = currentState;
        long logTimestamp = System.currentTimeMillis();
        // An unchanged state is logged again only after more than 10 s. Updates at 0 s and 5 s log
        // once, and one at 10.001 s logs again.
        if (previousInfo == null || previousInfo.state != stateInfo.state || logTimestamp - lastLogTime > 10_000) {
            lastLogTime = logTimestamp;
            Log.i("WS-LANZADOR", stateInfo.state + " "
                    + (stateInfo.totalBytes > 0 ? stateInfo.doneBytes + "/" + stateInfo.totalBytes + " " : "")
                    + (stateInfo.speed > 0 ? (long) stateInfo.speed + " B/s " : "")
                    + stateInfo.message);
        }
        // The state is cached before the post, so getState returns it before the listeners run.
        currentState = stateInfo;
        mainHandler.post(() -> {
            for (GameDownloader.EventSink updatedListener : listeners) {
                updatedListener.publish(stateInfo);
            }
        });
        // Only the download process rebroadcasts, so other processes never echo a state back.
        if (Puente.isDownloadProcess()) {
            Puente.publishState(appContext, stateInfo);
        }
    }

    public static void retry() {
        GameDownloader localDownloader = downloader;
        if (localDownloader != null) {
            localDownloader.requestInterrupt();
        } else {
            Puente.sendCommand(appContext, "com.raltetia.shield.lanzador.REINTENTAR");
        }
    }

    static void retryActive() {
        GameDownloader localDownloader = downloader;
        if (localDownloader != null)
            localDownloader.requestInterrupt();
    }

    static synchronized void clearDownloader(GameDownloader localDownloader) {
        // Only the instance that is still current is cleared, so an older download ending late
        // cannot clear a newer one.
        if (downloader == localDownloader) {
            downloader = null;
            active = false;
        }
    }

    /**
     * Adopts the state file's snapshot if it is new and was written since this
     * process started or while the service is running.
     */
    private static void refreshState() {
        if (appContext == null) return;
        UiStateFile.UiSnapshot snapshot = UiStateFile.read(new File(appContext.getFilesDir(), "ws"));
        // An unchanged time means the snapshot was already adopted. A snapshot older than this
        // process is used only while the service still runs.
        if (snapshot != null && snapshot.time != lastVersion
                && (snapshot.time >= Puente.processStartTime() || Puente.isServiceRunning(appContext))) {
            currentState = snapshot.state;
            lastVersion = snapshot.time;
        }
    }

    /**
     * Shows the system installer's answer as the state that offered Install; a new download
     * process reads that state back from the state file.
     */
    static void onInstallResult(Context context, String message) {
        appContext = context.getApplicationContext();
        if (currentState == null) loadCachedState();
        GameDownloader.ProgressEvent offered = currentState;
        if (offered != null && offered.apkFile != null) {
            onStateChanged(new GameDownloader.ProgressEvent(GameDownloader.DownloadState.INSTALAR_APK, message,
                    0, 0, 0, 0, offered.apkFile, offered.apkVersion, offered.canPlayAnyway));
        }
    }

    public static GameDownloader.ProgressEvent getState() { return currentState; }
}
