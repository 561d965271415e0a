/*
 * Keeps the record of what the game has installed and moves newly downloaded files into place.
 * `load` rebuilds the installed map and counters from `ws/`, and `save` writes them back.
 * `planInstall` compares a remote manifest with that map to build an `InstallPlan`, which
 * `downloadFiles` fills into the staging folder. `promote` then moves the staged files into the
 * game folder, deletes files the new list dropped and saves. `verifyFiles` re-hashes files on disk
 * and corrects the map. All of these share the mutable fields, so `load` must run before planning
 * or promoting.
 */
package com.raltetia.shield.lanzador;

import app.language.LanguageSettings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lo instalado bajo {@code filesDir}: los archivos del juego en {@code UnrealGame/}, lo que se
 * baja en {@code ws/preparado/} y, en {@code ws/}, la lista instalada ({@code instalado.txt}) y
 * el estado ({@code estado.json}: versión, hash de la lista, secuencia más alta aceptada y si el
 * mundo quedó pendiente).
 */
public final class LauncherState {

    /**
     * The four folders are derived only from `root` in the constructor and never change
     * afterwards.
     */
    final File root;
    final File launcherDir;
    final File gameDir;
    final File preparedDir;
    /** El APK de esta app: viene en la lista pero no se instala en el juego. */
    private final String apkName;

    /**
     * Filled by `load` from `estado.json` and written by `save`; a fresh or unreadable state
     * leaves version 0 and an empty hash.
     */
    long version;
    String listHash = "";
    /** Secuencia más alta aceptada, para la regla anti-rollback; -1 si ninguna. */
    long maxSequence = -1;
    /** Se instaló solo la base y el mundo todavía falta. */
    boolean worldPending;
    /** Instalado, por ruta. */
    final Map<String, ManifestVerifier.ManifestEntry> installed = new TreeMap<>();

    /**
     * Only computes paths and does no I/O; call `load` to get the saved state.
     */
    LauncherState(File root, String apkName) {
        this.root = root;
        this.apkName = apkName;
        this.launcherDir = new File(root, "ws");
        this.gameDir = new File(root, "UnrealGame");
        this.preparedDir = new File(launcherDir, "preparado");
    }

    /** Plan de instalación: primero los archivos de la base, después los del mundo. */
    static final class InstallPlan {
        /**
         * Base files come first and world files after them, so index `baseCount` is the boundary.
         */
        final List<ManifestVerifier.ManifestFile> files;
        /** Cuántos de {@link #files}, desde el principio, son de la base. */
        final int baseCount;
        /** Bytes de la base a bajar. */
        final long baseBytes;
        /** Bytes del mundo a bajar. */
        final long worldBytes;
        /** El mundo entero: lo que falta más lo que ya está instalado y se reusa. */
        final long worldTotalBytes;
        /**
         * Counts only the files still to download; installed files that are reused add nothing.
         */
        final long bytesToDo;
        /** Archivos instalados que la lista nueva ya no trae. */
        private final int dropped;

        /**
         * Splits the sizes at `baseCount`: with sizes 10, 20, 30 and baseCount 2, baseBytes is 30,
         * worldBytes is 30 and bytesToDo is 60.
         */
        InstallPlan(List<ManifestVerifier.ManifestFile> files, int baseCount, long worldTotalBytes,
                    int dropped) {
            this.files = files;
            this.baseCount = baseCount;
            this.worldTotalBytes = worldTotalBytes;
            this.dropped = dropped;
            long base = 0;
            long world = 0;
            for (int i = 0; i < files.size(); i++) {
                if (i < baseCount) base += files.get(i).size;
                else world += files.get(i).size;
            }
            baseBytes = base;
            worldBytes = world;
            bytesToDo = base + world;
        }

        boolean hasPending() {
            return !files.isEmpty();
        }

        /**
         * True even with nothing to download when installed files must be deleted because the new
         * list dropped them.
         */
        boolean needsChanges() {
            return hasPending() || dropped > 0;
        }

        /**
         * Recomputes the base count relative to the slice: with 5 files and baseCount 3,
         * slice(2,5) keeps 1 base file and slice(4,5) keeps 0. The world total and dropped count
         * are carried over unchanged.
         */
        InstallPlan slice(int from, int to) {
            return new InstallPlan(new ArrayList<>(files.subList(from, to)),
                    Math.max(0, Math.min(to, baseCount) - from), worldTotalBytes, dropped);
        }
    }

