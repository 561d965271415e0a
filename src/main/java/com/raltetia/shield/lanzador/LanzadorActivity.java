/*
 * Runs the launcher screen, which builds its whole layout in code and shows the game download's
 * progress and choices until it hands off to the game's splash activity. onCreate builds the views
 * and wraps them in a MenuPanel. onResume registers this activity as a DownloadController listener
 * and starts DescargaServicio unless the last state is waiting for the player. Each ProgressEvent
 * then goes through publish, which redraws the progress bar and texts and rewires up to three
 * reusable buttons whose handlers call DownloadController or DescargaServicio. The flags resumed,
 * leaving and deleteDialogShown decide whether the ready state may open the game on its own, and
 * the static started flag is kept across instances in the same process. Picking a world file is
 * checked on a worker thread, and the result comes back through runOnUiThread.
 */
package com.raltetia.shield.lanzador;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import app.language.LanguageSettings;

/**
 * Pantalla de arranque: muestra el estado de la descarga del juego,
 * ofrece las acciones de cada estado y, al final, abre el juego.
 */
public final class LanzadorActivity extends Activity implements GameDownloader.EventSink {

    /** Marca del proceso: el juego ya se abrió desde esta pantalla. */
    private static volatile boolean started;
    /**
     * Horizontal bar with a maximum of 1000, so every progress value written to it is in
     * thousandths of the total.
     */
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView statusView;
    private TextView detailView;
    private TextView hintView;

    /** Botones visibles según el estado. */
    private Button primaryButton;
    private Button secondaryButton;

    private Button tertiaryButton;

    /**
     * Built over the files directory; used for the persistent battery-tip flag and for applying a
     * pending language just before the game starts.
     */
    private LanguageSettings oemHelper;
    /**
     * Wraps the root layout. It gets refreshState as its callback, so it can ask for a full
     * relabel and redraw.
     */
    private MenuPanel screen;
    /** Se pidió seguir la descarga al abrir esta pantalla. */
    private boolean resumeRequested;
    /**
     * Kept in memory only, so the manufacturer check runs at most once per activity instance. The
     * persistent "already shown" flag lives in oemHelper.
     */
    private boolean xiaomiWarned;
    /**
     * True from the moment the delete offer is shown until its background delete, or the "keep"
     * choice, finishes. While it is true, no second dialog opens and autoLaunchGame does nothing.
     */
    private boolean deleteDialogShown;
    /**
     * Set by launchGame. After that, the ready state schedules no further launch and the delete
     * offer is no longer made.
     */
    private boolean leaving;
    /**
     * True only between onResume and onPause. The ready state opens the game on its own only while
     * this is true.
     */
    private boolean resumed;
    /**
     * The notification text and button are created in createNotificationBox and get their labels
     * in refreshLabels.
     */
    private TextView notificationText;
    private Button notificationButton;
    /** Manda la pantalla al fondo mientras la descarga sigue. */
    private Button backgroundButton;

