/*
 * Plays the phone and the player under Robolectric for the launcher tests. The constructor resets
 * the app's static state and fakes storage and network, and open() launches LanzadorActivity
 * through its launcher intent. pump() is the heartbeat: it runs queued DescargaServicio start
 * commands, advances the main looper by 100 ms and records each new screen in seen. waitFor
 * repeats pump() against a wall-clock deadline because the download advances on its own between
 * pumps, and the screen's views are read through private fields by reflection. Tests end with
 * close(), so that no download is still running when the next test resets the statics.
 */
package com.raltetia.shield.lanzador;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android and the player under Robolectric: opens the launcher from its icon, runs the
 * services it starts, delivers what the main thread has queued, reads and taps the screen.
 */
final class LauncherDriver {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<LanzadorActivity> screen;
    /**
     * Kept across pumps, so later start commands reach the same instance until it stops itself.
     */
    private ServiceController<DescargaServicio> service;
    /** Each state the screen showed: "STATE | status text | [visible buttons]". */
    final List<String> seen = new ArrayList<>();
    /**
     * Incremented for each startCommand, so every start request gets a new id, as Android gives
     * it.
     */
    private int startId;

    /** A phone with {@code freeBytes} of storage, on WiFi or on mobile data. */
    LauncherDriver(long freeBytes, boolean metered) {
        resetStatics();
        ShadowEnvironment.addExternalDir("almacenamiento");
        setFreeBytes(freeBytes);
        setNetwork(true, metered);
    }

    /** The app's statics outlive a Robolectric test; each test starts from a new process. */
    static void resetStatics() {
        ReflectionHelpers.setStaticField(DownloadController.class, "downloader", null);
        ReflectionHelpers.setStaticField(DownloadController.class, "active", false);
        ReflectionHelpers.setStaticField(DownloadController.class, "currentState", null);
        ReflectionHelpers.setStaticField(DownloadController.class, "appContext", null);
        ReflectionHelpers.setStaticField(DownloadController.class, "config", null);
        ReflectionHelpers.setStaticField(DownloadController.class, "lastVersion", 0L);
        ((List<?>) ReflectionHelpers.getStaticField(DownloadController.class, "listeners")).clear();
        ReflectionHelpers.setStaticField(Puente.class, "statusReceiver", null);
        ReflectionHelpers.setStaticField(LanzadorActivity.class, "started", false);
        ReflectionHelpers.setStaticField(ResumableDownloader.class, "serverPauseUntil", 0L);
        Strings.setLanguage(1);
    }