    /**
     * Matches only the exact APK name; every loop that calls it skips such paths, so that entry
     * never reaches the game folder or the installed map.
     */
    boolean isBase(String path) {
        return path.equals(apkName);
    }

    File getStartFile() {
        return new File(launcherDir, "arranque");
    }

    /**
     * Resets every field first, so a missing or failing file leaves a clean "nothing installed"
     * state rather than half of the old one.
     */
    void load() {
        installed.clear();
        version = 0;
        listHash = "";
        maxSequence = -1;
        worldPending = false;
        try {
            File list = new File(launcherDir, "instalado.txt");
            // An empty list is skipped; the read is capped at 64 MiB.
            if (list.isFile() && list.length() > 0) {
                List<ManifestVerifier.ManifestEntry> entries = ManifestVerifier.parseEntries(
                        new String(readFile(list, 64 * 1024 * 1024), StandardCharsets.UTF_8));
                // A null result from the parser leaves the map empty.
                if (entries != null) {
                    for (ManifestVerifier.ManifestEntry entry : entries) installed.put(entry.path, entry);
                }
            }
            File state = new File(launcherDir, "estado.json");
            // Without `estado.json` the counters keep their reset values, but the list loaded
            // above still stands.
            if (!state.isFile()) return;
            Map<String, Object> saved = JsonParser.asObject(
                    JsonParser.parse(readFile(state, 4096), 64));
            version = JsonParser.getLong(saved, "ver");
            listHash = JsonParser.getString(saved, "lista_h");
            maxSequence = JsonParser.getLong(saved, "seq");
            // Stored as a number; any non-zero value means pending.
            worldPending = JsonParser.getLong(saved, "mundo_pendiente") != 0;
        } catch (IOException | JsonParser.JsonException unreadable) {
            // Un estado ilegible cuenta como nada instalado: la verificación lo rearma.
            GameDownloader.log("estado ilegible: " + unreadable.getMessage());
        }
    }

