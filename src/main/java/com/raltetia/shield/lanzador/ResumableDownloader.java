/*
 * Fetches one listed file in fixed-size ranges and checks each range against its own SHA-256
 * before storing it. The file takes its final name only after the whole-file hash matches.
 * downloadFile skips a target that already matches, collects the chunks that the partial record
 * does not mark done, and hands them to fetchAll. fetchAll runs them on the calling thread or
 * spreads them over pool workers that share one index counter. fetchChunk retries retryable
 * failures with backoff and rotating origins, and a Retry-After from any chunk sets a process-wide
 * pause that every chunk waits out.
 */
package com.raltetia.shield.lanzador;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Baja un archivo de a trozos por {@link PinnedHttpDownloader#downloadRange}: cada trozo se
 * compara con el índice y queda anotado en el {@code .parcial.json}, así una bajada cortada
 * sigue donde quedó; el archivo entero se verifica antes de tomar su nombre.
 */
public abstract class ResumableDownloader {

    /** Lo que la bajada consulta de quien la corre: cancelación, esperas y conexiones. */
    public interface DownloadControl extends PinnedHttpDownloader.CancelSignal {
        /** Origen preferido, o null. */
        String getPrimaryUrl();

        /** Espera {@code delayMs} antes de reintentar; lanza si se pausa mientras tanto. */
        void onRetryWait(long delayMs, boolean fromServer, int attempt, String reason)
                throws DownloadPausedException;

        /**
         * Parallel connections wanted. fetchAll caps this at the number of pending chunks.
         */
        int getConnections();

        /**
         * fetchChunk calls this before every attempt, so a pause stops a chunk between retries.
         */
        void throwIfPaused() throws DownloadPausedException;
    }

    public interface ProgressListener {
        /** {@code downloaded}: bytes recién bajados; {@code skipped}: bytes que ya estaban. */
        void onProgress(long downloaded, long skipped);
    }

    /** La bajada se pausó: lo bajado queda guardado. */
    public static final class DownloadPausedException extends IOException {
        public DownloadPausedException() {
            super("pausa");
        }
    }

    /** Hasta cuándo (System.nanoTime) pidió esperar el servidor con Retry-After. */
    private static volatile long serverPauseUntil;

    /** Espera la pausa que pidió el servidor, si sigue en pie; true si esperó. */
    static boolean waitGlobalPause(DownloadControl control, int attempt) throws DownloadPausedException {
        // Milliseconds left in the server pause. Once the pause has passed this is zero or
        // negative, and nothing waits.
        long left = (serverPauseUntil - System.nanoTime()) / 1_000_000;
        if (left <= 0) return false;
        control.onRetryWait(left, true, attempt, "el servidor pidió esperar");
        return true;
    }

    /**
     * Espera antes del reintento {@code attempt}: lo que pidió el servidor con Retry-After, o si
     * no, 1, 2, 4… hasta 30 s.
     */
    static void waitAndNotify(DownloadControl control, int attempt, IOException error, String reason)
            throws DownloadPausedException {
        // Backoff doubles from one second. Attempt 1 gives 1000 and attempt 3 gives 4000. From
        // attempt 6 the shift stops at 1000 << 5 = 32000, which is then capped to 30000. Attempt 0
        // also gives 1000.
        long delay = Math.min(30_000L, 1_000L << Math.min(5, Math.max(0, attempt - 1)));
        boolean server = false;
        if (error instanceof PinnedHttpDownloader.HttpStatusException) {
            PinnedHttpDownloader.HttpStatusException http = (PinnedHttpDownloader.HttpStatusException) error;
            // A status code of zero is not treated as a server answer; that is what the fromServer
            // flag reports.
            server = http.statusCode != 0;
            if (http.retryAfterMillis > 0) {
                delay = http.retryAfterMillis;
                // The Retry-After delay also becomes the shared pause, so other chunks and
                // connections wait it out through waitGlobalPause before their next attempt.
                serverPauseUntil = System.nanoTime() + delay * 1_000_000;
            }
        }
        control.onRetryWait(delay, server, attempt,
                reason + (error.getMessage() != null ? " (" + error.getMessage() + ")" : ""));
    }

    /**
     * Deja en {@code target} el archivo {@code spec}, bajado de {@code urls}; con {@code pool},
     * varios trozos a la vez.
     */
    static void downloadFile(PinnedHttpDownloader http, List<String> urls, String path, File target,
                             ManifestVerifier.ManifestFile spec, int chunkSize, ExecutorService pool,
                             DownloadControl control, ProgressListener listener)
            throws IOException, DownloadPausedException {
        // A target that already has the listed size and hash is kept, and its whole size is
        // reported as skipped bytes. Checking it reads the entire file.
        if (target.isFile() && target.length() == spec.size
                && spec.sha256.equals(hashFile(target, null))) {
            listener.onProgress(0, spec.size);
            return;
        }
        // An empty file needs no request. It is written directly and no progress is reported.
        if (spec.size == 0) {
            LauncherState.writeAtomic(target, new byte[0]);
            return;
        }
        // Each path segment is percent-encoded on its own, so the slashes stay literal. URLEncoder
        // turns spaces into plus signs, which are swapped for %20; for example a/b c becomes
        // /a/b%20c.
        StringBuilder encoded = new StringBuilder();
        for (String segment : path.split("/")) {
            encoded.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        }
        PartialDownload part = new PartialDownload(target, spec, chunkSize);
        try {
            // Chunks already marked done count as skipped straight away, so progress starts from
            // what is on disk.
            long present = part.doneBytes();
            if (present > 0) listener.onProgress(0, present);
            List<Integer> pending = new ArrayList<>();
            for (int chunk = 0; chunk < part.chunkCount; chunk++) {
                if (!part.isChunkDone(chunk)) pending.add(chunk);
            }
            // Chunk indices are passed, not offsets; each fetch works out its byte range from the
            // index.
            fetchAll(http, urls, encoded.toString(), part, pending, pool, control, listener);
        } finally {
            // Flushing in finally saves the done-chunk map even when a pause or failure ends the
            // fetch, so the next call resumes from it.
            part.flush();
            part.close();
        }
        // Each chunk matched its own hash, yet the whole file is hashed again before it replaces
        // the target. On a mismatch both the data and the record are deleted, so the next run
        // starts from nothing instead of resuming a bad file.
        if (!spec.sha256.equals(hashFile(part.partFile, null))) {
            part.partFile.delete();
            part.metaFile.delete();
            throw new IOException("el archivo bajado no coincide con la lista: " + path);
        }
        LauncherState.moveReplace(part.partFile, target);
        part.metaFile.delete();
    }

    private static void fetchAll(PinnedHttpDownloader http, List<String> urls, String encoded,
                                 PartialDownload part, List<Integer> pending, ExecutorService pool,
                                 DownloadControl control, ProgressListener listener)
            throws IOException, DownloadPausedException {
        // With no pool, or with one pending chunk, chunks are fetched one after another on the
        // calling thread, all in slot 0. An empty pending list also takes this path and fetches
        // nothing. For example, 6 connections with 3 pending chunks start 3 workers.
        int connections = pool == null ? 1 : Math.min(control.getConnections(), pending.size());
        if (connections <= 1) {
            for (int chunk : pending) fetchChunk(http, urls, encoded, part, chunk, 0, control, listener);
            return;
        }
        // next holds the index of the following pending chunk, so each chunk is taken by exactly
        // one worker. failed stops every worker from taking a new chunk once any of them fails.
        AtomicInteger next = new AtomicInteger();
        AtomicInteger failed = new AtomicInteger();
        List<Future<Void>> workers = new ArrayList<>();
        for (int connection = 0; connection < connections; connection++) {
            // The slot shifts where the origin rotation starts, so parallel retries begin on
            // different origins.
            int slot = connection;
            workers.add(pool.submit(() -> {
                try {
                    // failed is checked before an index is taken. A worker already inside a chunk
                    // finishes it, but no new chunk is started after a failure.
                    for (int i; failed.get() == 0 && (i = next.getAndIncrement()) < pending.size();) {
                        fetchChunk(http, urls, encoded, part, pending.get(i), slot, control, listener);
                    }
                    return null;
                } catch (Exception failure) {
                    failed.set(1);
                    throw failure;
                }
            }));
        }
        // Workers are awaited in submission order. Only the first failure is kept, and later ones
        // are dropped.
        Exception first = null;
        for (Future<Void> worker : workers) {
            try {
                worker.get();
            } catch (ExecutionException failure) {
                if (first == null) first = (Exception) failure.getCause();
            } catch (InterruptedException interrupted) {
                failed.set(1);
                first = new DownloadPausedException();
            }
        }
        // A pause is rethrown as it is, other I/O failures keep their type, and anything else is
        // wrapped in an IOException.
        if (first instanceof DownloadPausedException) throw (DownloadPausedException) first;
        if (first instanceof IOException) throw (IOException) first;
        if (first != null) throw new IOException(first);
    }

    /** Un trozo, con reintentos que rotan por los orígenes. */
    private static void fetchChunk(PinnedHttpDownloader http, List<String> urls, String encoded,
                                   PartialDownload part, int chunk, int connection,
                                   DownloadControl control, ProgressListener listener)
            throws IOException, DownloadPausedException {
        // Chunk start is index times chunk size; with 16384-byte chunks, chunk 6 starts at 98304.
        // end adds that chunk's own length.
        long start = (long) chunk * part.chunkSize;
        long end = start + part.chunkLength(chunk);
        String primary = control.getPrimaryUrl();
        // attempt grows only on a retryable failure. The loop ends by returning after a chunk is
        // stored, or by throwing.
        for (int attempt = 0;; ) {
            // Cancellation is reported as a pause, so the caller keeps what is already stored.
            if (control.isCancelled()) throw new DownloadPausedException();
            control.throwIfPaused();
            waitGlobalPause(control, attempt);
            // The first attempt goes to the primary origin if there is one, and later attempts
            // rotate through urls from the slot. With three urls, slot 1 uses urls[2] on attempt 1
            // and urls[0] on attempt 2.
            String origin = attempt == 0 && primary != null ? primary
                    : urls.get((connection + attempt) % urls.size());
            byte[] data;
            try {
                data = http.downloadRange(origin + encoded, start, end, part.spec.size, control, 0);
                // A chunk with the wrong hash becomes an IOException, so it goes through the same
                // isRetryable decision as a network failure.
                if (!ManifestVerifier.sha256Hex(data).equals(part.spec.chunkHashes[chunk])) {
                    throw new IOException("trozo " + chunk + " dañado");
                }
            } catch (IOException failure) {
                if (control.isCancelled()) throw new DownloadPausedException();
                if (!PinnedHttpDownloader.isRetryable(failure)) throw failure;
                // attempt is raised before waiting, so the first retry waits one second.
                attempt++;
                waitAndNotify(control, attempt, failure, "no se pudo bajar el juego");
                continue;
            }
            // A failure to write the chunk, such as a full storage, is not retried.
            synchronized (part) {
                // Writing, reporting and the periodic flush are serialized on the part, so
                // concurrent workers never interleave them.
                part.writeChunk(chunk, data, data.length);
                listener.onProgress(data.length, 0);
                // The map on disk is brought up to date every 16 chunks and when the file ends.
                if ((chunk & 15) == 15) part.flush();
            }
            return;
        }
    }

    /** El mapa de trozos hechos del {@code .parcial.json}, o null si no vale para este archivo. */
    static byte[] loadProgress(File metaFile, ManifestVerifier.ManifestFile spec, int chunkSize,
                               int chunkCount) {
        // A missing, unreadable or mismatched record gives null instead of throwing.
        try {
            if (!metaFile.isFile()) return null;
            Map<String, Object> saved = JsonParser.asObject(
                    JsonParser.parse(LauncherState.readFile(metaFile, 1 << 20), 16));
            byte[] bitmap = JwtVerifier.decodeBase64Url(JsonParser.getString(saved, "mapa"));
            // The record counts only when version, whole-file hash, size and chunk size all match.
            // The map must also hold one bit per chunk, rounded up to whole bytes; 13 chunks need
            // 2 bytes.
            boolean matches = JsonParser.getLong(saved, "v") == 1
                    && spec.sha256.equals(JsonParser.getString(saved, "hash"))
                    && JsonParser.getLong(saved, "size") == spec.size
                    && JsonParser.getLong(saved, "tam") == chunkSize
                    && bitmap != null && bitmap.length == (chunkCount + 7) / 8;
            // Bits past the last chunk would mark chunks that do not exist.
            if (!matches || chunkCount % 8 != 0 && (bitmap[bitmap.length - 1] >> (chunkCount % 8)) != 0) {
                return null;
            }
            return bitmap;
        } catch (IOException | JsonParser.JsonException unreadable) {
            return null;
        }
    }

    static void saveProgress(File metaFile, ManifestVerifier.ManifestFile spec, int chunkSize,
                             byte[] bitmap) throws IOException {
        // The map is written as unpadded URL-safe Base64, the form loadProgress decodes with
        // decodeBase64Url.
        String json = "{\"v\":1,\"hash\":\"" + spec.sha256 + "\",\"size\":" + spec.size
                + ",\"tam\":" + chunkSize + ",\"mapa\":\""
                + Base64.getUrlEncoder().withoutPadding().encodeToString(bitmap) + "\"}";
        LauncherState.writeAtomic(metaFile, json.getBytes(StandardCharsets.US_ASCII));
    }

    static MessageDigest newSha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (java.security.NoSuchAlgorithmException missing) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(missing);
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        // Two lowercase hex digits per byte, high nibble first. Masking with 15 removes the sign
        // bits that shifting a negative byte leaves, so byte -1 gives ff.
        for (byte b : bytes) hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return hex.toString();
    }

    /** SHA-256 en hex del archivo; avisa lo leído como bytes que ya estaban. */
    static String hashFile(File file, ProgressListener listener) throws IOException {
        MessageDigest digest = newSha256();
        byte[] buffer = new byte[1 << 16];
        try (InputStream in = new FileInputStream(file)) {
            for (int read; (read = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, read);
                // Each block read is reported as already-present bytes.
                if (listener != null) listener.onProgress(0, read);
            }
        }
        return toHex(digest.digest());
    }
}
