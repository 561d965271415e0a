/*
 * Converts a GameDownloader.ProgressEvent to and from a line-based key=value text that starts with
 * a "ws-ui 1" header. It also keeps a tiny second file holding a screen angle and a flag. write
 * and writeScreen fill a .tmp file in the root folder, close it, and then hand it to
 * LauncherState.moveReplace. read and readScreen return null or -1 on any I/O error, oversized
 * file or parse failure instead of throwing. encode and decode must agree on key names: decode
 * requires every key that encode always writes, and reads the "m." group only when "m.estado" is
 * present.
 */
package com.raltetia.shield.lanzador;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Guarda y lee lo mostrado por el lanzador ({@code ui.txt}) y la última
 * pantalla del juego ({@code pantalla.txt}), escribiendo siempre vía un
 * temporal. La lectura es estricta: ante cualquier formato dudoso devuelve
 * null o -1.
 */
abstract class UiStateFile {

    /**
     * The first line must equal this exactly, with no trailing spaces.
     */
    private static final String MAGIC = "ws-ui 1";
    /** Acota la lectura del formato. */
    private static final int MAX_SIZE = 16384;

    /** Captura leída, con la hora en que se escribió. */
    static final class UiSnapshot {
        final GameDownloader.ProgressEvent state;
        final long time;

        UiSnapshot(GameDownloader.ProgressEvent state, long time) {
            this.state = state;
            this.time = time;
        }
    }