    /**
     * Writes one "hash size path" line per entry, in path order because the map is a TreeMap. The
     * list is written before the state file.
     */
    private void save() throws IOException {
        StringBuilder list = new StringBuilder();
        for (ManifestVerifier.ManifestEntry entry : installed.values()) {
            list.append(entry.hash).append(' ').append(entry.size).append(' ')
                    .append(entry.path).append('\n');
        }
        writeAtomic(new File(launcherDir, "instalado.txt"), list.toString().getBytes(StandardCharsets.UTF_8));
        writeAtomic(new File(launcherDir, "estado.json"), ("{\"ver\":" + version + ",\"lista_h\":\""
                + listHash + "\",\"seq\":" + maxSequence + ",\"mundo_pendiente\":"
                + (worldPending ? 1 : 0) + "}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The stored value only grows: with maxSequence 7, a sequence of 7 or less returns without
     * writing anything.
     */
    void updateMaxSequence(long sequence) throws IOException {
        if (sequence <= maxSequence) return;
        maxSequence = sequence;
        save();
    }

    /** El archivo ya está instalado, igual al de la lista y entero en el juego. */
    private boolean isCurrent(ManifestVerifier.ManifestFile file) {
        // Trusts the recorded hash and checks only the length on disk, so this check never reads
        // the file's content.
        ManifestVerifier.ManifestEntry entry = installed.get(file.path);
        File installedFile = new File(gameDir, file.path);
        return entry != null && entry.hash.equals(file.sha256) && entry.size == file.size
                && installedFile.isFile() && installedFile.length() == file.size;
    }

    /**
     * True as soon as any installed path falls under one of the given world prefixes.
     */
    boolean hasWorldInstalled(List<String> worlds) {
        for (ManifestVerifier.ManifestEntry entry : installed.values()) {
            if (WorldFileStore.matchesPrefix(entry.path, worlds)) return true;
        }
        return false;
    }

    /** Lo que falta instalar de {@code remote}; con {@code worlds} vacío no hay mundo aparte. */
    InstallPlan planInstall(ManifestVerifier.Manifest remote, List<String> worlds) {
        // Every remote path goes into `paths` before the APK skip, and that set later decides
        // which installed files count as dropped.
        List<ManifestVerifier.ManifestFile> base = new ArrayList<>();
        List<ManifestVerifier.ManifestFile> world = new ArrayList<>();
        Set<String> paths = new HashSet<>();
        long worldTotal = 0;
        for (ManifestVerifier.ManifestFile file : remote.files) {
            paths.add(file.path);
            if (isBase(file.path)) continue;
            boolean inWorld = WorldFileStore.matchesPrefix(file.path, worlds);
            // Counts every world file, whether current or not, so the total covers the whole
            // world.
            if (inWorld) worldTotal += file.size;
            if (!isCurrent(file)) (inWorld ? world : base).add(file);
        }
        int dropped = 0;
        // Counts installed paths that are missing from the remote list; these are deleted later by
        // `promote`.
        for (String path : installed.keySet()) {
            if (!paths.contains(path)) dropped++;
        }
        int baseCount = base.size();
        // Appends the world files after the base ones: 3 base files and 2 world files give files
        // 0..4 with baseCount 3.
        base.addAll(world);
        return new InstallPlan(base, baseCount, worldTotal, dropped);
    }

    /** Espacio que hace falta: lo que se baja, la app y el margen. */
    long estimateBytes(InstallPlan plan, long apkBytes, long marginBytes) {
        // The sum of download bytes, the APK size and the margin; it ignores the space freed by
        // files being replaced.
        return plan.bytesToDo + apkBytes + marginBytes;
    }

    /** Baja los archivos del plan a {@link #preparedDir}, de a trozos y con reanudación. */
    void downloadFiles(InstallPlan plan, ManifestVerifier.Manifest remote, PinnedHttpDownloader http,
                       List<String> urls, ResumableDownloader.DownloadControl control,
                       ResumableDownloader.ProgressListener listener)
            throws IOException, ResumableDownloader.DownloadPausedException {
        // A value below 1 is raised to 1; the pool exists only for more than one connection, and
        // otherwise null is passed.
        int connections = Math.max(1, control.getConnections());
        ExecutorService pool = connections > 1 ? Executors.newFixedThreadPool(connections) : null;
        try {
            for (ManifestVerifier.ManifestFile file : plan.files) {
                // Files are handled one after another, and each staged path mirrors its path
                // inside the game folder.
                ResumableDownloader.downloadFile(http, urls, file.path, new File(preparedDir, file.path),
                        file, remote.chunkSize, pool, control, listener);
            }
        } finally {
            // Runs on a pause or an error too, and interrupts any chunk tasks still running.
            if (pool != null) pool.shutdownNow();
        }
    }

    /**
     * Vuelve a calcular el hash de los archivos del juego. Los dañados dejan de contar como
     * instalados y se devuelven; los sanos que no figuraban se adoptan.
     */
    List<ManifestVerifier.ManifestFile> verifyFiles(ManifestVerifier.Manifest remote,
                                                    ResumableDownloader.DownloadControl control,
                                                    ResumableDownloader.ProgressListener listener)
            throws IOException, ResumableDownloader.DownloadPausedException {
        List<ManifestVerifier.ManifestFile> damaged = new ArrayList<>();
        for (ManifestVerifier.ManifestFile file : remote.files) {
            if (isBase(file.path)) continue;
            // Checked before each file; a cancel throws before `save`, so changes already made to
            // the map stay in memory only.
            if (control.isCancelled()) throw new ResumableDownloader.DownloadPausedException();
            File installedFile = new File(gameDir, file.path);
            boolean listed = installed.containsKey(file.path);
            // A missing file counts as damaged only if it was listed; an unlisted missing file is
            // simply not installed.
            if (!installedFile.isFile()) {
                if (listed) damaged.add(file);
                installed.remove(file.path);
                continue;
            }
            // The length test runs first, so a file of the wrong size is never hashed.
            boolean intact = installedFile.length() == file.size
                    && file.sha256.equals(ResumableDownloader.hashFile(installedFile, listener));
            if (intact) {
                // Adopts sound files even if they were not listed before.
                installed.put(file.path, new ManifestVerifier.ManifestEntry(file.sha256, file.size, file.path));
            } else {
                installed.remove(file.path);
                damaged.add(file);
            }
        }
        save();
        return damaged;
    }

    /**
     * Full promotion: no world exclusion, and the staging folder is removed at the end.
     */
    void stagePromotion(ManifestVerifier.Manifest remote, byte[] listBytes) throws IOException {
        promote(remote, listBytes, Collections.<String>emptyList(), false);
    }

    /** Instala solo la base; el mundo queda pendiente. */
    void stageBasePromotion(ManifestVerifier.Manifest remote, byte[] listBytes, List<String> worlds)
            throws IOException {
        promote(remote, listBytes, worlds, true);
    }

    /**
     * Pasa lo preparado al juego, borra lo que la lista nueva ya no trae y guarda la lista
     * instalada. Con {@code baseOnly} deja afuera los archivos de {@code worlds}.
     */
    private void promote(ManifestVerifier.Manifest remote, byte[] listBytes, List<String> worlds,
                         boolean baseOnly) throws IOException {
        // While this marker exists the game is a mix of two releases and is not opened.
        File marker = new File(launcherDir, "promocion.txt");
        // Written before anything moves and removed only after `save`; a failure anywhere between
        // them leaves the marker in place.
        writeAtomic(marker, new byte[0]);
        Map<String, ManifestVerifier.ManifestEntry> next = new TreeMap<>();
        for (ManifestVerifier.ManifestFile file : remote.files) {
            // `&&` binds tighter than `||`: the APK is always skipped, and world files are skipped
            // only when baseOnly is true.
            if (isBase(file.path) || baseOnly && WorldFileStore.matchesPrefix(file.path, worlds)) continue;
            File staged = new File(preparedDir, file.path);
            // Only the size of the staged file is checked here before it replaces the game file.
            if (staged.isFile() && staged.length() == file.size) {
                moveReplace(staged, new File(gameDir, file.path));
            } else if (!isCurrent(file)) {
                throw new IOException("falta preparar " + file.path);
            }
            next.put(file.path, new ManifestVerifier.ManifestEntry(file.sha256, file.size, file.path));
        }
        // With baseOnly, `next` leaves out world files, so any world files installed before are
        // deleted here too.
        for (String path : installed.keySet()) {
            if (!next.containsKey(path)) new File(gameDir, path).delete();
        }
        installed.clear();
        installed.putAll(next);
        version = remote.version;
        // With baseOnly the hash covers the list without its world lines, the same bytes
        // `filterList` produces.
        listHash = ManifestVerifier.sha256Base64Url(baseOnly ? filterList(listBytes, worlds) : listBytes);
        worldPending = baseOnly;
        save();
        deleteRecursive(marker);
        // With baseOnly the staging folder is kept, so staged world files survive for a later run.
        if (!baseOnly) deleteRecursive(preparedDir);
    }

    /** La lista sin las líneas de los archivos de {@code worlds}. */
    static byte[] filterList(byte[] listBytes, List<String> worlds) {
        StringBuilder kept = new StringBuilder();
        for (String line : new String(listBytes, StandardCharsets.UTF_8).split("\n")) {
            // Cada línea es "hash tamaño ruta"; la ruta puede tener espacios.
            String[] parts = line.split(" ", 3);
            // Blank or short lines are dropped. Each kept line ends with '\n', even if the last
            // input line had none; "h 10 Mundo/a b.pak" splits into "h", "10" and "Mundo/a b.pak".
            if (parts.length == 3 && !WorldFileStore.matchesPrefix(parts[2], worlds)) {
                kept.append(line).append('\n');
            }
        }
        return kept.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Escribe vía un temporal sincronizado, así nunca queda un archivo a medias. */
    static void writeAtomic(File file, byte[] data) throws IOException {
        // Every write of the list, the state and the marker goes through here.
        LanguageSettings.writeAtomically(file, data);
    }

    static void moveReplace(File from, File to) throws IOException {
        File parent = to.getParentFile();
        // Creates the missing parent folders of the target and fails if that is not possible.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("no se pudo crear " + parent.getName());
        }
        try {
            // Tries an atomic replace first, then falls back to a plain replace on file systems
            // that refuse it.
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException notAtomic) {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Lee el archivo entero; más de {@code maximum} bytes es un error. */
    static byte[] readFile(File file, int maximum) throws IOException {
        // The length is checked before reading; a missing file has length 0 and fails in
        // `readAllBytes` instead.
        if (file.length() > maximum) throw new IOException("archivo demasiado grande: " + file.getName());
        return Files.readAllBytes(file.toPath());
    }

    static void deleteRecursive(File file) {
        // `listFiles` returns null for a plain file or a missing path, so the method then deletes
        // just that path. Children are deleted first so that each folder is empty when its own
        // delete runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        file.delete();
    }
}
