/*
 * Imports game files from a tar archive chosen through a document provider into the partial
 * downloads the manifest describes. checkSource runs first: it rejects cloud or half-downloaded
 * sources, fingerprints the head, and either reuses the member index saved in importar.json or
 * reads a fresh one. runImport takes that CheckResult and builds an ImportSession that maps each
 * manifest chunk hash to its part and chunk. It then copies chunks from the archive's end towards
 * its start. Between runs, only importar.json carries the cursor, mode, counters and members.
 */
package com.raltetia.shield.lanzador;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.raltetia.shield.lanzador.ManifestVerifier.ManifestFile;

/**
 * Importación de un mundo desde un archivo de un proveedor de documentos.
 *
 * Dos modos:
 *
 * - Modo copiar: nunca se toca el archivo origen.
 *
 * - Modo consumir: se acorta el archivo origen a medida que se toman sus
 *   miembros. Si un acortado falla se sigue copiando.
 *
 * El progreso se guarda en importar.json para poder retomar.
 */
public abstract class FileImporter {
  /** Bytes copiados entre guardado y guardado del progreso. */
  public static volatile long flushBytes = 32L * 1024L * 1024L;

  // Registra en el log con el prefijo de la importación.
  static void logLine(String message) {
    GameDownloader.log("importar: " + message);
  }

  static void logDebug(String message) {
    // Apagado: no registra nada.
  }

  // Nombres de archivos que todavía se están bajando.
  private static final java.util.regex.Pattern PARTIAL_PATTERN =
      java.util.regex.Pattern.compile(".*\\.(crdownload|part|partial|download|tmp|temp)$",
          java.util.regex.Pattern.CASE_INSENSITIVE);

  /** Origen de la importación. */
  public interface ImportSource {
    String uri();
    String displayName();
    boolean isVirtual();
    boolean canWrite();
    String packageName();
    /** Tamaño informado por el proveedor. */
    long declaredSize();
    /** Abre un canal, de escritura si writable. */
    SourceChannel openChannel(boolean writable) throws IOException;
    /** Si el origen es un archivo plano. */
    boolean isFileBacked() throws IOException;
    /** Si el origen se puede leer. */
    boolean canRead() throws IOException;
    void release();
    /** Borra el documento del proveedor. */
    boolean delete();
  }