    /** Codifica el evento con la hora dada. */
    static byte[] encode(GameDownloader.ProgressEvent state, long time) {
        // Key order does not matter to decode, which collects the lines into a map.
        StringBuilder b = new StringBuilder(256);
        b.append(MAGIC).append('\n');
        b.append("t=").append(time).append('\n');
        b.append("fase=").append(state.state.name()).append('\n');
        // A null message is written as an empty string, so it comes back as "" rather than null.
        b.append("texto=").append(escape(state.message != null ? state.message : "")).append('\n');
        b.append("hechos=").append(state.doneBytes).append('\n');
        b.append("total=").append(state.totalBytes).append('\n');
        b.append("faltaLibre=").append(state.missingFreeBytes).append('\n');
        double speed = state.speed;
        // A NaN or infinite speed is stored as 0.0, so a reloaded snapshot never carries one.
        b.append("bytesPorSeg=").append(Double.isNaN(speed) || Double.isInfinite(speed) ? 0.0 : speed).append('\n');
        // A missing APK is written as an empty value, which decode turns back into a null File.
        b.append("apk=").append(state.apkFile != null ? escape(state.apkFile.getPath()) : "").append('\n');
        b.append("verApk=").append(state.apkVersion).append('\n');
        // Booleans are written as 1 or 0. decode treats only "1" as true.
        b.append("puedeJugar=").append(state.canPlayAnyway ? 1 : 0).append('\n');
        b.append("obbViejos=").append(state.reclaimable).append('\n');
        WorldFileStore.ProgressSnapshot m = state.detail;
        if (m != null) {
            b.append("m.estado=").append(m.status).append('\n');
            b.append("m.hechos=").append(m.doneBytes).append('\n');
            b.append("m.total=").append(m.totalBytes).append('\n');
            b.append("m.minutos=").append(m.etaMinutes).append('\n');
            b.append("m.base=").append(m.ready ? 1 : 0).append('\n');
            double mspeed = m.speed;
            b.append("m.vel=").append(Double.isNaN(mspeed) || Double.isInfinite(mspeed) ? 0.0 : mspeed).append('\n');
            b.append("m.nota=").append(escape(m.message)).append('\n');
        }
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Estricto: formato inválido o línea faltante → null. */
    static UiSnapshot decode(byte[] raw) {
        try {
            if (raw == null || raw.length > MAX_SIZE) return null;
            // A limit of -1 keeps trailing empty strings. The empty line produced by the final
            // newline is skipped in the loop below.
            String[] lines = new String(raw, StandardCharsets.UTF_8).split("\n", -1);
            if (lines.length < 2 || !lines[0].equals(MAGIC)) return null;
            Map fields = new HashMap();
            for (int i = 1; i < lines.length; i++) {
                if (lines[i].isEmpty()) continue;
                int sep = lines[i].indexOf('=');
                // A line with no '=' or with an empty key rejects the whole snapshot. Only the
                // first '=' splits, so values may contain '='. A repeated key keeps its last
                // value.
                if (sep <= 0) return null;
                fields.put(lines[i].substring(0, sep), lines[i].substring(sep + 1));
            }
            // An unknown phase name makes valueOf throw, which is caught below and gives null.
            GameDownloader.DownloadState phase =
                    GameDownloader.DownloadState.valueOf(require(fields, "fase"));
            String apkPath = unescape(require(fields, "apk"));
            GameDownloader.ProgressEvent state = new GameDownloader.ProgressEvent(
                    phase,
                    unescape(require(fields, "texto")),
                    parseLong(fields, "hechos"),
                    parseLong(fields, "total"),
                    Double.parseDouble(require(fields, "bytesPorSeg")),
                    parseLong(fields, "faltaLibre"),
                    apkPath.isEmpty() ? null : new File(apkPath),
                    parseLong(fields, "verApk"),
                    parseLong(fields, "puedeJugar") == 1,
                    parseLong(fields, "obbViejos"));
            if (fields.containsKey("m.estado")) {
                String status = (String) fields.get("m.estado");
                // The detail status must be one of three fixed words. Anything else rejects the
                // whole snapshot, not just the detail.
                if (!"bajando".equals(status) && !"esperando_archivo".equals(status)
                        && !"listo".equals(status)) {
                    return null;
                }
                state.detail = new WorldFileStore.ProgressSnapshot(
                        status,
                        parseLong(fields, "m.hechos"),
                        parseLong(fields, "m.total"),
                        parseLong(fields, "m.minutos"),
                        parseLong(fields, "m.base") == 1,
                        Double.parseDouble(require(fields, "m.vel")),
                        unescape(require(fields, "m.nota")));
            }
            return new UiSnapshot(state, parseLong(fields, "t"));
        } catch (RuntimeException cualquier) {
            // This catches the NumberFormatException from bad numbers and the
            // IllegalArgumentException from require or valueOf.
            return null;
        }
    }

    // Escape de '%', LF y CR: el formato separa por '=' y LF.
    private static String unescape(String text) {
        // "%25" is decoded last, so an escaped literal "%0A", stored as "%250A", comes back as
        // "%0A" and not as a newline.
        return text.replace("%0A", "\n").replace("%0D", "\r").replace("%25", "%");
    }

    private static String escape(String text) {
        // '%' is escaped first so that the '%' signs added for LF and CR are not escaped again.
        return text.replace("%", "%25").replace("\n", "%0A").replace("\r", "%0D");
    }

    private static long parseLong(Map fields, String key) {
        return Long.parseLong(require(fields, key));
    }

    private static String require(Map fields, String key) {
        String value = (String) fields.get(key);
        // A missing key throws, and decode turns that into a null result.
        if (value == null) throw new IllegalArgumentException(key);
        return value;
    }

    /** Escribe vía temporal y reemplazo: nunca un ui.txt a medias. */
    static void write(File root, GameDownloader.ProgressEvent state, long time) throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("no se pudo crear la carpeta del lanzador");
        }
        // The stream is closed by try-with-resources before the move, so ui.txt is replaced only
        // by a fully written file.
        File tmp = new File(root, "ui.txt.tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(encode(state, time));
        }
        LauncherState.moveReplace(tmp, new File(root, "ui.txt"));
    }

    /** Guarda la pantalla y una marca como dos números separados por un espacio. */
    static void writeScreen(File root, int angle, boolean called) throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("no se pudo crear la carpeta del lanzador");
        }
        File tmp = new File(root, "pantalla.txt.tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            // For example, angle 90 with the flag set is written as "90 1".
            out.write((angle + " " + (called ? 1 : 0)).getBytes(StandardCharsets.US_ASCII));
        }
        LauncherState.moveReplace(tmp, new File(root, "pantalla.txt"));
    }

    /** Última captura válida, o null. */
    static UiSnapshot read(File root) {
        try {
            File file = new File(root, "ui.txt");
            // The size check runs before reading, so an oversized file is never loaded into
            // memory.
            if (!file.isFile() || file.length() > MAX_SIZE) return null;
            return decode(java.nio.file.Files.readAllBytes(file.toPath()));
        } catch (IOException | RuntimeException cualquier) {
            return null;
        }
    }

    /** Pantalla guardada si su marca es 1; si no, o ante cualquier error, -1. */
    static int readScreen(File root) {
        try {
            File file = new File(root, "pantalla.txt");
            if (!file.isFile() || file.length() > 32) return -1;
            String line = new String(java.nio.file.Files.readAllBytes(file.toPath()),
                    StandardCharsets.US_ASCII).trim();
            String[] parts = line.split(" ");
            // After trimming, the content must be exactly two parts split by one space, with the
            // flag "1". "90 1" gives 90, while "90 0" or "90  1" give -1.
            if (parts.length != 2 || !parts[1].equals("1")) return -1;
            return Integer.parseInt(parts[0]);
        } catch (IOException | RuntimeException cualquier) {
            return -1;
        }
    }
}