    void setFreeBytes(long freeBytes) {
        ShadowStatFs.reset();
        // Rounds down to whole blocks of BLOCK_SIZE, with the total one block above free and
        // available. The int cast needs freeBytes / BLOCK_SIZE to fit in an int.
        int blocks = (int) (freeBytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(app.getFilesDir(), blocks + 1, blocks, blocks);
    }

    void setNetwork(boolean connected, boolean metered) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Disconnected means no active network at all. A connection is reported as mobile when
        // metered and as WiFi otherwise.
        shadowOf(manager).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED,
                metered ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** Opens the launcher the way Android's home screen does. */
    LanzadorActivity open() {
        // setup() takes the activity through creation to a resumed, visible screen; pump() then
        // delivers the services it started and its queued main-thread work.
        screen = Robolectric.buildActivity(LanzadorActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        pump();
        return screen.get();
    }

    /** Runs the started services and what the main thread has queued. */
    void pump() {
        // Drains every queued service start. A new DescargaServicio is created only when none
        // exists or the last one stopped itself, so a restart after the end of a download gets a
        // fresh instance.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(DescargaServicio.class, started).create();
            }
            service.withIntent(started).startCommand(0, ++startId);
        }
        // Advances the main looper's clock by 100 ms, so posted callbacks and short delays run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Records a screen only when its status text is non-empty and differs from the last entry,
        // so seen holds distinct screens in order.
        if (screen != null && !status().isEmpty()) {
            String now = state() + " | " + status() + " | " + buttons();
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now)) seen.add(now);
        }
    }

    /**
     * Pumps before the first check and every 20 ms after it. Once the deadline passes it fails
     * with the download's current state and message. seconds * 1_000_000_000L is computed as a
     * long, so long waits do not overflow.
     */
    void waitFor(String what, BooleanSupplier condition, int seconds) {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        for (pump(); !condition.getAsBoolean(); ) {
            if (System.nanoTime() > end) {
                GameDownloader.ProgressEvent state = DownloadController.getState();
                fail("esperando " + what + "; estado " + (state == null ? null : state.state + " " + state.message));
            }
            pump();
            try {
                Thread.sleep(20);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    GameDownloader.DownloadState state() {
        GameDownloader.ProgressEvent state = DownloadController.getState();
        return state == null ? null : state.state;
    }

    /** Waits until the download publishes {@code wanted} and a screen on view has shown it. */
    void waitForState(GameDownloader.DownloadState wanted, int seconds) {
        // The wanted state must be published, and a resumed screen must already show that state's
        // status text. With no screen, or a screen that is not resumed, the state alone is enough.
        waitFor(wanted.name(), () -> state() == wanted && (screen == null
                || !(boolean) ReflectionHelpers.getField(screen.get(), "resumed")
                || status().equals(Strings.statusText(DownloadController.getState()))), seconds);
        // One more pump runs what was queued after the condition held and records the final screen
        // in seen.
        pump();
    }

    /** Waits until the download has ended (the service stopped itself). */
    void waitUntilIdle(int seconds) {
        waitFor("el fin de la descarga", this::idle, seconds);
    }

    /** No download runs and the service has finished with the last one. */
    boolean idle() {
        // Both conditions are needed: the controller can be inactive while the service has not yet
        // stopped itself.
        return !DownloadController.isActive() && (service == null || shadowOf(service.get()).isStoppedBySelf());
    }

    String text(String field) {
        // Reads a private TextView field of the activity by its name.
        return ((TextView) ReflectionHelpers.getField(screen.get(), field)).getText().toString();
    }

    String status() {
        return text("statusView");
    }

    /** The texts of the visible buttons of the left column. */
    List<String> buttons() {
        List<String> texts = new ArrayList<>();
        // These four fields form the left column; only the visible ones are listed, in this order.
        for (String field : new String[] {"primaryButton", "secondaryButton", "tertiaryButton", "backgroundButton"}) {
            Button button = ReflectionHelpers.getField(screen.get(), field);
            if (button.getVisibility() == View.VISIBLE) texts.add(button.getText().toString());
        }
        return texts;
    }

    /** Taps the visible view that shows {@code text}. */
    void tap(String text) {
        // Searches only the activity window's decor view, so views inside dialogs are not found
        // here; answerDialog taps those.
        View view = find(screen.get().getWindow().getDecorView(), text);
        if (view == null) fail("no hay «" + text + "» en pantalla; botones " + buttons());
        view.performClick();
        pump();
    }

    private static View find(View view, String text) {
        // A view that is not visible hides its whole subtree, so the search stops there. A match
        // must also have a click listener, which skips plain labels with the same text.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a button of the dialog on screen. */
    void answerDialog(int which) {
        // which is a DialogInterface button constant, such as BUTTON_POSITIVE.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) fail("no hay diálogo");
        dialog.getButton(which).performClick();
        pump();
    }

    /** The next activity the app started with {@code classOrAction}, or null. */
    Intent nextStarted(String classOrAction) {
        // Consumes started activities until one matches by action or by component class name. The
        // skipped ones are dropped from the queue.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (classOrAction.equals(started.getAction()) || started.getComponent() != null
                    && classOrAction.equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /** Pauses a download still running so that the next test starts clean. */
    void close() {
        // Pauses, then pumps until the controller reports inactive or 20 seconds pass; it does not
        // fail on timeout.
        DownloadController.pauseActive();
        long end = System.nanoTime() + 20_000_000_000L;
        while (DownloadController.isActive() && System.nanoTime() < end) pump();
    }
}