  /** Borra el documento elegido; false si el proveedor no lo borró. */
  public static boolean deleteSource(ImportSource source) {
    try {
      // Runtime errors from the provider become false, so the caller only sees the boolean.
      return source.delete();
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Adds shrinking and syncing to TarReader.ByteSource's reads; close comes from Closeable.
   */
  public interface SourceChannel extends TarReader.ByteSource, java.io.Closeable {
    /** Acorta el archivo al largo pedido. */
    void truncate(long newLength) throws IOException;
    /** Fuerza a escribir al origen lo acortado. */
    void sync();
  }

  public static boolean isUsable(ImportSource source) {
    try {
      // Any exception from the source counts as not usable.
      return source.isFileBacked() && source.canRead();
    } catch (IOException | RuntimeException e) {
      return false;
    }
  }

  /** Borra el estado guardado de la importación. */
  public static void deleteState(File stateFolder) {
    // File.delete's result is ignored, so a missing file is not an error.
    new File(stateFolder, "importar.json").delete();
  }

  public static final class ImportException extends Exception {
    /** "nube", "incompleto", "no_es_mundo", "no_se_encuentra". */
    public final String code;
    public ImportException(String code, String message) {
      // With a null message, the exception text is just the code.
      super(message == null ? code : code + ": " + message);
      this.code = code;
    }
  }

  public static final class CheckResult {
    public final ImportSource source;
    public final TarReader.TarIndex index;
    public final long sourceLength;
    public final long gameSize;
    public final long version;
    public final boolean shortenOk;
    public final String shortenNote;
    public final boolean resume;
    // Huella de los primeros 2 KB.
    final String hash;
    CheckResult(ImportSource source, TarReader.TarIndex index, long sourceLength,
        long version, boolean shortenOk, String shortenNote, boolean resume, String hash) {
      this.source = source;
      this.index = index;
      this.sourceLength = sourceLength;
      // gameSize is read from the index given here, so it matches whichever index was reused or
      // read.
      this.gameSize = index.gameSize();
      this.version = version;
      this.shortenOk = shortenOk;
      this.shortenNote = shortenNote;
      this.resume = resume;
      this.hash = hash;
    }
  }

  public static final class ImportOutcome {
    public long taken;
    public long missing;
    public long mismatched;
    public long version;
    /** El origen quedó más corto que al empezar. */
    public boolean shortened;
    public boolean shortenFailed;
    /** El origen quedó sin un solo byte. */
    public boolean emptySource;
    public boolean alreadyDone;
  }

  // ---- Sondeo barato ----

  /** Acortar al largo actual no debería cambiarlo. Se mide en el acto. */
  static String probeShrink(ImportSource source) {
    // A provider that refuses writes fails the probe without opening anything.
    if (!source.canWrite()) return "el proveedor no permite escribir";
    try (SourceChannel channel = source.openChannel(true)) {
      long length = channel.length();
      // Truncating to the current length should change nothing. Returns null only if the length
      // stays the same.
      channel.truncate(length);
      if (channel.length() != length) return "el largo cambió al acortar al mismo largo";
      return null;
    } catch (IOException | RuntimeException e) {
      // A failure gives its exception's class name as the reason, and CheckResult.shortenOk is
      // then false.
      return "no se pudo acortar: " + e.getClass().getSimpleName();
    }
  }

  /**
   * Revisa el origen: descarta archivos en la nube o a medio bajar, mide el
   * largo y la huella de los primeros 2 KB, y retoma el índice guardado o lee
   * el índice del origen.
   */
  public static CheckResult checkSource(ImportSource source, File stateFolder)
      throws ImportException {
    ImportState saved = ImportState.load(stateFolder);
    // resume only says the saved state belongs to this URI and is used for the cloud test. Whether
    // the state is reused is decided below from length and fingerprint.
    boolean resume = saved != null && saved.uri.equals(source.uri());
    // A declared size of zero or less counts as cloud. The exception is resuming a finished state,
    // because a consumed source can legitimately report zero.
    boolean cloud =
        source.isVirtual()
            || isCloudProvider(source.packageName())
            || (source.declaredSize() <= 0 && !(resume && saved.finished));
    if (cloud) throw new ImportException("nube", "el archivo no está en el teléfono");
    // A missing display name becomes empty, which the pattern never matches.
    String name = source.displayName() == null ? "" : source.displayName();
    if (PARTIAL_PATTERN.matcher(name).matches()) {
      throw new ImportException("incompleto", "todavía se está bajando");
    }
    try (SourceChannel channel = source.openChannel(false)) {
      long sourceLength = channel.length();
      String hash = digestHead(channel, sourceLength);
      // Se retoma si el largo no pasó del inicial ni quedó antes del cursor
      // (salvo que ya estuviera terminado) y la huella coincide; un origen de
      // menos de 2 KB solo se reconoce si es la misma uri y estaba terminado.
      boolean resumable =
          saved != null
              && sourceLength <= saved.startLength
              && (sourceLength >= saved.cursor || saved.finished)
              && (sourceLength >= 2048
                  ? hash.equals(saved.fingerprint)
                  : saved.uri.equals(source.uri()) && saved.finished);
      // With a saved startLength of 10_000 and cursor 6_000, a source of 8_000 bytes with the same
      // fingerprint resumes. A source of 12_000 bytes, or 5_000 bytes while not finished, reads a
      // fresh index instead. At 2 KB or more, the URI need not match: the same head fingerprint
      // lets a file reopened under another URI resume.
      TarReader.TarIndex index = null;
      long version = -1;
      if (resumable) {
        try {
          // If the saved members do not make a valid index, the source is read again as if nothing
          // was saved.
          index = saved.openIndex();
          version = saved.version;
        } catch (TarReader.TarException ignored) {
          resumable = false; // índice ilegible: se reconstruye.
        }
      }
      if (!resumable) {
        // The declared size is only compared on a fresh read. A resumed consume import will have a
        // shorter source than the provider first reported.
        if (source.declaredSize() > 0 && source.declaredSize() != sourceLength) {
          throw new ImportException("incompleto", "el tamaño no coincide con el del proveedor");
        }
        try {
          // Only the read-only channel is used, so a check never writes to the source.
          index = TarReader.read(channel);
        } catch (TarReader.TarException e) {
          // Every tar error except "incompleto" is reported as "no_es_mundo".
          String code = "incompleto".equals(e.code) ? "incompleto" : "no_es_mundo";
          throw new ImportException(code, e.getMessage());
        }
        // On resume, the version comes from the saved state; only a fresh read asks the archive
        // for it.
        version = TarReader.readVersion(channel, index);
      }
      // The probe runs on every check, so a provider that stopped allowing shrinks switches a
      // resumed import to copy mode.
      String shortenNote = probeShrink(source);
      logLine(
          "revisado: "
              + sourceLength
              + " B, "
              + index.entries.size()
              + " miembros, versión "
              + version
              + ", retomando "
              + resumable
              + ", acortado al mismo largo: "
              + (shortenNote == null ? "el proveedor deja" : shortenNote));
      return new CheckResult(
          source, index, sourceLength, version, shortenNote == null, shortenNote, resumable, hash);
    } catch (IOException e) {
      // Failing to open or read the source becomes "no_se_encuentra" with just the exception's
      // class name.
      throw new ImportException("no_se_encuentra", e.getClass().getSimpleName());
    } catch (SecurityException e) {
      throw new ImportException("no_se_encuentra", "sin permiso");
    }
  }

  /** Resumen del estado guardado; null si no hay estado o no se puede leer. */
  public static ImportSummary loadSummary(File stateFolder) {
    ImportState state = ImportState.load(stateFolder);
    return state == null ? null : new ImportSummary(state);
  }

  /** Datos de importar.json que hacen falta afuera de la importación. */
  public static final class ImportSummary {
    public final String uri;
    public final String name;
    public final boolean consume;
    public final boolean finished;
    public final long cursor;
    public final long startLength;
    public final long taken;
    ImportSummary(ImportState state) {
      uri = state.uri;
      name = state.name;
      consume = state.consumeMode;
      finished = state.finished;
      cursor = state.cursor;
      startLength = state.startLength;
      taken = state.taken;
    }
  }

  static boolean isCloudProvider(String packageName) {
    String pkg = packageName == null ? "" : packageName.toLowerCase(Locale.ROOT);
    // These are substring checks on the lowercased name. A null package name never matches.
    return pkg.startsWith("com.google.android.apps.docs")
        || pkg.contains("drive")
        || pkg.contains("dropbox")
        || pkg.contains("onedrive")
        || pkg.contains("skydrive")
        || pkg.contains("box.android")
        || pkg.contains("mega");
  }

  /** El largo acotado a flushBytes más baseSize si partial, más lo ya escrito. */
  public static long limitedSize(boolean partial, long totalSize, int baseSize, long written) {
    // Example: with partial set, a totalSize of 100_000_000, flushBytes of 33_554_432, a baseSize
    // of 512 and written of 1_000, the result is 33_554_944 + 1_000 = 33_555_944.
    long size = partial ? Math.min(totalSize, flushBytes + baseSize) : totalSize;
    return size + written;
  }

  static String digestHead(TarReader.ByteSource channel, long sourceLength) throws IOException {
    // Huella de los primeros 2 KB, o del archivo entero si es más corto.
    int headLength = (int) Math.min(2048, sourceLength);
    byte[] head = new byte[headLength];
    TarReader.readFully(channel, 0, head, headLength);
    // The result is a hex SHA-256. Shrinking cuts only the tail, so this value stays the same
    // until the source drops below 2 KB.
    MessageDigest headDigest = ResumableDownloader.newSha256();
    headDigest.update(head, 0, headLength);
    return ResumableDownloader.toHex(headDigest.digest());
  }

  // ---- Estado persistido ----

  private static final class ImportState {
    /**
     * Each field maps to one key of importar.json, written by save and read by load, so the two
     * must change together. Empty strings and a version of -1 are the defaults of a fresh state.
     */
    String uri = "";
    String name = "";
    String fingerprint = "";
    boolean consumeMode;
    long startLength;
    long cursor;
    long taken;
    long mismatched;
    long version = -1;
    boolean finished;
    boolean failed;
    /**
     * Holds only game-file members. Per member, only name, header offset and size are stored; load
     * rebuilds the data offset.
     */
    final List<TarReader.TarEntry> members = new ArrayList<>();

    private static void writeJsonString(StringBuilder builder, String value) {
      builder.append('"');
      for (int index = 0; index < value.length(); index++) {
        char character = value.charAt(index);
        if (character == '"' || character == '\\') {
          builder.append('\\').append(character);
        } else if (character < 0x20) {
          builder.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
        } else {
          builder.append(character);
        }
      }
      builder.append('"');
    }

    static ImportState load(File stateFolder) {
      try {
        File stateFile = new File(stateFolder, "importar.json");
        if (!stateFile.isFile()) return null;
        // Lectura acotada a 4 MB.
        Map<String, Object> parsed =
            JsonParser.asObject(
                JsonParser.parse(LauncherState.readFile(stateFile, 4 * 1024 * 1024), 64 * 1024));
        // Only format version 1 is read. Any other version, a missing field or a parse error gives
        // null, which the callers treat as no saved state.
        if (JsonParser.getLong(parsed, "v") != 1) return null;
        ImportState state = new ImportState();
        state.uri = JsonParser.getString(parsed, "uri");
        state.name = JsonParser.getString(parsed, "nombre");
        state.fingerprint = JsonParser.getString(parsed, "huella");
        String mode = JsonParser.getString(parsed, "modo");
        // An unknown mode discards the whole state rather than guessing one.
        if (!mode.equals("consumir") && !mode.equals("copiar")) return null;
        // Any mode other than "consumir" has already been rejected, so false here means copy mode.
        state.consumeMode = mode.equals("consumir");
        state.startLength = JsonParser.getLong(parsed, "largo0");
        state.cursor = JsonParser.getLong(parsed, "cursor");
        state.version = JsonParser.getLong(parsed, "pver");
        state.finished = JsonParser.getLong(parsed, "fin") != 0;
        state.failed = JsonParser.getLong(parsed, "fallo") != 0;
        state.taken = JsonParser.getLong(parsed, "tomados");
        state.mismatched = JsonParser.getLong(parsed, "sinCoincidir");
        // The cursor has to lie within 0..startLength, otherwise the state is dropped.
        if (state.startLength < 0 || state.cursor < 0 || state.cursor > state.startLength) {
          return null;
        }
        for (Object value : JsonParser.getList(parsed, "miembros")) {
          Map<String, Object> entry = JsonParser.asObject(value);
          long headerOffset = JsonParser.getLong(entry, "c");
          state.members.add(
              new TarReader.TarEntry(
                  JsonParser.getString(entry, "r"),
                  headerOffset,
                  headerOffset + 512L, // los datos siguen a la cabecera de 512 bytes
                  JsonParser.getLong(entry, "s")));
        }
        return state;
      } catch (Exception ignored) {
        return null;
      }
    }

    void save(File stateFolder) throws IOException {
      // Builds the whole document by hand in the key layout load reads, and rewrites the full
      // state on every save.
      StringBuilder builder = new StringBuilder(1024);
      builder.append("{\"v\":1,\"uri\":");
      writeJsonString(builder, uri);
      builder.append(",\"nombre\":");
      writeJsonString(builder, name);
      builder.append(",\"modo\":\"").append(consumeMode ? "consumir" : "copiar");
      // The fingerprint is the hex text from digestHead, so it is appended without escaping.
      builder.append("\",\"huella\":\"").append(fingerprint);
      builder.append("\",\"largo0\":").append(startLength);
      builder.append(",\"cursor\":").append(cursor);
      builder.append(",\"pver\":").append(version);
      builder.append(",\"fin\":").append(finished ? 1 : 0);
      builder.append(",\"fallo\":").append(failed ? 1 : 0);
      builder.append(",\"tomados\":").append(taken);
      builder.append(",\"sinCoincidir\":").append(mismatched);
      builder.append(",\"miembros\":[");
      for (int index = 0; index < members.size(); index++) {
        TarReader.TarEntry entry = members.get(index);
        if (index > 0) builder.append(',');
        builder.append("{\"r\":");
        writeJsonString(builder, entry.name);
        builder.append(",\"c\":").append(entry.headerOffset);
        builder.append(",\"s\":").append(entry.size).append('}');
      }
      builder.append("]}");
      LauncherState.writeAtomic(
          new File(stateFolder, "importar.json"), builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    TarReader.TarIndex openIndex() throws TarReader.TarException {
      // The index is rebuilt against startLength, the source's length when the import began, not
      // its current one.
      return TarReader.TarIndex.create(startLength, members);
    }
  }

  // ---- Sesión de copia ----

  private static final class ImportSession {
    // Hash de trozo → (parte, índice del trozo).
    final Map<String, List<int[]>> hashIndex = new HashMap<>();
    final Set<String> names = new HashSet<>();
    final ImportState state;
    final SourceChannel channel;
    final File dir;
    final int chunkSize;
    final PinnedHttpDownloader.CancelSignal cancel;
    final ResumableDownloader.ProgressListener listener;
    final List<PartialDownload> parts;
    long cursor;
    long sourceLength;
    long bytesSinceFlush;
    int shrinkCount;
    long shrinkMillis;

    ImportSession(
        ImportState state,
        SourceChannel channel,
        File dir,
        int chunkSize,
        List<ManifestFile> files,
        File partsFolder,
        PinnedHttpDownloader.CancelSignal cancel,
        ResumableDownloader.ProgressListener listener,
        List<PartialDownload> parts) throws IOException {
      this.state = state;
      this.channel = channel;
      this.dir = dir;
      this.chunkSize = chunkSize;
      this.cancel = cancel;
      this.listener = listener;
      this.parts = parts;
      long doneTotal = 0;
      for (ManifestFile file : files) {
        if (file.size == 0) continue; // vacíos: nada que tomar
        names.add(file.path);
        // Each part is opened from its file under partsFolder. Its doneBytes counts what an
        // earlier download or import already wrote.
        PartialDownload part = new PartialDownload(new File(partsFolder, file.path), file, chunkSize);
        // The index is taken before the add, so it points at this part in parts.
        int index = parts.size();
        parts.add(part);
        for (int chunk = 0; chunk < file.chunkHashes.length; chunk++) {
          List<int[]> slots = hashIndex.get(file.chunkHashes[chunk]);
          if (slots == null) {
            slots = new ArrayList<>();
            hashIndex.put(file.chunkHashes[chunk], slots);
          }
          slots.add(new int[] {index, chunk});
        }
        doneTotal += part.doneBytes();
      }
      // Bytes already done in the parts are reported once, before any copying starts.
      if (listener != null && doneTotal > 0) listener.onProgress(0, doneTotal);
      // The session keeps its own cursor, and only saveProgress copies it back into the state.
      this.cursor = state.cursor;
      // This is the current length, which can be below the saved cursor after a shrink that landed
      // but was never recorded; copy clamps for that.
      this.sourceLength = channel.length();
    }

    /** Acorta el origen hasta el cursor; si falla, se pasa a copiar. */
    void shrink() throws IOException {
      long start = System.nanoTime();
      try {
        channel.truncate(cursor);
        channel.sync();
        // The provider can accept truncate without changing the length, so the length is checked
        // again afterwards.
        if (channel.length() != cursor) throw new IOException("el proveedor no acortó el archivo");
        // Milliseconds from System.nanoTime, summed into shrinkMillis for the final log line.
        long elapsedMs = (System.nanoTime() - start) / 1_000_000;
        shrinkCount++;
        shrinkMillis += elapsedMs;
        // Logging happens for the first shrink and every 32nd one after it.
        if (shrinkCount == 1 || shrinkCount % 32 == 0) {
          logLine("acortado #" + shrinkCount + " a " + cursor + " B en " + elapsedMs
              + " ms (cursor " + cursor + " de " + state.startLength + ")");
        }
        // After a confirmed shrink, the source ends exactly at the cursor.
        sourceLength = cursor;
      } catch (IOException e) {
        logLine("el acortado a " + cursor + " B falló o fue ignorado "
            + "(" + e.getClass().getSimpleName() + "): desde acá se copia");
        // From here on the source is only read. Saving now keeps a resumed run from trying to
        // shrink again.
        state.consumeMode = false;
        state.failed = true;
        state.save(dir);
        try {
          // sourceLength is refreshed so that later checks compare against what the provider
          // actually holds.
          sourceLength = channel.length();
        } catch (IOException ignored) {
        }
      }
    }

    /**
     * Sums the bytes every part still lacks; zero means every manifest file is already complete.
     */
    long pendingBytes() {
      long pending = 0;
      for (PartialDownload part : parts) pending += part.remainingBytes();
      return pending;
    }

    /**
     * Called with periodic true after every flushBytes copied, on pause and at the end. runImport
     * calls it with false after an I/O error, when no shrink is wanted.
     */
    void saveProgress(boolean periodic) throws IOException {
      for (PartialDownload part : parts) part.flush();
      logDebug("estados");
      state.cursor = cursor;
      state.save(dir);
      logDebug("cursor");
      // Order matters here: parts are flushed first, then the cursor is saved, and only then is
      // the source cut. Cutting first would lose bytes if the process stopped before the parts and
      // the state reached storage.
      if (periodic && state.consumeMode && cursor < sourceLength) {
        shrink();
        logDebug("acortado");
      }
    }

    // Barrido de atrás hacia adelante, para poder acortar el origen detrás de
    // lo ya tomado.
    void copy() throws IOException, ResumableDownloader.DownloadPausedException {
      // The source can be shorter than the saved cursor if an earlier shrink landed but was never
      // recorded. Reading always starts from the actual end.
      if (sourceLength < cursor) cursor = sourceLength;
      // A cursor was saved but the source is still longer, so a previous shrink never landed. It
      // is redone before reading.
      if (state.consumeMode && sourceLength > cursor) shrink();
      // A finished import still gets the shrink above, so a consume run that stopped after saving
      // still ends with an empty source.
      if (state.finished) return;
      // A copy is sorted, so state.members keeps the order it was saved in.
      List<TarReader.TarEntry> order = new ArrayList<>(state.members);
      // Visit members from the highest header offset down, so that everything from the cursor to
      // the end has already been taken and can be cut off in consume mode.
      Collections.sort(order, (a, b) -> Long.compare(b.headerOffset, a.headerOffset));
      byte[] buffer = new byte[chunkSize];
      for (TarReader.TarEntry entry : order) {
        // This member starts at or after the cursor, so it was handled in an earlier run or
        // earlier in this one.
        if (entry.headerOffset >= cursor) continue;
        // Members with no part, such as empty files or paths not in the list, are passed over. The
        // cursor still moves down to their header so the shrink can remove them.
        if (!names.contains(entry.gamePath())) {
          cursor = entry.headerOffset;
          continue;
        }
        // Solo se toma lo que queda antes del cursor.
        long limit = Math.min(entry.size, cursor - entry.dataOffset);
        // This is a ceiling division. A limit of 2_048 with a chunkSize of 2_048 gives 1 chunk,
        // and a limit of 5_000 gives 3 chunks.
        long chunks = (limit + chunkSize - 1) / chunkSize;
        // Chunks are walked from the last one down, so the cursor only ever decreases. Example:
        // dataOffset 10_240, size 5_000, chunkSize 2_048, cursor past the member: limit 5_000 and
        // chunks 3. Chunks 2, 1 and 0 move the cursor to 14_336, 12_288 and 10_240, and then to
        // the header at 9_728.
        for (long chunk = chunks - 1; chunk >= 0; chunk--) {
          // Cancellation is checked before each chunk. Progress is saved, with a shrink in consume
          // mode, before the pause is thrown, so the next run continues from this chunk.
          if (cancel != null && cancel.isCancelled()) {
            saveProgress(true);
            throw new ResumableDownloader.DownloadPausedException();
          }
          // Resuming the member above with the cursor at 14_336 gives a limit of 4_096 and 2
          // chunks, so copying picks up at chunk 1.
          long chunkOffset = chunk * chunkSize;
          // The last chunk of a member can be short. With a size of 5_000 and a chunkSize of
          // 2_048, chunk 2 starts at 4_096 and is 904 bytes long.
          int length = (int) Math.min(chunkSize, entry.size - chunkOffset);
          // A chunk that reaches past the limit is either already taken or only partly present,
          // for instance after the cursor was clamped to a shorter source.
          if (chunkOffset + length > limit) continue; // pasa del cursor: no se toma
          if (!TarReader.tryReadFully(channel, entry.dataOffset + chunkOffset, buffer, length)) {
            // El origen quedó más corto de lo esperado: no se mueve el cursor.
            throw new IOException("el archivo se acortó mientras se leía");
          }
          consumeChunk(buffer, length);
          // The cursor moves to the start of the chunk only after its bytes are written. A resume
          // therefore continues with the next lower chunk and never loses a chunk that was already
          // read.
          cursor = entry.dataOffset + chunkOffset;
          bytesSinceFlush += length;
          // With flushBytes at 33_554_432 and full 1_048_576-byte chunks, every 32nd chunk
          // triggers a save.
          if (bytesSinceFlush >= flushBytes) {
            bytesSinceFlush = 0;
            saveProgress(true);
          }
        }
        // Once the member's data is done, the cursor covers its 512-byte header too, so the header
        // can be cut away as well.
        cursor = entry.headerOffset;
      }
      // finished is set before the last save, so a later run returns early from copy once any
      // missing shrink is redone.
      state.finished = true;
      // A cursor of zero with consume mode on makes the final save shrink the source to zero
      // bytes.
      cursor = 0;
      saveProgress(true);
    }

    // Un trozo del origen: se escribe en cada parte a la que le falte un trozo
    // con el mismo hash y largo; si no hay ninguno, cuenta como sin coincidir.
    void consumeChunk(byte[] chunk, int length) throws IOException {
      // Hex SHA-256 of the bytes, looked up in hashIndex, so it has to take the same form as the
      // manifest's chunk hashes.
      MessageDigest digest = ResumableDownloader.newSha256();
      digest.update(chunk, 0, length);
      String hash = ResumableDownloader.toHex(digest.digest());
      List<int[]> slots = hashIndex.get(hash);
      if (slots == null) {
        // A chunk that no part wants is counted and dropped; in consume mode its bytes are still
        // cut from the source along with the rest.
        state.mismatched++;
        return;
      }
      for (int[] slot : slots) {
        PartialDownload part = parts.get(slot[0]);
        // A slot is filled only if it is still missing and has the same length. taken grows once
        // for each slot written, so it can exceed the bytes read.
        if (part.isChunkDone(slot[1])) continue;
        if (part.chunkLength(slot[1]) != length) continue;
        part.writeChunk(slot[1], chunk, length);
        state.taken += length;
        // Progress is reported for each slot written, in step with taken.
        if (listener != null) listener.onProgress(0, length);
      }
    }
  }

  // ---- Corrida ----

  /**
   * Corre una importación: toma los miembros del origen para las partes y
   * guarda el progreso en el estado.
   */
  public static ImportOutcome runImport(
      CheckResult check,
      List<ManifestFile> files,
      int chunkSize,
      File partsFolder,
      File stateFolder,
      boolean wantConsume,
      PinnedHttpDownloader.CancelSignal cancel,
      ResumableDownloader.ProgressListener listener)
      throws IOException, ResumableDownloader.DownloadPausedException {
    ImportSource source = check.source;
    long started = System.nanoTime();

    // Si la revisión reconoció el estado guardado, se retoma; si no, se
    // empieza de cero.
    ImportState state = check.resume ? ImportState.load(stateFolder) : null;
    boolean fresh = (state == null);
    if (fresh) {
      state = new ImportState();
      state.uri = source.uri();
      state.name = source.displayName() == null ? "" : source.displayName();
      state.fingerprint = check.hash;
      // A fresh state starts with the cursor at the end of the source, meaning nothing has been
      // taken yet.
      state.cursor = check.sourceLength;
      state.startLength = check.sourceLength;
      state.version = check.version;
      // Consume mode is used only if it was requested and the same-length shrink probe passed.
      state.consumeMode = wantConsume && check.shortenOk;
      for (TarReader.TarEntry entry : check.index.entries) {
        // Only game-file members are stored. Any other member is never read.
        if (entry.isGameFile()) state.members.add(entry);
      }
    } else if (state.consumeMode && !check.shortenOk) {
      // El proveedor ya no deja acortar: se sigue copiando.
      state.consumeMode = false;
      // failed records that consume mode was dropped and ends up in ImportOutcome.shortenFailed.
      state.failed = true;
    }
    SourceChannel channel = null;
    List<PartialDownload> parts = new ArrayList<>();
    try {
        // Consume mode needs a writable channel. If that open fails, the run drops to copy mode
        // and the read-only open below is used.
        if (state.consumeMode) {
          try {
            channel = source.openChannel(true);
          } catch (IOException | RuntimeException ignored) {
            state.consumeMode = false;
            state.failed = true;
          }
        }
        if (channel == null) channel = source.openChannel(false);
        // parts is created outside the session, so the finally block can close every part already
        // opened, even if the constructor or copy throws.
        ImportSession session =
            new ImportSession(state, channel, stateFolder, chunkSize, files, partsFolder, cancel, listener, parts);
        // When a fresh import has nothing pending, it returns without writing any state and
        // without touching the source.
        if (fresh && session.pendingBytes() == 0) {
          ImportOutcome doneOutcome = new ImportOutcome();
          doneOutcome.alreadyDone = true;
          doneOutcome.version = state.version;
          // Nothing is read or cut here; only the source's current length is reported.
          doneOutcome.emptySource = (channel.length() == 0);
          return doneOutcome;
        }
        // The state is saved before the first chunk, so an interruption during the copy can be
        // resumed.
        if (fresh) state.save(stateFolder);
        try {
          session.copy();
        } catch (ResumableDownloader.DownloadPausedException e) {
          // A pause passes through unchanged, because copy already saved progress before throwing
          // it.
          throw e;
        } catch (IOException e) {
          try {
            // On an I/O error the progress is saved without shrinking, since the source may be
            // unreliable at that point.
            session.saveProgress(false);
          } catch (IOException ignored) {
          }
          throw e;
        }
        ImportOutcome outcome = new ImportOutcome();
        outcome.taken = state.taken;
        outcome.mismatched = state.mismatched;
        outcome.version = state.version;
        outcome.shortenFailed = state.failed;
        // missing sums what each part still lacks after the run, so it is zero only when every
        // file was completed.
        for (PartialDownload part : parts) outcome.missing += part.remainingBytes();
        long finalLength = channel.length();
        // Acortado si el origen quedó por debajo del largo inicial.
        outcome.shortened = finalLength < state.startLength;
        outcome.emptySource = (finalLength == 0);
        logLine(
            "terminó en "
                + (System.nanoTime() - started) / 1_000_000
                + " ms: tomados "
                + outcome.taken
                + " B, faltan "
                + outcome.missing
                + " B, sin coincidir "
                + outcome.mismatched
                + ", acortado "
                + outcome.shortened
                + " ("
                + session.shrinkCount
                + " veces, "
                + session.shrinkMillis
                + " ms en total), falló el acortado "
                + outcome.shortenFailed);
        return outcome;
    } finally {
      // Parts are closed even when copy throws. Errors from close are dropped so the original
      // exception stays the one thrown.
      for (PartialDownload part : parts) {
        try {
          part.close();
        } catch (IOException ignored) {
        }
      }
      // El canal se cierra siempre.
      if (channel != null) {
        try {
          channel.close();
        } catch (IOException ignored) {
        }
      }
    }
  }
}
