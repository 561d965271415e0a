package com.raltetia.shield.lanzador;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

/**
 * Un archivo a medio bajar: su .parcial (con el tamaño final desde el
 * principio) y el mapa de trozos hechos ({@code .parcial.json}).
 */
final class PartialDownload implements java.io.Closeable {

    final ManifestVerifier.ManifestFile spec;
    final int chunkSize;
    final int chunkCount;
    final File partFile;
    final File metaFile;
    private java.io.RandomAccessFile file;
    private final byte[] bitmap;
    private boolean fresh;
    private boolean dirty;

    PartialDownload(File target, ManifestVerifier.ManifestFile spec, int chunkSize) {
        this.spec = spec;
        this.chunkSize = chunkSize;
        // The chunk count comes from the spec's chunk list, not from size / chunkSize.
        this.chunkCount = spec.chunkHashes.length;
        this.partFile = new File(target.getPath() + ".parcial");
        this.metaFile = new File(target.getPath() + ".parcial.json");
        // El mapa sólo vale si el .parcial tiene exactamente su tamaño;
        // si no, se empieza de cero.
        byte[] loaded = (partFile.isFile() && partFile.length() == spec.size)
                ? ResumableDownloader.loadProgress(metaFile, spec, chunkSize, chunkCount)
                : null;
        this.fresh = (loaded == null);
        // One bit per chunk, rounded up: 10 chunks take 2 bytes.
        this.bitmap = fresh ? new byte[(chunkCount + 7) / 8] : loaded;
    }

    private void ensureOpen() throws IOException {
        if (file == null) {
            File parent = partFile.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("no se pudo crear la carpeta");
            }
            file = new java.io.RandomAccessFile(partFile, "rw");
            // Only the first open of a fresh download resets the file; a resumed .parcial keeps
            // its bytes.
            if (fresh) {
                // Truncar y volver a extender deja el archivo entero en ceros.
                file.setLength(0);
                file.setLength(spec.size);
                fresh = false;
            }
        }
    }

    boolean isChunkDone(int chunk) {
        // Chunk n is bit n & 7 of byte n >> 3; chunk 10 is bit 2 of byte 1.
        return (bitmap[chunk >> 3] >> (chunk & 7) & 1) != 0;
    }

    long chunkLength(int chunk) {
        // Only the last chunk is shorter: with size 2500 and chunkSize 1024, chunk 2 is 452 bytes.
        return Math.min(chunkSize, spec.size - (long) chunk * chunkSize);
    }

    long remainingBytes() {
        return spec.size - doneBytes();
    }

    /** Bytes ya en el .parcial. */
    long doneBytes() {
        long done = 0;
        for (int chunk = 0; chunk < chunkCount; chunk++) {
            if (isChunkDone(chunk)) {
                done += chunkLength(chunk);
            }
        }
        return done;
    }

    void writeChunk(int chunk, byte[] buffer, int length) throws IOException {
        ensureOpen();
        file.seek((long) chunk * chunkSize);
        file.write(buffer, 0, length);
        // The bit is set in memory only; the map on disk changes at flush.
        bitmap[chunk >> 3] |= (1 << (chunk & 7));
        dirty = true;
    }

    /** Hace bytes y mapa definitivos (fsync). */
    @SneakyThrows
    void flush() {
        if (!dirty || file == null) return;
        // The data is synced before the map is saved, so the saved map never marks chunks whose
        // bytes may not yet be on disk.
        file.getFD().sync();
        ResumableDownloader.saveProgress(metaFile, spec, chunkSize, bitmap);
        dirty = false;
    }

    @Override
    @SneakyThrows
    public void close() throws IOException {
        // Closing does not save the map; chunks written since the last flush are not recorded.
        if (file != null) {
            file.close();
            file = null;
        }
    }
}