    /**
     * Both early exits call super.onCreate, as every Activity must, and then finish before any
     * view or field of this instance is built.
     */
    @Override
    protected void onCreate(Bundle saved) {
        // Abierta desde el icono con otra instancia ya al frente: se cierra.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            // The activity was opened from the launcher icon into a task where it is not the root,
            // so another activity already leads the task and this copy closes.
            super.onCreate(saved);
            finish();
            return;
        }
        // El juego ya se abrió en este proceso: solo se reenvía la orden de seguir.
        if (!isTaskRoot() && started) {
            super.onCreate(saved);
            if (getIntent().getBooleanExtra("seguir", false)) {
                // Only a true "seguir" extra is passed on, as a service start. The screen itself
                // is never shown in this case.
                DescargaServicio.start(this, false, false);
            }
            finish();
            return;
        }
        super.onCreate(saved);
        // Strings.loadLanguage has to run before the first Strings.textOf call, which comes with
        // refreshLabels further down.
        oemHelper = new LanguageSettings(getFilesDir());
        Strings.loadLanguage(getFilesDir());
        // Read here from the starting intent. onNewIntent can also set it, and onResume uses it
        // once and then clears it.
        resumeRequested = getIntent().getBooleanExtra("seguir", false);
        // Scales dp to pixels. For example, 20 dp of padding at a density of 2.0 becomes 40 px.
        final float density = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(14, 17, 23));
        int pad = (int) (20 * density);
        root.setPadding(pad, pad, pad, pad);

        titleView = createText(22, true);
        statusView = createText(16, false);
        detailView = createText(14, false);
        detailView.setTextColor(Color.rgb(160, 170, 185));

        // The maximum of 1000 lets publish write per-mille values such as doneBytes * 1000 /
        // totalBytes.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(1000);

        // Los botones van en columna, uno por fila.
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setGravity(Gravity.CENTER);
        // The three buttons are created once and reused for every state. setThreeButtons only
        // swaps their text, listener and visibility.
        primaryButton = createButton(density);
        secondaryButton = createButton(density);
        tertiaryButton = createButton(density);
        buttons.addView(primaryButton);
        buttons.addView(secondaryButton);
        buttons.addView(tertiaryButton);

        root.addView(titleView);
        root.addView(statusView);
        LinearLayout.LayoutParams barLayout =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        barLayout.topMargin = (int) (16 * density);
        barLayout.bottomMargin = (int) (8 * density);
        root.addView(progressBar, barLayout);
        root.addView(detailView);
        hintView = createText(13, false);
        hintView.setTextColor(Color.rgb(160, 170, 185));
        root.addView(hintView);
        root.addView(buttons);
        // Hidden at first; publish shows it, together with hintView, only while a working state is
        // active.
        backgroundButton = createButton(density);
        backgroundButton.setOnClickListener(this::moveToBack);
        hintView.setVisibility(View.GONE);
        backgroundButton.setVisibility(View.GONE);
        root.addView(backgroundButton);
        // createNotificationBox also fills the notificationBox, notificationText and
        // notificationButton fields. It must run before refreshLabels and before any
        // refreshNotificationWarning call.
        root.addView(createNotificationBox(density));

        screen = new MenuPanel(this, oemHelper, () -> refreshState());
        // The layout returned by MenuPanel, with root inside it, becomes the content view.
        setContentView(screen.buildLayout(root));

        // Runs after createNotificationBox because refreshLabels writes into notificationText and
        // notificationButton.
        refreshLabels();
        // Any exception while loading the config leaves the fixed fallback title.
        try {
            titleView.setText(DownloadController.loadConfig(this).name);
        } catch (Exception noInfo) {
            titleView.setText("WinterShield");
        }

        // Android 13 o más pide el permiso de notificaciones a mano.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // The flag is set before the request, so the warning box stays hidden while the system
            // dialog is open. onRequestPermissionsResult clears it again.
            permissionAsked = true;
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new intent. Only a true extra raises
        // resumeRequested; a false or missing extra keeps an earlier request that has not yet been
        // used.
        setIntent(intent);
        if (intent != null && intent.getBooleanExtra("seguir", false)) {
            resumeRequested = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with addListener in onResume, so the listener is registered only while the screen
        // is in the foreground.
        resumed = false;
        DownloadController.removeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // The individual results are not read. refreshNotificationWarning checks the real system
        // setting instead.
        permissionAsked = false;
        refreshNotificationWarning();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Clears the download notification whenever the screen comes back to the front.
        NotificationHelper.cancelNotification(this);
        refreshNotificationWarning();
        // On API 30 and above, the system bars are hidden and come back only briefly after a
        // swipe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && getWindow().getInsetsController() != null) {
            getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
            getWindow().getInsetsController().setSystemBarsBehavior(
                    android.view.WindowInsetsController
                            .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        // Registered on every resume; onPause removes it again.
        DownloadController.addListener(this);
        /*
         * Si el servicio no corre, se arranca salvo en los estados que
         * esperan una decisión del jugador.
         */
        if (!DownloadController.isActive()) {
            // getState may be null before any state exists. A null state goes to the else branch
            // and starts the service.
            GameDownloader.ProgressEvent current = DownloadController.getState();
            // A pending resume order starts the service even in a waiting state. For example,
            // PAUSADO with "seguir" starts it, while PAUSADO without it leaves the screen waiting.
            if (!resumeRequested && current != null) {
                boolean interactive = current.state == GameDownloader.DownloadState.CONFIRMAR_DATOS
                        || current.state == GameDownloader.DownloadState.INSTALAR_APK
                        || current.state == GameDownloader.DownloadState.SIN_LUGAR
                        || current.state == GameDownloader.DownloadState.PAUSADO
                        || current.state == GameDownloader.DownloadState.LISTO
                        || current.state == GameDownloader.DownloadState.ELEGIR_MODO
                        || current.state == GameDownloader.DownloadState.ESPERANDO_ARCHIVO;
                if (!interactive) {
                    DescargaServicio.start(this, false, false);
                }
            } else {
                DescargaServicio.start(this, false, false);
            }
        }
        // La orden de seguir vale una sola vez.
        resumeRequested = false;
    }

    /** Hay un pedido de permiso en curso. */
    private boolean permissionAsked;

    private void refreshNotificationWarning() {
        boolean missing = false;
        try {
            // A RuntimeException leaves missing at false, so the box stays hidden.
            missing = !getSystemService(NotificationManager.class).areNotificationsEnabled();
        } catch (RuntimeException ignored) {
        }
        // Visible only when notifications are off and no permission request is waiting for an
        // answer.
        notificationBox.setVisibility(
                missing && !permissionAsked ? View.VISIBLE : View.GONE);
    }

    private void continueClick(View ignored) {
        launchGame();
    }

    private void moveToBack(View ignored) {
        moveTaskToBack(true);
    }

    @Override
    public void publish(GameDownloader.ProgressEvent state) {
        // The detail text, the determinate mode and the visibility of the bar are reset first.
        // Each case then changes only what differs for its state.
        statusView.setText(Strings.statusText(state));
        detailView.setText("");
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.VISIBLE);

        // The default case leaves the buttons from the previous state as they were.
        switch (state.state) {
            case COMPROBANDO:
            case PROMOVIENDO:
                progressBar.setIndeterminate(true);
                setTwoButtons(null, null, null, null);
                break;

            case VERIFICANDO:
                if (state.totalBytes > 0) {
                    // Multiplying before dividing keeps the fraction. For example, 3 of 4 bytes
                    // gives 3000 / 4 = 750.
                    progressBar.setProgress((int) (state.doneBytes * 1000 / state.totalBytes));
                } else {
                    progressBar.setIndeterminate(true);
                }
                setTwoButtons(null, null, null, null);
                break;

            case DESCARGANDO: {
                // When the base download is shown, the rest of this case is skipped, so the
                // buttons set by showDownloading stay.
                if (showDownloading(state)) {
                    break;
                }
                progressBar.setProgress(state.totalBytes > 0
                        ? (int) (state.doneBytes * 1000 / state.totalBytes) : 0);
                // A speed of zero or less leaves both speed and ETA empty, and their separators
                // are left out. The ETA passes remaining / speed to formatDuration as seconds; for
                // example, 600 remaining at 10 per second gives 60, shown as "60 s".
                String speed = state.speed > 0
                        ? Strings.formatSpeed(state.speed) : "";
                String eta = state.speed > 0
                        ? formatDuration((state.totalBytes - state.doneBytes) / state.speed) : "";
                detailView.setText(
                        Strings.format(
                                Strings.Message.AVANCE, Strings.formatGigabytes(state.doneBytes), Strings.formatGigabytes(state.totalBytes))
                        + (speed.isEmpty() ? "" : " · " + speed)
                        + (eta.isEmpty() ? "" : " · "
                                + Strings.format(Strings.Message.FALTAN, eta)));

        // While downloading, only Pause is offered.
        setTwoButtons(Strings.textOf(Strings.Message.PAUSAR),
                v -> DownloadController.pause(),
                        null, null);
                // May show the battery tip; it shows at most once per install and only on matching
                // manufacturers.
                showXiaomiTip();
                break;
            }

            case ESPERANDO_RED:
            case ESPERANDO_SERVIDOR:
            case ESPERANDO_DATOS:
                if (state.totalBytes > 0) {
                    progressBar.setProgress((int) (state.doneBytes * 1000 / state.totalBytes));
                    detailView.setText(Strings.format(Strings.Message.AVANCE, Strings.formatGigabytes(state.doneBytes), Strings.formatGigabytes(state.totalBytes)));
                } else {
                    progressBar.setIndeterminate(true);
                }
                // The three waiting states share the progress display, but not their buttons.
                // Network waiting offers retry and pause, data waiting offers "download on mobile
                // data" and pause, and server waiting offers pause only.
                if (state.state == GameDownloader.DownloadState.ESPERANDO_RED) {
                    setTwoButtons(Strings.textOf(Strings.Message.REINTENTAR),
                            v -> DownloadController.retry(),
                            Strings.textOf(Strings.Message.PAUSAR),
                            v -> DownloadController.pause());
                } else if (state.state == GameDownloader.DownloadState.ESPERANDO_DATOS) {
                    setTwoButtons(Strings.textOf(Strings.Message.BAJAR_DATOS),
                            v -> DownloadController.requestData(),
                            Strings.textOf(Strings.Message.PAUSAR),
                            v -> DownloadController.pause());
                } else {
                    setTwoButtons(Strings.textOf(Strings.Message.PAUSAR),
                            v -> DownloadController.pause(),
                            null, null);
                }
                break;

            case PAUSADO:
                // When canPlayAnyway is false, the second label is null, which hides that button.
                // The playAnyway listener is then never installed, because setThreeButtons sets
                // listeners only for labels that are not null.
                setTwoButtons(Strings.textOf(Strings.Message.REANUDAR),
                        this::resumeDownload,
                        state.canPlayAnyway ? Strings.textOf(Strings.Message.JUGAR_IGUAL) : null,
                        this::playAnyway);
                break;

            case ELEGIR_MODO:
                // INVISIBLE keeps the bar's space in the layout, so the buttons do not jump; GONE
                // would not.
                progressBar.setVisibility(View.INVISIBLE);
                setTwoButtons(Strings.textOf(Strings.Message.MODO_SERVIDORES),
                        this::chooseServers,
                        Strings.textOf(Strings.Message.MODO_DRIVE),
                        this::chooseDrive);
                break;

            case ESPERANDO_ARCHIVO: {
                progressBar.setVisibility(View.INVISIBLE);
                /*
                 * Un solo botón con dos caminos: si el archivo ya está
                 * registrado se sigue, si no hay que elegirlo.
                 */
                boolean imported = LauncherSettings.readChosenUri(getWorkDir()) != null;
                if (!imported) {
                    // The message is filled with the config version, which is 0 if the config
                    // cannot be loaded.
                    detailView.setText(Strings.format(
                            Strings.Message.DRIVE_ELEGI,
                            getWorldVersion()
                    ));
                }
                setThreeButtons(state.canPlayAnyway ? Strings.textOf(Strings.Message.BOTON_ENTRAR) : null,
                        this::continueClick,
                        Strings.textOf(imported ? Strings.Message.BOTON_SEGUIR
                                : Strings.Message.BOTON_ELEGIR_ARCHIVO),
                        imported ? this::copyFromArchive : this::pickArchive,
                        Strings.textOf(Strings.Message.BOTON_MUNDO_SERVIDORES),
                        this::openServerWorlds);
                break;
            }

            case IMPORTANDO:
                // Shows 0 when the total is unknown. The Enter button exists only when
                // canPlayAnyway is true.
                progressBar.setProgress(state.totalBytes > 0
                        ? (int) (state.doneBytes * 1000 / state.totalBytes) : 0);
                setTwoButtons(state.canPlayAnyway ? Strings.textOf(Strings.Message.BOTON_ENTRAR)
                                : null,
                        this::importContinue,
                        Strings.textOf(Strings.Message.PAUSAR),
                        v -> DownloadController.pause());
                break;

            case CONFIRMAR_DATOS:
                progressBar.setVisibility(View.INVISIBLE);
                setTwoButtons(Strings.textOf(Strings.Message.BAJAR_DATOS),
                        this::downloadOnData,
                        Strings.textOf(Strings.Message.ESPERAR_WIFI),
                        this::waitForWifi);
                break;

            case SIN_LUGAR:
                progressBar.setVisibility(View.INVISIBLE);
                // When space can be reclaimed, the first button offers to delete that many bytes.
                // Otherwise the player can free space or retry.
                if (state.reclaimable > 0) {
                    setTwoButtons(Strings.format(Strings.Message.BORRAR_VERSION, Strings.formatGigabytes(state.reclaimable)),
                            v -> deleteOldVersion(state, v),
                            Strings.textOf(Strings.Message.LIBERAR_ESPACIO),
                            this::openStorageSettings);
                } else {
                    setTwoButtons(Strings.textOf(Strings.Message.LIBERAR_ESPACIO),
                            this::openAllFilesAccess, Strings.textOf(Strings.Message.REINTENTAR),
                            this::startDownload);
                }
                break;

            case INSTALAR_APK:
                progressBar.setVisibility(View.INVISIBLE);
                // The play button is hidden unless canPlayAnyway is true.
                setTwoButtons(Strings.textOf(Strings.Message.INSTALAR),
                        v -> installApk(state),
                        state.canPlayAnyway ? Strings.textOf(Strings.Message.JUGAR_IGUAL) : null, this::playGame);
                break;

            case LISTO:
                // Fills the bar, because ready means complete.
                progressBar.setProgress(1000);
                setTwoButtons(Strings.textOf(Strings.Message.JUGAR),
                        this::playReady, Strings.textOf(Strings.Message.VERIFICAR),
                        this::verifyReady);
                // The delete offer comes first. If its dialog is shown or already visible, the
                // game is not opened on its own. Otherwise, with the screen in front and no launch
                // under way, the launch is posted after 400 ms, and autoLaunchGame checks the
                // flags again when that delay ends.
                if (!offerDriveDelete() && resumed && !leaving) {
                    // Arranque automático tras una breve pausa.
                    primaryButton.postDelayed(this::autoLaunchGame, 400);
                }
                break;

            case ERROR:
                progressBar.setVisibility(View.INVISIBLE);
                // canPlayAnyway decides whether the first button plays the game or retries.
                // Without it, the choices are retry or verify.
                if (state.canPlayAnyway) {
                    setTwoButtons(Strings.textOf(Strings.Message.JUGAR_IGUAL),
                            this::continueGame,
                            Strings.textOf(Strings.Message.REINTENTAR),
                            this::restartDownload);
                } else {
                    setTwoButtons(Strings.textOf(Strings.Message.REINTENTAR),
                            this::retryDownload,
                            Strings.textOf(Strings.Message.VERIFICAR),
                            this::verifyDownload);
                }
                break;

            default:
                break;
        }
        // El aviso de segundo plano solo se ve mientras hay trabajo en curso.
        boolean working = state.state == GameDownloader.DownloadState.DESCARGANDO
                || state.state == GameDownloader.DownloadState.ESPERANDO_RED
                || state.state == GameDownloader.DownloadState.ESPERANDO_SERVIDOR
                || state.state == GameDownloader.DownloadState.IMPORTANDO;
        hintView.setVisibility(working ? View.VISIBLE : View.GONE);
        backgroundButton.setVisibility(working ? View.VISIBLE : View.GONE);
    }

    /** Muestra la bajada de la base mientras está activa; true si la mostró. */
    private boolean showDownloading(GameDownloader.ProgressEvent state) {
        // Used only when the snapshot is ready and its status is exactly "bajando". Any other
        // snapshot falls back to the normal download display.
        WorldFileStore.ProgressSnapshot base = state.detail;
        if (base != null && base.ready && "bajando".equals(base.status)) {
            // Same per-mille scaling as the main download; 0 when the total is unknown.
            progressBar.setProgress(base.totalBytes > 0 ? (int) (base.doneBytes * 1000 / base.totalBytes) : 0);
            String eta;
            // A negative etaMinutes means there is no estimate. 0 or 1 shows the one-minute text.
            // For example, 3 becomes 180 s, which formatDuration shows as "3 min".
            if (base.etaMinutes < 0) {
                eta = "";
            } else if (base.etaMinutes <= 1) {
                eta = Strings.textOf(Strings.Message.UN_MINUTO);
            } else {
                eta = formatDuration(base.etaMinutes * 60.0);
            }
            // The status message has a form with a time and a form without one, chosen by whether
            // an ETA was found.
            statusView.setText(eta.isEmpty()
                    ? Strings.format(Strings.Message.ENTRAR_BASE,
                            Strings.formatGigabytes(base.totalBytes))
                    : Strings.format(Strings.Message.ENTRAR_BASE_CON_TIEMPO,
                            Strings.formatGigabytes(base.totalBytes), eta));
            // When the snapshot has a message, it is localized and added on a new line.
            detailView.setText(Strings.format(Strings.Message.AVANCE,
                    Strings.formatGigabytes(base.doneBytes), Strings.formatGigabytes(base.totalBytes))
                    + (!base.message.isEmpty() ? "\n" + Strings.localize(base.message) : ""));
            // While the base downloads, Enter opens the game at once through launchGame.
            setTwoButtons(Strings.textOf(Strings.Message.BOTON_ENTRAR),
                    this::enterGame,
                    Strings.textOf(Strings.Message.PAUSAR),
                    v -> DownloadController.pause());
            return true;
        }
        return false;
    }

    /**
     * Zero, negative, infinite and NaN inputs give an empty string. The value is truncated to
     * whole seconds. Below 90 it shows seconds, below 5400 (90 min) whole minutes, and above that
     * hours and two-digit minutes: 89.9 gives "89 s", 150 gives "2 min", 5400 gives "1 h 30 min",
     * and 7265 gives "2 h 01 min".
     */
    private static String formatDuration(double seconds) {
        if (!(seconds <= 0.0) && !Double.isInfinite(seconds) && !Double.isNaN(seconds)) {
            long total = (long) seconds;
            if (total < 90L) {
                return total + " s";
            }
            if (total < 5400L) {
                return total / 60L + " min";
            }
            return String.format(Locale.ROOT, "%d h %02d min", total / 3600L, total / 60L % 60L);
        }
        return "";
    }

    /**
     * Request code that onActivityResult matches to tell the file-picker result apart.
     */
    private static final int ASK_PICK_FILE = 7102;

    /** Abre el selector del sistema para elegir el archivo del mundo. */
    private void pickArchiveFile() {
        try {
            // When no app can handle the picker intent, the status line shows an error instead of
            // crashing.
            startActivityForResult(FileAccess.buildOpenIntent(),
                    ASK_PICK_FILE);
        } catch (ActivityNotFoundException none) {
            statusView.setText(Strings.textOf(Strings.Message.DRIVE_NO_ESTA));
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Other requests, a cancelled picker, a missing intent or a missing URI are all ignored.
        if (request != ASK_PICK_FILE
                || result != RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // La revisión del archivo puede tardar: se hace en otro hilo.
        detailView.setText(Strings.textOf(Strings.Message.DRIVE_REVISANDO));
        // The check runs on its own named thread and reports back through runOnUiThread.
        new Thread(() -> checkPickedFile(uri), "WinterElegirArchivo").start();
    }

    private void checkPickedFile(Uri uri) {
        // Runs off the UI thread. A file that cannot be opened gets a fixed error code, and a
        // failed check uses the code from its exception. Both are localized through
        // driveErrorMessage.
        boolean opened = FileAccess.canOpen(this, uri);
        FileImporter.ImportSource source = FileAccess.open(this, uri);
        FileImporter.CheckResult reciente = null;
        String failure = null;
        if (!opened) {
            failure = Strings.localize(GameDownloader.driveErrorMessage("no_se_encuentra"));
        } else {
            try {
                reciente = FileImporter.checkSource(source, getWorkDir());
            }
            catch (FileImporter.ImportException checkError) {
                failure = Strings.localize(GameDownloader.driveErrorMessage(
                        checkError.code));
            }
        }
        // Access to the URI is released only on failure. On success the source is kept for the
        // copy dialog, which records its URI.
        if (failure != null) {
            FileAccess.release(this, source.uri());
        }
        // Copied into final locals because the lambda can only capture effectively final values.
        final String fail = failure;
        final FileImporter.CheckResult readyCheck = reciente;
        runOnUiThread(() -> onCopyResult(fail, source, readyCheck));
    }

    private void onCopyResult(String failure,
                           FileImporter.ImportSource source,
                           FileImporter.CheckResult check) {
        // A failure shows a simple dialog; success goes on to the copy confirmation.
        if (failure != null) {
            showError(failure);
            return;
        }
        showCopyDialog(source, check);
    }

    private void showCopyDialog(FileImporter.ImportSource source,
                             FileImporter.CheckResult check) {
        detailView.setText("");
        String message;
        // shortenOk picks the "consuming" message. Otherwise the required space comes from
        // limitedSize, with a 4 MiB value (4 << 20 = 4,194,304) and the config margin, or 1 GiB
        // (1,073,741,824) when the config cannot be read.
        if (check.shortenOk) {
            message = Strings.textOf(Strings.Message.DRIVE_CONSUMIENDO);
        } else {
            long hueco;
            try {
                hueco = DownloadController.loadConfig(this).marginBytes;
            } catch (Exception noIdea) {
                hueco = 1024L * 1024L * 1024L;
            }
            long need = FileImporter.limitedSize(false,
                    check.gameSize, 4 << 20, hueco);
            message = Strings.format(
                    Strings.Message.DRIVE_COPIANDO,
                    Strings.formatGigabytes(need)
            );
        }
        // Continue records the URI and resumes the service. Cancel only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(Strings.textOf(Strings.Message.BOTON_SEGUIR),
                        (d, w) -> continueDriveCopy(source, d, w))
                .setNegativeButton(Strings.textOf(Strings.Message.DLG_CANCELAR),
                        null)
                .show();
    }

    private void copyFromArchive(View ignored) {
        // Makes the same resume call as continueDriveCopy, with the last flag true, for a file
        // whose URI is already recorded.
        DescargaServicio.resume(this, false, false, false, true);
    }

    private void showError(String message) {
        detailView.setText("");
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(Strings.textOf(Strings.Message.ENTENDIDO), null)
                .show();
    }

    /** El consejo de batería para algunos fabricantes se muestra una sola vez. */
    private void showXiaomiTip() {
        // xiaomiWarned is set before the persistent check, so later publishes in this instance
        // skip both checks even when the tip was shown in an earlier session.
        if (xiaomiWarned
                || !LanguageSettings.isXiaomiFamily(
                        android.os.Build.MANUFACTURER, android.os.Build.BRAND)) {
            return;
        }
        xiaomiWarned = true;
        if (oemHelper.isBatteryTipShown()) {
            return;
        }
        // The tip is marked before the dialog opens, so it counts as shown even if it is
        // dismissed.
        oemHelper.markBatteryTipShown();
        new AlertDialog.Builder(this)
                .setMessage(Strings.textOf(Strings.Message.CONSEJO_XIAOMI))
                .setPositiveButton(Strings.textOf(Strings.Message.AJUSTES_ABRIR),
                        (d, w) -> openAppSettingsClick(d, w))
                .setNegativeButton(Strings.textOf(Strings.Message.ENTENDIDO),
                        null)
                .show();
    }

    private void openAppSettingsClick(DialogInterface ignored, int which) {
        openAppDetails();
    }

    private void refreshLabels() {
        // Reads every fixed label from Strings again, so calling this after a language change
        // updates them.
        hintView.setText(Strings.textOf(Strings.Message.AVISO_SEGUNDO_PLANO));
        backgroundButton.setText(Strings.textOf(Strings.Message.SEGUIR_SEGUNDO_PLANO));
        notificationText.setText(Strings.textOf(Strings.Message.PEDIR_NOTIFICACIONES));
        notificationButton.setText(Strings.textOf(Strings.Message.BOTON_AJUSTES));
    }

    /**
     * Relabels, republishes the last known state if there is one, and refreshes the panel's tabs.
     */
    private void refreshState() {
        refreshLabels();
        GameDownloader.ProgressEvent current = DownloadController.getState();
        if (current != null) {
            publish(current);
        }
        screen.refreshTabs();
    }

    /**
     * Runs on a worker thread. saved[0] is what FileAccess opens and releases. The delete is tried
     * only if the source opens. The request is cleared and access released whatever the outcome,
     * and then the UI is told.
     */
    private void deleteInBackground(String[] saved) {
        FileImporter.ImportSource source =
                FileAccess.openSaved(this, saved[0]);
        boolean borrado = source != null && FileImporter.deleteSource(source);
        LauncherSettings.clearDeleteRequest(getWorkDir());
        FileAccess.release(this, saved[0]);
        runOnUiThread(() -> onDeleteFinished(borrado));
    }

    /**
     * Both paths end in launchGame. A failed delete first shows a dialog that cannot be cancelled,
     * and its only button goes on to the game.
     */
    private void onDeleteFinished(boolean deleted) {
        deleteDialogShown = false;
        if (deleted) {
            launchGame();
            return;
        }
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(Strings.textOf(Strings.Message.DRIVE_NO_PUDE_BORRAR))
                .setPositiveButton(Strings.textOf(Strings.Message.ENTENDIDO),
                        (d, w) -> continueAfterDeleteError(d, w))
                .show();
    }

    private void continueAfterDeleteError(DialogInterface ignored, int result) {
        launchGame();
    }

    /**
     * Opens the system page for this package. A RuntimeException, such as no activity to handle
     * it, is silently ignored.
     */
    private void openAppDetails() {
        try {
            startActivity(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (RuntimeException noSettings) {
        }
    }

    /**
     * Opens the per-app notification settings through the action string and the package extra. If
     * that fails, it falls back to the app details page.
     */
    private void openNotificationSettings(View ignored) {
        try {
            startActivity(new Intent(
                    "android.settings.APP_NOTIFICATION_SETTINGS")
                    .putExtra("android.provider.extra.APP_PACKAGE",
                            getPackageName()));
        } catch (RuntimeException noSettings) {
            openAppDetails();
        }
    }

    /** Muestra hasta dos botones; los que llevan texto null se ocultan. */
    private void setTwoButtons(String primary,
            View.OnClickListener primaryListener,
            String secondary,
            View.OnClickListener secondaryListener) {
        // Same as setThreeButtons with the third button hidden.
        setThreeButtons(primary, primaryListener, secondary,
                secondaryListener, null, null);
    }

    private void setThreeButtons(String primary,
            View.OnClickListener primaryListener,
            String secondary,
            View.OnClickListener secondaryListener,
            String tertiary,
            View.OnClickListener tertiaryListener) {
        // A null label hides its button but leaves the old text and listener on it. They are
        // replaced the next time the button is shown.
        primaryButton.setVisibility(primary == null ? View.GONE : View.VISIBLE);
        secondaryButton.setVisibility(secondary == null ? View.GONE : View.VISIBLE);
        tertiaryButton.setVisibility(tertiary == null ? View.GONE : View.VISIBLE);
        if (primary != null) {
            primaryButton.setText(primary);
            primaryButton.setOnClickListener(primaryListener);
        }
        if (secondary != null) {
            secondaryButton.setText(secondary);
            secondaryButton.setOnClickListener(secondaryListener);
        }
        if (tertiary != null) {
            tertiaryButton.setText(tertiary);
            tertiaryButton.setOnClickListener(tertiaryListener);
        }
    }

    /**
     * Records the chosen mode and starts the service. A write failure is shown on the status line.
     */
    private void chooseServers(View ignored) {
        useFolder("servidores");
    }

    private void chooseDrive(View ignored) {
        useFolder("drive");
    }

    /**
     * Like useFolder with "servidores", except that a write failure returns without any status
     * text.
     */
    private void applyServerFolder() {
        try {
            LauncherSettings.writeMode(getWorkDir(), "servidores");
        } catch (IOException failed) {
            return;
        }
        DescargaServicio.start(this, false, false);
    }

    private void useFolder(String mode) {
        try {
            LauncherSettings.writeMode(getWorkDir(), mode);
        } catch (IOException failed) {
            statusView.setText(Strings.textOf(Strings.Message.DRIVE_NO_ESTA));
            return;
        }
        DescargaServicio.start(this, false, false);
    }

    private void pickArchive(View ignored) {
        pickArchiveFile();
    }

    private void openServerWorlds(View ignored) {
        applyServerFolder();
    }

    private void retryClick(View ignored) {
        DescargaServicio.start(this, false, false);
    }

    /**
     * Changes only this screen, without telling the controller. The next published state redraws
     * over it, and Retry starts the service with the default flags.
     */
    private void waitForWifi(View ignored) {
        statusView.setText(Strings.textOf(Strings.Message.CONECTAR_WIFI));
        setTwoButtons(Strings.textOf(Strings.Message.REINTENTAR),
                v -> retryClick(v),
                null, null);
    }

    private void downloadOnData(View ignored) {
        // The only start call here with the first flag true; it is reached from the
        // CONFIRMAR_DATOS button.
        DescargaServicio.start(this, true, false);
    }

    private void importContinue(View ignored) {
        launchGame();
    }

    /**
     * Checked again because the screen may have paused, begun a launch or opened the delete dialog
     * during the 400 ms delay.
     */
    private void autoLaunchGame() {
        if (resumed && !leaving && !deleteDialogShown) {
            launchGame();
        }
    }

    /**
     * The chosen URI has to be stored before the resume call. If the write fails, nothing starts
     * and an error is shown.
     */
    private void continueDriveCopy(FileImporter.ImportSource source,
                                DialogInterface ignored,
                                int result) {
        try {
            LauncherSettings.writeChosenUri(getWorkDir(), source.uri());
        } catch (IOException failed) {
            statusView.setText(Strings.textOf(Strings.Message.DRIVE_NO_ESTA));
            return;
        }
        DescargaServicio.resume(this, false, false, false, true);
    }

    /**
     * The delete runs on a named worker thread so the file access stays off the UI thread.
     */
    private void confirmDeleteData(String[] saved, DialogInterface ignored, int result) {
        new Thread(() -> deleteInBackground(saved), "WinterBorrarArchivo").start();
    }

    /**
     * Keeping the file clears the request, releases the access, resets the dialog flag and opens
     * the game.
     */
    private void keepData(String[] saved, DialogInterface ignored, int result) {
        LauncherSettings.clearDeleteRequest(getWorkDir());
        FileAccess.release(this, saved[0]);
        deleteDialogShown = false;
        launchGame();
    }

    private void enterGame(View ignored) {
        launchGame();
    }

    private void continueGame(View ignored) {
        launchGame();
    }

    /**
     * Opens the system storage-management screen. openAllFilesAccess uses the same intent.
     */
    private void openStorageSettings(View ignored) {
        startActivity(new Intent(android.os.storage
                .StorageManager.ACTION_MANAGE_STORAGE));
    }

    private void openAllFilesAccess(View ignored) {
        startActivity(new Intent(android.os.storage
                .StorageManager.ACTION_MANAGE_STORAGE));
    }

    /**
     * Ofrece borrar el archivo original ya importado. Devuelve true si el
     * diálogo se muestra o ya está a la vista.
     */
    private boolean offerDriveDelete() {
        String[] saved = LauncherSettings.readDeleteRequest(getWorkDir());
        if (saved != null && !deleteDialogShown && !leaving && resumed) {
            deleteDialogShown = true;
            confirmDeleteData(saved);
            return true;
        }
        return saved != null && deleteDialogShown;
    }

    private void restartDownload(View ignored) {
        DescargaServicio.start(this, false, false);
    }

    private void startDownload(View ignored) {
        DescargaServicio.start(this, false, false);
    }

    private void retryDownload(View ignored) {
        DescargaServicio.start(this, false, false);
    }

    private void verifyDownload(View ignored) {
        // The third flag set to true asks the service to verify; retry and restart pass false.
        DescargaServicio.start(this, false, true);
    }

    private void playReady(View ignored) {
        launchGame();
    }

    private void verifyReady(View ignored) {
        DescargaServicio.start(this, false, true);
    }

    private void deleteOldVersion(GameDownloader.ProgressEvent state, View ignored) {
        confirmDeleteVersion(state.reclaimable);
    }

    private void confirmDeleteVersion(long size) {
        new AlertDialog.Builder(this)
                .setTitle(Strings.textOf(Strings.Message.DLG_BORRAR_TITULO))
                .setMessage(Strings.format(Strings.Message.DLG_BORRAR_TEXTO, Strings.formatGigabytes(size)))
                .setPositiveButton(Strings.textOf(Strings.Message.DLG_BORRAR_SI),
                        (d, w) -> confirmDelete(d, w))
                .setNegativeButton(Strings.textOf(Strings.Message.DLG_CANCELAR), null)
                .show();
    }

    private void confirmDelete(DialogInterface ignored, int result) {
        // Starts the service's cleanup pass for the old version, with the last flag true.
        DescargaServicio.startCleanup(this, false, false, true);
    }

    private void confirmDeleteData(String[] saved) {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(Strings.format(Strings.Message.DRIVE_BORRAR, saved[1], Strings.formatGigabytes(parseLong(saved[2]))))
                .setPositiveButton(Strings.textOf(Strings.Message.BOTON_BORRAR),
                        (d, w) -> confirmDeleteData(saved, d, w))
                .setNegativeButton(Strings.textOf(Strings.Message.BOTON_DEJARLO),
                        (d, w) -> keepData(saved, d, w))
                .show();
    }

    /**
     * Malformed text gives 0 instead of throwing.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException none) {
            return 0L;
        }
    }

    /**
     * 0 when the config cannot be loaded.
     */
    private long getWorldVersion() {
        try {
            return DownloadController.loadConfig(this).version;
        } catch (Exception noInfo) {
            return 0L;
        }
    }

    /**
     * The working "ws" folder under the files directory. launchGame builds the same path for its
     * timestamp.
     */
    private File getWorkDir() {
        return new File(getFilesDir(), "ws");
    }

    private LinearLayout notificationBox;
    /**
     * The vertical padding of 8 is in raw pixels and is not scaled by density.
     */
    private TextView createText(int sp, boolean bold) {
        TextView label = new TextView(this);
        label.setTextSize(sp);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        if (bold) {
            label.setTypeface(Typeface.DEFAULT_BOLD);
        }
        label.setPadding(0, 8, 0, 8);
        return label;
    }

    private LinearLayout createNotificationBox(float density) {
        notificationBox = new LinearLayout(this);
        notificationBox.setOrientation(LinearLayout.VERTICAL);
        notificationBox.setGravity(Gravity.CENTER);
        notificationBox.setVisibility(View.GONE);
        notificationText = createText(13, false);
        notificationText.setTextColor(Color.rgb(240, 200, 120));
        notificationButton = createButton(density);
        notificationButton.setOnClickListener(v -> openNotificationSettings(v));
        notificationBox.addView(notificationText);
        notificationBox.addView(notificationButton);
        return notificationBox;
    }

    /**
     * Buttons are at least 180 by 48 dp, with 8 dp side margins and a 16 dp top margin.
     */
    private Button createButton(float density) {
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setMinWidth((int) (180 * density));
        button.setMinHeight((int) (48 * density));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        int side = (int) (8 * density);
        params.setMargins(side, (int) (16 * density), side, 0);
        button.setLayoutParams(params);
        return button;
    }

    private void playGame(View ignored) {
        launchGame();
    }

    private void installApk(GameDownloader.ProgressEvent state) {
        installFromFile(state.apkFile);
    }

    private void installFromFile(File file) {
        // Any problem from Apk.check is localized and shown. Without install permission, the
        // permission is requested and the method returns, so the player taps Install again
        // afterwards. Any exception from install shows only its class name.
        String problem = Apk.check(this, file);
        if (problem != null) {
            statusView.setText(Strings.localize(problem));
            return;
        }
        if (!Apk.canInstall(this)) {
            statusView.setText(Strings.textOf(Strings.Message.PERMITIR_INSTALAR));
            Apk.requestInstallPermission(this);
            return;
        }
        try {
            Apk.install(this, file);
            statusView.setText(Strings.textOf(Strings.Message.CONFIRMAR_INSTALACION));
        } catch (Exception installError) {
            statusView.setText(Strings.format(Strings.Message.NO_SE_PUDO_INSTALAR,
                    installError.getClass().getSimpleName()));
        }
    }

    private void playAnyway(View ignored) {
        launchGame();
    }

    /**
     * The last flag is true only when a chosen file URI is recorded, which matches the import
     * path.
     */
    private void resumeDownload(View ignored) {
        DescargaServicio.resume(this, false, false,
                false, LauncherSettings.readChosenUri(getWorkDir()) != null);
    }

    private void launchGame() {
        // The marker file blocks the launch. Otherwise leaving and started are set before the game
        // starts, so the ready state and new instances do not open it again.
        File work = getWorkDir();
        // Con la marca de base incompatible no se abre el juego.
        File baseIncompatible = new File(work, "promocion.txt");
        if (baseIncompatible.isFile()) {
            return;
        }
        leaving = true;
        started = true;
        NotificationHelper.cancelNotification(this);
        // Se deja la hora de arranque en "ws/arranque".
        try {
            File dir = new File(getFilesDir(), "ws");
            if (dir.isDirectory() || dir.mkdirs()) {
                try (FileOutputStream sello = new FileOutputStream(
                        new File(dir, "arranque"))) {
                    sello.write(Long.toString(System.currentTimeMillis())
                            .getBytes(StandardCharsets.US_ASCII));
                }
            }
        } catch (Exception noEscribimosLaHuella) {
        }
        try {
            // A failure in the language helper does not stop the launch.
            oemHelper.applyPendingLanguage();
        } catch (RuntimeException helperQueFalla) {
        }
        Intent target = new Intent();
        // Starts the splash activity by its explicit class name in this package, then closes this
        // screen.
        target.setClassName(this, "com.epicgames.unreal.SplashActivity");
        startActivity(target);
        finish();
    }
}
