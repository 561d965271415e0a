/*
 * Decides whether the installed game can be played as is, must be updated, or must first get its
 * missing files, and reports each step as a ProgressEvent. start() runs run() and turns every
 * exception into a final PAUSADO, SIN_LUGAR or ERROR event. Its finally block then stops the
 * active transfer. run() asks every configured origin for a signed manifest, keeps the highest
 * sequence, and then either falls back to offline play or verifies the files. It then plans what
 * is missing, checks free space and metered data, and downloads or imports from the chosen folder
 * (through runInstall and importFromDrive). Last it promotes the staged files. Volatile flags
 * (cancelled, allowMetered, needsVerify, allowDriveCopy, deleteOldRequested, interruptRequested)
 * are written from outside and polled here. bytesDone, bytesTotal and largeDownload are set by the
 * progress callbacks and read by the DownloadControl callbacks (onRetryWait, throwIfPaused), which
 * the downloaders call back into.
 */
package com.raltetia.shield.lanzador;

import com.raltetia.shield.lanzador.Strings.Message;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Comprueba la versión publicada, baja o importa lo que falta y avisa el avance por
 * {@link EventSink}.
 */
public final class GameDownloader
        implements ResumableDownloader.DownloadControl {

    /**
     * Supplies the app version, origins, world prefixes, disk margin, simulated free space and the
     * number of parallel connections.
     */
    private final LauncherConfig config;
    /**
     * Built over filesDir in the constructor; run() calls load() before anything reads installed,
     * version or listHash.
     */
    private final LauncherState store;
    private final Environment environment;
    private final EventSink listener;

    /**
     * Set by cancel() and cleared only by start(); loops and waits poll it and turn it into
     * DownloadPausedException.
     */
    private volatile boolean cancelled;

    /** El jugador aceptó bajar con datos móviles. */
    public volatile boolean allowMetered;
    /** Verificar los archivos en la próxima pasada. */
    public volatile boolean needsVerify;
    /** El jugador aceptó copiar el mundo desde la carpeta elegida. */
    public volatile boolean allowDriveCopy;
    /** El jugador pidió borrar la versión anterior para hacer lugar. */
    public volatile boolean deleteOldRequested;

    /**
     * Last progress figures reported, reused by onRetryWait so retry notices show the current
     * done/total instead of zeros.
     */
    private long bytesDone;
    private long bytesTotal;
    /**
     * True only when the pending download in run() exceeds 50,000,000 bytes; metered-data pauses
     * in onRetryWait and throwIfPaused apply only then.
     */
    private boolean largeDownload;

    /**
     * Set to the first origin only when parallel connections are configured, there are several
     * origins and the first one serves the chosen manifest; otherwise null.
     */
    private volatile String primaryUrl;
    /** Seguimiento de la transferencia del mundo en curso, o null. */
    private volatile WorldFileStore.DownloadTracker activeTransfer;

    /**
     * Matches main/patch/overflowNN, a version of 1 to 10 digits, a dotted lowercase package name
     * with at least two parts, and .obb; deleteOldObbs and reclaimableBytes both filter by it.
     */
    private static final Pattern obbPattern =
            Pattern.compile(
                    "^(main|patch|overflow[0-9]{1,2})\\.[0-9]{1,10}"
                            + "\\.[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+\\.obb$");

    /** El último reintento fue por el servidor y todavía no volvió a llegar nada. */
    private boolean serverWaiting;

    /** Los archivos instalados están completos; condición para jugar sin conexión. */
    private boolean filesReady;

    /**
     * Cleared at the start of every onRetryWait, so a request only shortens the wait that is
     * running when it arrives.
     */
    private volatile boolean interruptRequested;

    /**
     * The listener passed in is wrapped so that every emit goes through dispatch and carries the
     * current transfer snapshot.
     */
    public GameDownloader(LauncherConfig config, File filesDir,
                          Environment environment, EventSink listener) {
        this.config = config;
        this.store = new LauncherState(filesDir, config.apkName);
        this.environment = environment;
        this.listener = event -> dispatch(listener, event);
    }

    /**
     * Espera hasta 70 s mientras el marcador {@code arranque} sea de hace menos de un minuto.
     */
    private void waitForStartupMarker() throws InterruptedException {
        // Marker file kept in the launcher directory; its modification time is what is checked,
        // not its content.
        File marker = new File(store.launcherDir, "arranque");
        // At most 70 one-second sleeps; a cancel ends the loop early and the caller checks
        // cancelled right after.
        for (int i = 0; i < 70 && !cancelled; i++) {
            long at = marker.lastModified();
            // lastModified returns 0 for a missing file, so no marker means no wait; a marker
            // touched 20 s ago makes the loop sleep about 41 times until it is over 60 s old.
            if (at == 0 || System.currentTimeMillis() - at > 60_000L) return;
            Thread.sleep(1000);
        }
    }

    /**
     * Lo que falta bajar de un archivo: su tamaño menos las partes ya bajadas según el
     * diario {@code .parcial.json}.
     */
    private long pendingBytesOf(ManifestVerifier.ManifestFile entry, int chunkSize) {
        // The partial data file and its journal sit next to each other in preparedDir under the
        // entry's path.
        File partial = new File(store.preparedDir, entry.path + ".parcial");
        File journal = new File(store.preparedDir, entry.path + ".parcial.json");
        int chunks = entry.chunkHashes.length;
        // The journal is only consulted when the partial file exists with the final size; any
        // other case counts the whole file as pending.
        byte[] known = partial.isFile() && partial.length() == entry.size
                ? ResumableDownloader.loadProgress(journal, entry, chunkSize, chunks) : null;
        if (known == null) return entry.size;
        long present = 0;
        for (int i = 0; i < chunks; i++) {
            // Un bit por parte: 1 si ya está bajada.
            boolean done = ((known[i >> 3] >> (i & 7)) & 1) != 0;
            if (done) {
                long chunkFrom = (long) i * chunkSize;
                // The last chunk can be short: with size 10,000,000 and chunkSize 4,000,000, chunk
                // 2 starts at 8,000,000 and adds only 2,000,000.
                present += Math.min(chunkSize, entry.size - chunkFrom);
            }
        }
        return entry.size - present;
    }

    /** Bytes a GB con un decimal y coma decimal. */
    public static String formatGb(long bytes) {
        // Decimal gigabytes; Locale.ROOT fixes the dot so the replace yields a comma, e.g.
        // 2,340,000,000 bytes gives "2,3".
        return String.format(Locale.ROOT, "%.1f", bytes / 1_000_000_000.0).replace('.', ',');
    }

    /** La versión instalada es la de esta app y sus archivos están completos. */
    private boolean canPlayOffline() {
        // Needs both a recorded list hash and filesReady, which run() sets from allFilesPresent
        // and clears around verification and promotion.
        return store.version == config.version
                && !store.listHash.isEmpty()
                && filesReady;
    }

    private void onFileProgress(long[] sessionState, long startNs,
                                LauncherState.InstallPlan plan,
                                long downloaded, long skipped) {
        // Progress for the base phase of runInstall; slot 0 counts downloaded plus skipped bytes
        // toward the plan, slot 1 only network bytes for the speed.
        long session;
        long jobBytes;
        synchronized (sessionState) {
            sessionState[0] += downloaded + skipped;
            session = sessionState[0];
            jobBytes = (sessionState[1] += downloaded);
        }
        bytesDone = session;
        if (downloaded > 0) serverWaiting = false;
        // Speed stays 0 during the first second so an early burst does not show a huge rate.
        double seconds = (System.nanoTime() - startNs) / 1e9;
        emit(new ProgressEvent(DownloadState.DESCARGANDO, "Bajando el juego…",
                session, plan.bytesToDo, seconds > 1 ? jobBytes / seconds : 0, 0, null, 0));
    }

    /**
     * World-phase progress: the tracker accumulates the bytes and the event shows its snapshot, so
     * totals include what it counted before this session.
     */
    private void onPartialProgress(WorldFileStore.DownloadTracker transfer,
                                   long downloaded, long total) {
        transfer.addProgress(downloaded, total);
        WorldFileStore.ProgressSnapshot snap = transfer.snapshot();
        bytesDone = snap.doneBytes;
        if (downloaded > 0) serverWaiting = false;
        emit(new ProgressEvent(DownloadState.DESCARGANDO, "Bajando el juego…",
                snap.doneBytes, snap.totalBytes, snap.speed, 0, null, 0));
    }

    /**
     * Adds each verified amount to the shared counter; the total is the staged size computed in
     * run().
     */
    private void onVerifyProgress(long[] verified, long totalStaged,
                                  long unused, long added) {
        verified[0] += added;
        emit(new ProgressEvent(DownloadState.VERIFICANDO, "Verificando los archivos…",
                verified[0], totalStaged, 0, 0, null, 0));
    }

    /**
     * Same accounting as onFileProgress, but the total is the plan plus APK bytes and the message
     * names the new version during an app update.
     */
    private void onDownloadProgress(long[] sessionState, long startNs, boolean appUpdate,
                                    ManifestVerifier.Manifest remote, long planBytes,
                                    long downloaded, long skipped) {
        long session;
        long jobBytes;
        // Several connections report at once, so the pair is updated and read under the lock.
        synchronized (sessionState) {
            session = (sessionState[0] += downloaded + skipped);
            jobBytes = (sessionState[1] += downloaded);
        }
        bytesDone = session;
        if (downloaded > 0) serverWaiting = false;
        double seconds = (System.nanoTime() - startNs) / 1e9;
        emit(new ProgressEvent(DownloadState.DESCARGANDO,
                appUpdate ? "Bajando la versión " + remote.version + "…" : "Bajando el juego…",
                session, planBytes,
                seconds > 1 ? jobBytes / seconds : 0, 0, null, 0));
    }

    /**
     * Import progress: the session count is added to the bytes credited before the import, e.g. 3
     * GB credited plus 1 GB imported hands the tracker 4 GB; the event has no speed and allows
     * «Jugar igual».
     */
    private void onImportProgress(long[] sessionState, WorldFileStore.DownloadTracker transfer,
                                  long credited, long importPlanBytes,
                                  long downloaded, long skipped) {
        long session;
        synchronized (sessionState) {
            session = (sessionState[0] += downloaded + skipped);
        }
        transfer.setMinimum(credited + session);
        bytesDone = session;
        bytesTotal = importPlanBytes;
        emit(new ProgressEvent(DownloadState.IMPORTANDO,
                Strings.formatSpanish(Message.DRIVE_INSTALANDO,
                        formatGb(session), formatGb(importPlanBytes)),
                session, importPlanBytes, 0, 0, null, 0, true));
    }

    /** Adjunta al evento el avance de la transferencia en curso, si la hay. */
    private void dispatch(EventSink listener, ProgressEvent event) {
        // The volatile is read once so a concurrent closeTransfer cannot null it between the check
        // and the snapshot.
        WorldFileStore.DownloadTracker transfer = activeTransfer;
        if (transfer != null) event.detail = transfer.snapshot();
        listener.publish(event);
    }

    /** Espacio libre; el valor simulado de la configuración manda si es menor. */
    private long freeSpaceLimit() {
        // A negative value means unknown: real 5 GB with simulated 2 GB gives 2 GB; real -1 with
        // simulated 2 GB gives 2 GB; simulated -1 keeps the real value.
        long storageFree = environment.freeBytes(store.root);
        long simulated = config.simulateFreeBytes;
        return simulated >= 0 && (storageFree < 0 || simulated < storageFree) ? simulated : storageFree;
    }

    /**
     * El mundo desde la carpeta elegida.
     *
     * <p>Retorna {@code true} cuando la instalación puede seguir — el mundo ya quedó en la
     * cola, o no hacía falta traer nada —, y {@code false} cuando hace falta esperar, porque
     * el evento ya salió y no queda nada más para hacer acá.
     */
    private boolean importFromDrive(LauncherState.InstallPlan plan,
                                    ManifestVerifier.Manifest remote,
                                    WorldFileStore.DownloadTracker transfer) throws IOException {
        // Order of checks: chosen folder, finished import of that same folder, player consent,
        // source availability, source check, free space; each failure emits ESPERANDO_ARCHIVO and
        // returns false.
        File dir = store.launcherDir;
        String chosen = LauncherSettings.readChosenUri(dir);
        if (chosen == null) {
            // With no folder chosen the prompt shows the size of the remote files outside the base
            // and the configured world prefixes.
            waitForFile(transfer,
                    Strings.formatSpanish(Message.DRIVE_ESPERA, formatGb(missingBytes(remote))));
            return false;
        }
        // Ya se importó todo desde esta misma carpeta.
        FileImporter.ImportSummary done = FileImporter.loadSummary(dir);
        // A finished summary for the same URI means nothing is left to import, so installation
        // continues to the download step.
        if (done != null && done.finished && chosen.equals(done.uri)) return true;
        if (!allowDriveCopy) {
            waitForFile(transfer, Strings.formatSpanish(Message.DRIVE_A_MEDIAS));
            return false;
        }
        FileImporter.ImportSource source = environment.sourceFor(chosen);
        // An unreadable URI is forgotten so the next pass asks for a folder again.
        if (source == null) {
            LauncherSettings.clearChosenUri(dir);
            waitForFile(transfer, Strings.formatSpanish(Message.DRIVE_NO_ESTA));
            return false;
        }
        FileImporter.CheckResult check;
        try {
            check = FileImporter.checkSource(source, dir);
        } catch (FileImporter.ImportException missing) {
            // The source is released before it is dropped, and the chosen URI is cleared so a bad
            // folder is not retried.
            source.release();
            LauncherSettings.clearChosenUri(dir);
            waitForFile(transfer, driveErrorMessage(missing.code));
            return false;
        }
        // The files after baseCount are the world part of the plan; a copy is passed to the
        // importer.
        List<ManifestVerifier.ManifestFile> pending =
                new ArrayList<>(plan.files.subList(plan.baseCount, plan.files.size()));

        long stillMissing = 0;
        long planBytes = 0;
        for (ManifestVerifier.ManifestFile item : pending) {
            // stillMissing discounts chunks already held in partial files, while planBytes keeps
            // full sizes and becomes the progress total.
            stillMissing += pendingBytesOf(item, remote.chunkSize);
            planBytes += item.size;
        }
        // Space needed depends on whether the source can be consumed (shortenOk), the bytes still
        // missing, the chunk size and the configured margin.
        long need = FileImporter.limitedSize(
                check.shortenOk, stillMissing, remote.chunkSize, config.marginBytes);
        long free = freeSpaceLimit();
        long importBytes = planBytes;
        log("importar: hacen falta " + need + " B, libres " + free + " B, "
                + (check.shortenOk ? "consumiendo" : "copiando") + ", faltan "
                + stillMissing + " B del mundo");
        // An unknown free space (negative) does not block the import.
        if (free >= 0 && free < need) {
            waitForFile(transfer,
                    Strings.formatSpanish(Message.DRIVE_FALTA_LUGAR, formatGb(need - free)));
            return false;
        }

        transfer.setStatus("bajando");
        // Bytes of the world outside this plan: with a world total of 8 GB and 5 GB planned, 3 GB
        // are credited as already present.
        long credited = plan.worldTotalBytes - plan.worldBytes;
        // One-element array so the lambda can keep a running total.
        long[] imported = {0};
        ResumableDownloader.ProgressListener progress =
                (d, t) -> onImportProgress(imported, transfer, credited, importBytes, d, t);
        emit(new ProgressEvent(DownloadState.IMPORTANDO,
                Strings.formatSpanish(Message.DRIVE_INSTALANDO,
                        formatGb(0), formatGb(planBytes)),
                0, planBytes, 0, 0, null, 0, true));

        // Passing this as the control lets the import honour cancellation and metered pauses like
        // a download.
        FileImporter.ImportOutcome outcome = FileImporter.runImport(
                check, pending, remote.chunkSize, store.preparedDir, dir,
                check.shortenOk, this, progress);
        long leftBehind = outcome.missing;
        if (leftBehind > 0) {
            // Rounds up to whole megabytes: 1 byte shows "1", 1,000,001 bytes shows "2".
            String leftMb = Long.toString((leftBehind + 999_999L) / 1_000_000L);
            // A non-negative version older than the remote one explains the leftovers as an old
            // copy; otherwise mismatched parts explain them as damage.
            if (outcome.version >= 0 && outcome.version < remote.version) {
                transfer.setMessage(Strings.formatSpanish(Message.DRIVE_VERSION_VIEJA, leftMb));
            } else if (outcome.mismatched > 0) {
                transfer.setMessage(Strings.formatSpanish(Message.DRIVE_PARTE_DANADA, leftMb));
            }
        }
        // Leftovers do not stop installation: runInstall replans and downloads whatever the import
        // did not supply.
        return true;
    }

    /**
     * Como {@link #canPlayOffline()}, y además esta build no quedó por debajo de la mínima
     * que anunció el servidor: habilita «Jugar igual».
     */
    private boolean canPlayIgnoringMin() {
        // The minimum build is read from the state file using the current time in seconds.
        if (!canPlayOffline()) return false;
        long minBuild = ShieldStateVersion.fromStateFile(
                store.root, System.currentTimeMillis() / 1_000L);
        boolean ok = minBuild <= config.version;
        if (!ok) log("esta app (build " + config.version
                + ") quedó por debajo de la mínima del servidor (" + minBuild + "): sin «Jugar igual»");
        return ok;
    }

    /**
     * Con el mundo pendiente, pausa o, en modo carpeta, espera el archivo. {@code false} si
     * no hay mundo pendiente.
     */
    private boolean pauseOrWait(String offlineMessage) {
        // Only applies while a world is pending; otherwise the caller goes on to mark the game
        // ready.
        if (!store.worldPending) return false;
        if ("drive".equals(LauncherSettings.readMode(store.launcherDir))) {
            long pending = 0;
            // Size shown in the prompt is the sum of installed entries outside the base.
            for (ManifestVerifier.ManifestEntry entry : store.installed.values()) {
                if (!store.isBase(entry.path)) pending += entry.size;
            }
            // If a folder is already chosen, the wait is for internet access; if not, the prompt
            // asks for the file and shows the size.
            String message = LauncherSettings.readChosenUri(store.launcherDir) != null
                    ? Strings.formatSpanish(Message.DRIVE_HACE_FALTA_INTERNET)
                    : Strings.formatSpanish(Message.DRIVE_ESPERA, formatGb(pending));
            emit(new ProgressEvent(DownloadState.ESPERANDO_ARCHIVO, message, 0, 0, 0, 0, null, 0, true));
            return true;
        }
        emit(new ProgressEvent(DownloadState.PAUSADO, offlineMessage, 0, 0, 0, 0, null, 0, true));
        return true;
    }

    private static String wifiPrompt(long totalBytes) {
        return "Hay que bajar " + formatGb(totalBytes) + " GB y no estás con WiFi. "
                + "¿Bajarlo con datos móviles?";
    }

    /** Mensaje para el código de error de la importación. */
    static String driveErrorMessage(String code) {
        // Any code not listed, including an unknown one, falls back to the «not there» message.
        switch (code) {
            case "nube": return Strings.formatSpanish(Message.DRIVE_EN_LA_NUBE);
            case "no_es_mundo": return Strings.formatSpanish(Message.DRIVE_NO_ES_MUNDO);
            case "incompleto": return Strings.formatSpanish(Message.DRIVE_INCOMPLETO);
            default: return Strings.formatSpanish(Message.DRIVE_NO_ESTA);
        }
    }

    /** Log de Android si está disponible; si no, salida estándar. */
    static void log(String message) {
        // Reflection lets the same code run without Android; any Throwable, such as a missing
        // class or method, falls back to standard output.
        try {
            Class.forName("android.util.Log")
                    .getMethod("i", String.class, String.class)
                    .invoke(null, "WS-LANZADOR", message);
        } catch (Throwable ignored) {
            System.out.println("WS-LANZADOR " + message);
        }
    }

    /** Todo archivo instalado que no es de la base está en el juego con su tamaño. */
    private boolean allFilesPresent() {
        // Only non-base entries are checked, against the game directory; with nothing installed
        // the result is true, and canPlayOffline still needs a list hash.
        for (ManifestVerifier.ManifestEntry entry : store.installed.values()) {
            if (store.isBase(entry.path)) continue;
            File file = new File(store.gameDir, entry.path);
            if (!file.isFile() || file.length() != entry.size) return false;
        }
        return true;
    }

    /**
     * Shortcut for events that carry no byte counts, file or version.
     */
    private void emit(DownloadState state, String message) {
        emit(new ProgressEvent(state, message, 0, 0, 0, 0, null, 0));
    }

    /**
     * Goes through the wrapped listener, so dispatch attaches the transfer snapshot.
     */
    private void emit(ProgressEvent event) {
        listener.publish(event);
    }

    /**
     * Baja la base, la promueve y después trae el mundo, desde la carpeta elegida si
     * {@code onlyBase}. {@code false} si hay que esperar el archivo.
     */
    private boolean runInstall(LauncherState.InstallPlan plan, ManifestVerifier.Manifest remote,
                               byte[] listBytes, PinnedHttpDownloader http, List<String> urls,
                               boolean onlyBase) throws IOException {
        // The tracker starts with the whole world total and the bytes already credited outside
        // this plan.
        WorldFileStore.DownloadTracker transfer = new WorldFileStore.DownloadTracker(
                store.launcherDir, plan.worldTotalBytes, plan.worldTotalBytes - plan.worldBytes);
        // Published so dispatch adds its snapshot to every event and start's finally stops it
        // through closeTransfer.
        activeTransfer = transfer;
        transfer.start();
        log("base " + plan.baseCount + " archivo(s) " + plan.baseBytes
                + " B; mundo " + (plan.files.size() - plan.baseCount)
                + " archivo(s) " + plan.worldBytes + " B");
        if (plan.baseCount > 0) {
            // The base files are the first baseCount entries of the plan, downloaded before
            // anything else.
            LauncherState.InstallPlan basePlan = plan.slice(0, plan.baseCount);
            long[] sessionState = {0, 0};
            long startNs = System.nanoTime();
            bytesDone = 0;
            bytesTotal = basePlan.bytesToDo;
            ResumableDownloader.ProgressListener baseProgress =
                    (d, t) -> onFileProgress(sessionState, startNs, basePlan, d, t);
            emit(new ProgressEvent(DownloadState.DESCARGANDO, "Bajando…",
                    0, basePlan.bytesToDo, 0, 0, null, 0));
            store.downloadFiles(basePlan, remote, http, urls, this, baseProgress);
        }
        // The list is filtered to the configured worlds before hashing, so the comparison is
        // against what the store recorded for them.
        byte[] filteredListBytes = LauncherState.filterList(listBytes, config.worlds);
        if (plan.needsChanges() || !ManifestVerifier.sha256Base64Url(filteredListBytes)
                .equals(store.listHash)) {
            emit(DownloadState.PROMOVIENDO, "Instalando…");
            // If stageBasePromotion throws, filesReady stays false and canPlayOffline refuses
            // offline play.
            filesReady = false;
            store.stageBasePromotion(remote, listBytes, config.worlds);
            filesReady = allFilesPresent();
        }
        // Marks the tracker ready once the base is downloaded and promoted, before the world phase
        // starts.
        transfer.setReady(true);

        LauncherState.InstallPlan slice = plan.slice(plan.baseCount, plan.files.size());
        if (onlyBase) {
            // A false result returns without a LISTO event; the waiting event has already been
            // emitted.
            if (!importFromDrive(plan, remote, transfer)) return false;
            // Tras importar, el plan se rehace con lo que quedó pendiente.
            LauncherState.InstallPlan worldPlan = store.planInstall(remote, config.worlds);
            slice = worldPlan.slice(worldPlan.baseCount, worldPlan.files.size());
        }
        // The world phase reports progress against the world total, starting from what the
        // tracker already counts.
        bytesTotal = plan.worldTotalBytes;
        // Retry notices during the world phase use the tracker's done bytes against the world
        // total.
        bytesDone = transfer.snapshot().doneBytes;
        ResumableDownloader.ProgressListener partialProgress =
                (d, t) -> onPartialProgress(transfer, d, t);
        WorldFileStore.ProgressSnapshot snapshot = transfer.snapshot();
        emit(new ProgressEvent(DownloadState.DESCARGANDO, "Bajando el juego…",
                snapshot.doneBytes, snapshot.totalBytes, 0, 0, null, 0));
        // Downloads the world slice; with an import, only what the new plan still lists.
        store.downloadFiles(slice, remote, http, urls, this, partialProgress);
        return true;
    }

    /** Borra los .obb de versiones anteriores y devuelve los bytes liberados. */
    private long deleteOldObbs() {
        // A missing OBB directory or an unreadable listing frees nothing.
        File dir = environment.obbDir();
        File[] entries = dir == null ? null : dir.listFiles();
        if (entries == null) return 0;
        long freed = 0;
        int deleted = 0;
        for (File entry : entries) {
            if (!entry.isFile()) continue;
            if (!obbPattern.matcher(entry.getName()).matches()) continue;
            // The size is read before deletion; files that fail to delete are logged and not
            // counted.
            long size = entry.length();
            if (entry.delete()) {
                freed += size;
                deleted++;
            } else {
                log("no se pudo borrar el OBB viejo " + entry.getName());
            }
        }
        if (deleted > 0) {
            log("OBB viejos borrados: " + deleted + " (" + freed + " B)");
        }
        return freed;
    }

    /**
     * Sums remote files that are neither base files nor under the configured world prefixes; used
     * only for the waiting prompt.
     */
    private long missingBytes(ManifestVerifier.Manifest remote) {
        long missing = 0;
        for (ManifestVerifier.ManifestFile entry : remote.files) {
            if (store.isBase(entry.path)) continue;
            if (WorldFileStore.matchesPrefix(entry.path, config.worlds)) continue;
            missing += entry.size;
        }
        return missing;
    }

    /**
     * Same filter as deleteOldObbs, but only measures; the total goes into the SIN_LUGAR event as
     * reclaimable.
     */
    private long reclaimableBytes() {
        File dir = environment.obbDir();
        long total = 0;
        File[] entries = dir == null ? null : dir.listFiles();
        if (entries == null) return 0;
        for (File entry : entries) {
            if (entry.isFile()
                    && obbPattern.matcher(entry.getName()).matches()) total += entry.length();
        }
        return total;
    }

    /**
     * Olvida la carpeta elegida y su marcador; si el documento tiene datos, deja pedido
     * su borrado.
     */
    private void forgetChosenFolder() {
        // Nothing to do without a chosen folder; otherwise the choice and the import state are
        // cleared before the document is looked at.
        String chosen = LauncherSettings.readChosenUri(store.launcherDir);
        if (chosen == null) return;
        LauncherSettings.clearChosenUri(store.launcherDir);
        FileImporter.deleteState(store.launcherDir);
        FileImporter.ImportSource source = environment.sourceFor(chosen);
        if (source == null) return;
        long freed;
        // The channel is opened only to read the length and is closed by try-with-resources.
        try (FileImporter.SourceChannel channel = source.openChannel(false)) {
            freed = channel.length();
        } catch (IOException | RuntimeException failure) {
            source.release();
            return;
        }
        // An empty document holds no data to keep, so it is deleted now instead of being recorded.
        if (freed == 0) {
            // Documento vacío: se quita directamente.
            FileImporter.deleteSource(source);
            source.release();
            return;
        }
        try {
            // A non-empty document is recorded with its URI, display name and size so its deletion
            // can be asked for later.
            LauncherSettings.writeDeleteRequest(store.launcherDir, chosen, source.displayName(), freed);
        } catch (IOException failure) {
            source.release();
        }
    }

    /** Detiene y suelta el seguimiento de la transferencia en curso. */
    private void closeTransfer() {
        // Reads the volatile once, then clears it after stopping so later events carry no
        // snapshot.
        WorldFileStore.DownloadTracker transfer = activeTransfer;
        if (transfer != null) {
            transfer.stop();
            activeTransfer = null;
        }
    }

    /** Deja el marcador del mundo en «listo» si el mundo instalado no lo tiene al día. */
    private void markReady() {
        // Skips when no worlds are configured, a world is still pending, or the configured world
        // is not installed.
        if (config.worlds.isEmpty() || store.worldPending
                || !store.hasWorldInstalled(config.worlds)) return;
        long worldBytes = 0;
        for (ManifestVerifier.ManifestEntry entry : store.installed.values()) {
            if (store.isBase(entry.path)) continue;
            // Only installed non-base entries under the configured prefixes count toward the world
            // size.
            if (WorldFileStore.matchesPrefix(entry.path, config.worlds)) worldBytes += entry.size;
        }
        WorldFileStore.ProgressSnapshot stamp = WorldFileStore.read(store.launcherDir);
        // Rewrites only when needed: a stamp already "listo" with total 5 GB and 5 GB installed is
        // left alone.
        if (worldBytes > 0 && (stamp == null || !"listo".equals(stamp.status)
                || stamp.totalBytes != worldBytes)) {
            try {
                // A failed write is ignored; the stamp is rechecked on the next offline pass.
                WorldFileStore.write(store.launcherDir, new WorldFileStore.ProgressSnapshot(
                        "listo", worldBytes, worldBytes, 0, false, 0));
            } catch (IOException ignored) {
            }
        }
    }

    private void run() throws ManifestVerifier.ManifestException, IOException,
            ResumableDownloader.DownloadPausedException, InterruptedException, GeneralSecurityException {
        // filesReady is false while the store loads, so a failing load leaves offline play
        // disabled.
        emit(DownloadState.COMPROBANDO, "Comprobando la versión…");
        filesReady = false;
        store.load();
        filesReady = allFilesPresent();

        // Every request in this run goes through this client built with the configured pins.
        PinnedHttpDownloader http = new PinnedHttpDownloader(config.pins);
        List<String> urls = new ArrayList<>();
        ManifestVerifier.Manifest remote = null;
        byte[] remoteList = null;
        // Counts failed rounds; passed to the global pause and retry waits.
        int attempt = 0;
        while (remote == null) {
            // A true result means a pause happened, so the checking message is shown again.
            if (ResumableDownloader.waitGlobalPause(this, attempt)) {
                emit(DownloadState.COMPROBANDO, "Comprobando la versión…");
            }
            // Origins that failed with a retryable error; after a success they are appended as
            // last-resort mirrors.
            List<String> ioFailed = new ArrayList<>();
            urls.clear();
            long nowSeconds = System.currentTimeMillis() / 1000;
            String remoteManifestText = null;
            IOException ioError = null;
            ManifestVerifier.ManifestException claimError = null;
            Throwable lastThrowable = null;
            for (String url : config.origins) {
                try {
                    // Compared by equals, so an origin equal to the last one also counts as last.
                    boolean lastOrigin = url.equals(config.origins.get(config.origins.size() - 1));
                    // Plazo 0 para el último origen mientras no haya una versión utilizable; 25 s para el resto.
                    long raceDeadline = lastOrigin && (remote == null || remote.version < config.version)
                            ? 0 : System.nanoTime() + 25L * 1_000_000_000L;
                    byte[] headerBytes = http.download(url + "/manifiesto.jws", 64 * 1024, this, raceDeadline);
                    // The header is compared as trimmed ASCII; an origin serving the same header
                    // as the chosen one skips the list and index downloads.
                    String selectedHeader = new String(headerBytes, StandardCharsets.US_ASCII).trim();
                    if (!selectedHeader.equals(remoteManifestText)) {
                        byte[] listData = http.download(url + "/lista.txt", 64 * 1024 * 1024, this, raceDeadline);
                        byte[] indexData = http.download(url + "/indice.json", 64 * 1024 * 1024, this, raceDeadline);
                        // The stored maximum sequence, floored at 0, and the current time go to
                        // verification; a failure here or in verifyIndex drops only this origin.
                        ManifestVerifier.Manifest candidateRemote = ManifestVerifier.verifyManifest(
                                selectedHeader, listData, config,
                                config.publicKey, Math.max(0, store.maxSequence), nowSeconds);
                        ManifestVerifier.verifyIndex(indexData, candidateRemote);
                        // Only a strictly higher sequence replaces the choice and resets the URL
                        // list: origin A at 7 then B at 9 leaves [B]; a tie keeps the first.
                        if (remote == null || candidateRemote.sequence > remote.sequence) {
                            remote = candidateRemote;
                            remoteList = listData;
                            remoteManifestText = selectedHeader;
                            urls.clear();
                            urls.add(url);
                        }
                    } else {
                        // Mismo manifiesto que el elegido: este origen sirve de espejo.
                        urls.add(url);
                    }
                } catch (IOException failure) {
                    // A cancel during a request becomes a pause rather than an error.
                    if (cancelled) throw new ResumableDownloader.DownloadPausedException();
                    // Non-retryable failures are kept only as lastThrowable for the final message.
                    if (PinnedHttpDownloader.isRetryable(failure)) {
                        ioFailed.add(url);
                        ioError = failure;
                    }
                    lastThrowable = failure;
                } catch (ManifestVerifier.ManifestException failure) {
                    claimError = failure;
                }
            }
            // Una versión más vieja que esta app no sirve si algún origen falló: se reintenta.
            if (remote != null && remote.version < config.version && ioError != null) remote = null;
            // With only verification errors and no retryable network error, the claim error is
            // thrown and start turns its code into a message.
            if (remote == null && claimError != null && ioError == null) throw claimError;
            if (remote == null) {
                // No usable manifest but a complete install: play offline, or pause or wait if the
                // world is pending.
                if (canPlayOffline()) {
                    if (pauseOrWait("Sin conexión con el servidor de descargas: se juega con lo instalado.")) return;
                    markReady();
                    emit(DownloadState.LISTO, "Sin conexión con el servidor de descargas: se juega con lo instalado.");
                    return;
                }
                if (cancelled) throw new ResumableDownloader.DownloadPausedException();
                // Only non-retryable failures: give up with the last failure's message appended.
                if (ioError == null) {
                    throw new IOException("sin conexión con el servidor de descargas"
                            + (lastThrowable != null && lastThrowable.getMessage() != null ? " (" + lastThrowable.getMessage() + ")" : ""));
                }
                // Waits with the retry policy and tries every origin again.
                attempt++;
                ResumableDownloader.waitAndNotify(this, attempt, ioError, "sin conexión con el servidor de descargas");
                continue;
            }
            primaryUrl = config.parallel > 1 && config.origins.size() > 1
                    && urls.contains(config.origins.get(0)) ? config.origins.get(0) : null;
            // Retryable failures go after the working mirrors so downloads can still use them.
            urls.addAll(ioFailed);
            if (attempt > 0) emit(DownloadState.COMPROBANDO, "Comprobando la versión…");
            break;
        }
        // Raises the stored sequence so later runs pass it to verifyManifest as the floor.
        store.updateMaxSequence(remote.sequence);

        // The published version is older than this app: error without a complete install,
        // otherwise offline play.
        if (remote.version < config.version) {
            if (!canPlayOffline()) {
                emit(DownloadState.ERROR, "Esta app (versión " + config.version
                        + ") es más nueva que la publicada (" + remote.version
                        + "). Esperá a que se publique y volvé a abrirla.");
                return;
            }
            if (pauseOrWait("El servidor todavía no publicó esta versión; se juega con lo instalado.")) return;
            markReady();
            emit(DownloadState.LISTO, "El servidor todavía no publicó esta versión; se juega con lo instalado.");
            return;
        }
        boolean appUpdate = remote.version > config.version;

        // An existing start file triggers verification with the «closed at startup» message and is
        // deleted afterwards.
        File file = store.getStartFile();
        // Nothing recorded as installed while the game directory exists also forces a
        // verification.
        boolean firstInstall = store.installed.isEmpty() && store.gameDir.isDirectory();
        // Verification is skipped during an app update.
        if ((needsVerify || file.isFile() || firstInstall) && !appUpdate) {
            emit(DownloadState.VERIFICANDO, file.isFile()
                    ? "La última vez el juego se cerró al arrancar: verificando los archivos…"
                    : "Verificando los archivos…");
            long[] verifyProgress = {0};
            // The progress total is the size of non-base files present on disk, or the manifest
            // total when none are present.
            long stagedBytes = 0;
            for (ManifestVerifier.ManifestFile entry : remote.files) {
                if (store.isBase(entry.path)) continue;
                if (new File(store.gameDir, entry.path).isFile()) stagedBytes += entry.size;
            }
            long totalStaged = stagedBytes <= 0 ? remote.totalSize : stagedBytes;
            // Remembered so a clean verification restores the previous readiness without claiming
            // more.
            boolean savedReady = filesReady;
            // Mientras verifica, el juego no cuenta como listo.
            filesReady = false;
            ResumableDownloader.ProgressListener verifyProgressListener =
                    (d, t) -> onVerifyProgress(verifyProgress, totalStaged, d, t);
            List<ManifestVerifier.ManifestFile> damaged;
            damaged = store.verifyFiles(remote, this, verifyProgressListener);
            file.delete();
            needsVerify = false;
            // A damaged file makes filesReady false; the plan below then includes the damaged
            // files for download.
            filesReady = savedReady && damaged.isEmpty();
            if (!damaged.isEmpty()) {
                emit(DownloadState.VERIFICANDO,
                        damaged.size() + " archivo(s) dañado(s): se vuelven a bajar.");
            }
        }

        // With the world already installed no world is requested, so the plan only covers updates.
        LauncherState.InstallPlan plan = store.planInstall(remote,
                store.hasWorldInstalled(config.worlds)
                        ? Collections.<String>emptyList() : config.worlds);
        ManifestVerifier.ManifestFile apkEntry = null;
        File apkFile = null;
        if (appUpdate) {
            // If the APK name appears more than once, the last entry wins.
            for (ManifestVerifier.ManifestFile entry : remote.files) {
                if (entry.path.equals(config.apkName)) apkEntry = entry;
            }
            if (apkEntry == null) throw new IOException("la versión publicada no trae la app");
            apkFile = new File(store.launcherDir, "apk/WinterShield-" + remote.version + ".apk");
        }
        // An APK already on disk with the full size is not downloaded again: apkBytes is then 0.
        long apkBytes = apkEntry != null && !(apkFile.isFile() && apkFile.length() == apkEntry.size)
                ? apkEntry.size : 0;
        long pendingBytes = plan.bytesToDo + apkBytes;

        // Falta el mundo y todavía no se eligió cómo traerlo: se le pregunta al jugador.
        boolean asksWhatToDo = !appUpdate && plan.worldBytes > 0
                && !store.hasWorldInstalled(config.worlds);
        String chosenMode = LauncherSettings.readMode(store.launcherDir);
        // Without a chosen mode, the player is asked and this run ends; a later run reads the
        // choice.
        if (asksWhatToDo && chosenMode == null) {
            emit(new ProgressEvent(DownloadState.ELEGIR_MODO,
                    Strings.formatSpanish(Message.MODO_TITULO), 0, 0, 0, 0, null, 0));
            return;
        }
        // In folder mode only the base (plus APK) is downloaded here; the world comes from the
        // import.
        boolean onlyBase = asksWhatToDo && "drive".equals(chosenMode);
        long basePendingBytes = onlyBase ? plan.baseBytes + apkBytes : pendingBytes;
        // Folder mode enters even with nothing to download so runInstall can still run the import.
        if (basePendingBytes > 0 || onlyBase) {
            long estimate = onlyBase
                    ? store.estimateBytes(plan.slice(0, plan.baseCount), apkBytes, config.marginBytes)
                    : store.estimateBytes(plan, apkBytes, config.marginBytes);
            // The request is consumed once, before free space is measured, so freed OBB space
            // counts.
            if (deleteOldRequested) {
                deleteOldRequested = false;
                log("el jugador pidió borrar la versión anterior para hacer lugar");
                deleteOldObbs();
            }
            long realFree = environment.freeBytes(store.root);
            long simulated = config.simulateFreeBytes;
            // Same rule as freeSpaceLimit: the simulated value wins when set and smaller or when
            // the real value is unknown.
            long freeBytes = simulated >= 0 && (realFree < 0 || simulated < realFree)
                    ? simulated : realFree;
            log("lugar: hacen falta " + estimate + " B, libres " + realFree
                    + " B" + (freeBytes != realFree ? " (simulado " + freeBytes + ")" : ""));
            // Space is checked only when something must be downloaded; missingFreeBytes carries
            // the shortfall and reclaimable the old OBB bytes.
            if (basePendingBytes > 0 && freeBytes >= 0 && freeBytes < estimate) {
                long reclaim = reclaimableBytes();
                emit(new ProgressEvent(DownloadState.SIN_LUGAR,
                        "Faltan " + formatGb(estimate - freeBytes) + " GB libres para bajar el juego"
                                + " (hacen falta " + formatGb(estimate) + " GB y hay "
                                + formatGb(freeBytes) + " GB). Liberá espacio y tocá Reintentar."
                                + (reclaim > 0 ? " La versión anterior del juego ocupa "
                                + formatGb(reclaim) + " GB y ya no sirve para esta app: podés borrarla." : ""),
                        0, basePendingBytes,
                        0, estimate - freeBytes, null, 0, false, reclaim));
                return;
            }
            // Above 50,000,000 bytes on a metered network the player must confirm; allowMetered
            // lets the next run go ahead.
            if (environment.isMetered() && !allowMetered && basePendingBytes > 50_000_000) {
                emit(new ProgressEvent(DownloadState.CONFIRMAR_DATOS,
                        wifiPrompt(basePendingBytes), 0, basePendingBytes, 0, 0, null, 0));
                return;
            }
            long[] sessionState = {0, 0};
            long startNs = System.nanoTime();
            bytesDone = 0;
            bytesTotal = basePendingBytes;
            largeDownload = basePendingBytes > 50_000_000;
            // Effectively-final copy, needed because remote is reassigned in the loop above and
            // the lambda captures it.
            ManifestVerifier.Manifest finalRemote = remote;
            ResumableDownloader.ProgressListener downloadProgress =
                    (d, t) -> onDownloadProgress(sessionState, startNs, appUpdate, finalRemote, basePendingBytes, d, t);
            if (basePendingBytes > 0) {
                emit(new ProgressEvent(DownloadState.DESCARGANDO, "Bajando…", 0, basePendingBytes, 0, 0, null, 0));
            }
            // When the world is missing, runInstall handles base, promotion and world; otherwise
            // the whole plan downloads at once.
            if (asksWhatToDo) {
                if (!runInstall(plan, remote, remoteList, http, urls, onlyBase)) return;
            } else store.downloadFiles(plan, remote, http, urls, this, downloadProgress);
            // The APK comes last and feeds the same session counters, so progress runs up to plan
            // plus APK bytes.
            if (apkBytes > 0) {
                ResumableDownloader.downloadFile(http, urls, apkEntry.path, apkFile, apkEntry,
                        remote.chunkSize, null, this, downloadProgress);
            }
        }

        // An app update stops here with the APK ready; promotion waits for the new app.
        if (appUpdate) {
            emit(new ProgressEvent(DownloadState.INSTALAR_APK,
                    "Hay una versión nueva de la app (" + remote.version
                            + "). Tocá Instalar: los datos y lo bajado se conservan.",
                    0, 0, 0, 0, apkFile, remote.version, canPlayIgnoringMin()));
            return;
        }

        // Promotion runs when files are pending or the published list differs from the recorded
        // one.
        if (plan.hasPending() || !remote.listHash.equals(store.listHash)) {
            if (store.worldPending) {
                // With a world pending, waits while the startup marker is fresh, up to 70 s.
                waitForStartupMarker();
                if (cancelled) throw new ResumableDownloader.DownloadPausedException();
            }
            emit(DownloadState.PROMOVIENDO, "Instalando…");
            // Stays false after promotion; allFilesPresent is not re-run here.
            filesReady = false;
            store.stagePromotion(remote, remoteList);
        }
        // A transfer exists only when runInstall ran: it is finished and the chosen folder is
        // forgotten; otherwise the manifest's world is stamped ready.
        if (activeTransfer != null) {
            activeTransfer.finish();
            forgetChosenFolder();
        } else markRemoteReady(remote);
        File apkSourceDir = new File(store.launcherDir, "apk");
        // Downloaded APKs are removed once the game is ready on this version.
        if (apkSourceDir.isDirectory()) LauncherState.deleteRecursive(apkSourceDir);
        long reclaimed = deleteOldObbs();
        // The freed space is mentioned only from 100,000,000 bytes up.
        emit(DownloadState.LISTO,
                reclaimed >= 100_000_000
                        ? "Listo. Se liberaron " + formatGb(reclaimed) + " GB de la versión anterior."
                        : "Listo.");
    }

    /** Emite un error; ofrece «Jugar igual» si corresponde. */
    private void fail(String message) {
        // «Jugar igual» is offered only when offline play is possible and the build meets the
        // server minimum.
        emit(new ProgressEvent(DownloadState.ERROR, message, 0, 0, 0, 0, null, 0, canPlayIgnoringMin()));
    }

    /** Marca como listo el mundo que trae el manifiesto. */
    private void markRemoteReady(ManifestVerifier.Manifest remote) {
        // Nothing is written when the manifest has no bytes under the configured worlds.
        long bytes = WorldFileStore.sumMatchingBytes(remote, config.worlds);
        if (bytes <= 0) return;
        try {
            WorldFileStore.write(store.launcherDir, new WorldFileStore.ProgressSnapshot(
                    "listo", bytes, bytes, 0, false, 0));
        } catch (IOException ignored) {
        }
    }

    /** Deja la transferencia esperando el archivo y avisa con {@code message}. */
    private void waitForFile(WorldFileStore.DownloadTracker transfer, String message) {
        // A null transfer still gets the event; only the tracker status update is skipped.
        if (transfer != null) transfer.setStatus("esperando_archivo");
        emit(new ProgressEvent(DownloadState.ESPERANDO_ARCHIVO, message, 0, 0, 0, 0, null, 0, true));
    }

    public void cancel() {
        // Seen by the running loops and waits, which end with DownloadPausedException.
        cancelled = true;
    }

    /** Acorta la espera de red en curso. */
    public void requestInterrupt() {
        // Lets an ongoing non-server retry wait end after 1 s instead of its full delay.
        interruptRequested = true;
    }

    public interface EventSink {
        void publish(GameDownloader.ProgressEvent event);
    }

    /** Lo que el lanzador consulta del sistema: espacio, red, carpeta de OBB y documentos. */
    public interface Environment {
        /**
         * A negative result is treated as unknown by the space checks.
         */
        long freeBytes(File dir);
        boolean isMetered();
        File obbDir();
        /** Fuente para leer el documento elegido, o null. */
        FileImporter.ImportSource sourceFor(String uri);
        boolean hasNetwork();
    }

    /* ── DownloadControl ── */

    @Override
    public boolean isCancelled() {
        // Polled by the downloaders between requests and chunks.
        return cancelled;
    }

    @Override
    public String getPrimaryUrl() {
        // Null unless run() chose a primary origin for parallel downloads.
        return primaryUrl;
    }

    @Override
    public void onRetryWait(long delayMs, boolean fromServer, int attempt, String reason)
            throws ResumableDownloader.DownloadPausedException {
        // Fresh flags for this wait; a server-side wait also marks serverWaiting, cleared by the
        // next progress that moves bytes.
        interruptRequested = false;
        if (fromServer) serverWaiting = true;
        long start = System.nanoTime();
        GameDownloader.DownloadState shown = null;
        while (true) {
            if (cancelled) throw new ResumableDownloader.DownloadPausedException();
            // Pauses for metered data on a large download once the server is slow or past 8
            // attempts, while data is not allowed and a metered network is up.
            boolean meteredPause = largeDownload && (serverWaiting || attempt > 8)
                    && !allowMetered && environment.hasNetwork() && environment.isMetered();
            DownloadState state = meteredPause ? DownloadState.ESPERANDO_DATOS
                    : fromServer ? DownloadState.ESPERANDO_SERVIDOR : DownloadState.ESPERANDO_RED;
            // A zero delay without a metered pause returns at once, restoring the downloading
            // state if a notice was shown.
            if (delayMs == 0 && !meteredPause) {
                if (shown != null) {
                    emit(new ProgressEvent(DownloadState.DESCARGANDO, "Bajando…",
                            bytesDone, bytesTotal, 0, 0, null, 0));
                }
                return;
            }
            // El aviso sale desde el tercer intento o con esperas de 15 s o más; el de
            // datos móviles, siempre.
            if (state != shown && (shown != null || meteredPause
                    || attempt >= 3 || delayMs >= 15_000)) {
                String notice = meteredPause
                        ? wifiPrompt(Math.max(0, bytesTotal - bytesDone))
                        : "Falló la descarga: " + reason;
                emit(new ProgressEvent(state, notice, bytesDone, bytesTotal, 0, 0, null, 0));
                shown = state;
            }
            // The elapsed time is checked on each 500 ms poll.
            long passed = (System.nanoTime() - start) / 1_000_000;
            // A metered pause has no time limit; otherwise the full delay must pass, or 1 s after
            // an interrupt request on a non-server wait: a 10 s network wait interrupted at 3 s
            // ends at about 3 s.
            if (!meteredPause && (passed >= delayMs || (!fromServer && interruptRequested && passed >= 1_000))) return;
            try {
                Thread.sleep(500);
            } catch (InterruptedException interrupted) {
                // A thread interrupt during the sleep is reported as a pause.
                throw new ResumableDownloader.DownloadPausedException();
            }
        }
    }

    @Override
    public int getConnections() {
        // Number of parallel connections the downloaders may open.
        return config.parallel;
    }

    @Override
    public void throwIfPaused()
            throws ResumableDownloader.DownloadPausedException {
        // Attempt 9 satisfies the "more than 8 attempts" rule, so on metered data this blocks
        // until data is allowed, the network changes, or a cancel turns into a pause.
        if (largeDownload && !allowMetered && environment.hasNetwork() && environment.isMetered()) {
            onRetryWait(0, false, 9, "sin WiFi");
        }
    }

    /* ── Arranque ── */

    public void start() {
        // Clears a previous cancel; the finally block stops any transfer even after an error.
        cancelled = false;
        try {
            run();
        } catch (ResumableDownloader.DownloadPausedException paused) {
            emit(new ProgressEvent(DownloadState.PAUSADO,
                    "Descarga en pausa. Lo bajado queda guardado.", 0, 0, 0, 0, null, 0, canPlayIgnoringMin()));
        } catch (ManifestVerifier.ManifestException claim) {
            String message;
            // Time-window codes point to the phone's clock, rollback to an older version, and any
            // other code is shown as it is.
            switch (claim.code) {
                case "expired":
                case "not_yet":
                    message = "El servidor publicó una versión con fecha que no coincide con la "
                            + "del teléfono. Revisá la fecha y la hora.";
                    break;
                case "rollback":
                    message = "El servidor ofrece una versión más vieja que la que ya aceptó este "
                            + "teléfono: no se usa.";
                    break;
                default:
                    message = "La versión publicada no pasó la verificación ("
                            + claim.code + "). No se baja nada.";
            }
            fail(message);
        } catch (IOException io) {
            // Full storage is detected from the exception message text, since it arrives as a
            // plain IOException.
            String text = io.getMessage() == null ? "" : io.getMessage();
            if (text.contains("ENOSPC") || text.contains("No space")) {
                emit(new ProgressEvent(DownloadState.SIN_LUGAR,
                        "Se llenó el almacenamiento. Liberá espacio y tocá Reintentar.",
                        0, 0, 0, 0, null, 0));
            } else {
                fail("Falló la descarga: " + text);
            }
        } catch (Exception unexpected) {
            // Only the exception's class name is shown to the player.
            fail("Error inesperado: " + unexpected.getClass().getSimpleName());
        } finally {
            closeTransfer();
        }
    }

    /**
     * States are emitted in run order: checking, optional verification, prompts or waits,
     * downloading or importing, promotion, then a final state.
     */
    public enum DownloadState {
        COMPROBANDO, VERIFICANDO, CONFIRMAR_DATOS, SIN_LUGAR, DESCARGANDO,
        ESPERANDO_RED, ESPERANDO_SERVIDOR, ESPERANDO_DATOS,
        PAUSADO, PROMOVIENDO, INSTALAR_APK, LISTO, ERROR,
        ELEGIR_MODO, ESPERANDO_ARCHIVO, IMPORTANDO;
    }

    /**
     * Immutable except for detail, which dispatch sets after construction and before publishing.
     */
    public static final class ProgressEvent {
        public final DownloadState state;
        public final String message;
        public final long doneBytes;
        public final long totalBytes;
        public final double speed;
        /**
         * Shortfall in bytes for SIN_LUGAR; 0 in other events.
         */
        public final long missingFreeBytes;
        public final File apkFile;
        /**
         * Version of the APK in INSTALAR_APK events; 0 otherwise.
         */
        public final long apkVersion;
        /** Se puede ofrecer «Jugar igual». */
        public final boolean canPlayAnyway;
        /** Bytes de OBB viejos que se pueden borrar; 0 si no hay. */
        public final long reclaimable;

        /** Avance de la transferencia en curso al publicar el evento; null si no había. */
        public volatile WorldFileStore.ProgressSnapshot detail;

        /**
         * Shorter constructors default canPlayAnyway to false and reclaimable to 0.
         */
        ProgressEvent(DownloadState state, String message, long doneBytes, long totalBytes,
                      double speed, long missingFreeBytes, File apkFile, long apkVersion) {
            this(state, message, doneBytes, totalBytes, speed, missingFreeBytes,
                    apkFile, apkVersion, false, 0);
        }

        ProgressEvent(DownloadState state, String message, long doneBytes, long totalBytes,
                      double speed, long missingFreeBytes, File apkFile, long apkVersion,
                      boolean canPlayAnyway) {
            this(state, message, doneBytes, totalBytes, speed, missingFreeBytes,
                    apkFile, apkVersion, canPlayAnyway, 0);
        }

        ProgressEvent(DownloadState state, String message, long doneBytes, long totalBytes,
                      double speed, long missingFreeBytes, File apkFile, long apkVersion,
                      boolean canPlayAnyway, long reclaimable) {
            this.state = state; this.message = message; this.doneBytes = doneBytes;
            this.totalBytes = totalBytes; this.speed = speed; this.missingFreeBytes = missingFreeBytes;
            this.apkFile = apkFile; this.apkVersion = apkVersion; this.canPlayAnyway = canPlayAnyway;
            this.reclaimable = reclaimable;
        }
    }
}
