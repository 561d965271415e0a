/*
 * Saves the world download's progress to mundo.txt as one line of status, done bytes, total bytes
 * and ETA minutes, and reads it back. DownloadTracker keeps live counters under its monitor, works
 * out speed from a sliding window of byte samples, and runs a daemon thread that writes a snapshot
 * every two seconds. Callers start it once, feed it progress, status, minimum and ready updates,
 * then call finish and stop. After stop, saveState writes nothing more.
 */
package com.raltetia.shield.lanzador;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.List;
import java.util.regex.Pattern;

/** Estado y progreso de la descarga del mundo, guardado en mundo.txt. */
public abstract class WorldFileStore {
  /**
   * The status is one of three words, followed by two non-negative counts of up to 16 digits with
   * no leading zeros and an ETA of -1 or up to 10 digits; the whole text must match, so a trailing
   * newline fails.
   */
  private static final Pattern STATUS_PATTERN = Pattern.compile(
      "^(bajando|esperando_archivo|listo) (0|[1-9][0-9]{0,15}) (0|[1-9][0-9]{0,15}) (-1|0|[1-9][0-9]{0,9})$");

  /**
   * Only the first four fields are serialized; parseProgress returns ready false, speed 0 and an
   * empty message.
   */
  public static final class ProgressSnapshot {
    public final String status;
    public final long doneBytes;
    public final long totalBytes;
    public final long etaMinutes;
    public final boolean ready;
    public final double speed;
    public final String message;

    public ProgressSnapshot(String status, long doneBytes, long totalBytes, long etaMinutes,
        boolean ready, double speed) {
      this(status, doneBytes, totalBytes, etaMinutes, ready, speed, "");
    }

    public ProgressSnapshot(String status, long doneBytes, long totalBytes, long etaMinutes,
        boolean ready, double speed, String message) {
      this.status = status;
      this.doneBytes = doneBytes;
      this.totalBytes = totalBytes;
      this.etaMinutes = etaMinutes;
      this.ready = ready;
      this.speed = speed;
      this.message = message == null ? "" : message;
    }
  }

  public static boolean matchesPrefix(String path, List<String> prefixes) {
    if (path == null || prefixes == null || prefixes.isEmpty()) return false;
    // Only the name after the last '/' is compared. A prefix matches when the name equals it or
    // the next character is not an ASCII letter or digit, so prefix "map" matches "map.pak" and
    // "map_1" but not "map2.pak" or "maps".
    String file = path.substring(path.lastIndexOf('/') + 1);
    for (String prefix : prefixes) {
      if (!file.startsWith(prefix)) continue;
      if (file.length() == prefix.length()) return true;
      char next = file.charAt(prefix.length());
      if (!((next >= '0' && next <= '9') || (next >= 'A' && next <= 'Z')
          || (next >= 'a' && next <= 'z')))
        return true;
    }
    return false;
  }

  public static void write(File dir, ProgressSnapshot snapshot) throws IOException {
    if (!dir.isDirectory() && !dir.mkdirs())
      throw new IOException("no se pudo crear la carpeta del lanzador");
    // The text goes to a temporary file first, and mundo.txt is only passed to moveReplace after
    // that file is fully written and closed.
    File tmp = new File(dir, "mundo.txt.tmp");
    try (FileOutputStream out = new FileOutputStream(tmp)) {
      out.write(serialize(snapshot).getBytes(StandardCharsets.UTF_8));
    }
    LauncherState.moveReplace(tmp, new File(dir, "mundo.txt"));
  }

  public static ProgressSnapshot read(File dir) {
    try {
      File file = new File(dir, "mundo.txt");
      // A serialized line is at most 62 characters, so 256 bytes leaves room and larger files are
      // refused before reading.
      if (!file.isFile() || file.length() > 256) return null;
      return parseProgress(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    } catch (IOException | RuntimeException ignored) {
    }
    return null;
  }

  public static String serialize(ProgressSnapshot snapshot) {
    return snapshot.status + " " + snapshot.doneBytes + " " + snapshot.totalBytes + " "
        + snapshot.etaMinutes;
  }

  public static ProgressSnapshot parseProgress(String text) {
    if (text == null || !STATUS_PATTERN.matcher(text).matches()) return null;
    // The regex already guarantees four space-separated parts that fit in a long.
    String[] parts = text.split(" ");
    return new ProgressSnapshot(parts[0], Long.parseLong(parts[1]), Long.parseLong(parts[2]),
        Long.parseLong(parts[3]), false, 0d);
  }

  public static long sumMatchingBytes(ManifestVerifier.Manifest manifest, List<String> prefixes) {
    long total = 0;
    // A null file list gives 0.
    if (manifest.files != null)
      for (ManifestVerifier.ManifestFile file : manifest.files)
        if (matchesPrefix(file.path, prefixes)) total += file.size;
    return total;
  }

  public static final class DownloadTracker {
    /** Ventana de muestras usada para calcular la velocidad. */
    private static final long MAX_SPEED_WINDOW_MILLIS = 30_000L;

    private final File dir;
    private final long totalBytes;
    private long doneBytes;
    /**
     * Counts only positive deltaBytes, not verified bytes, so verification does not inflate the
     * speed.
     */
    private long downloadedBytes;
    private String status = "bajando";
    private String message = "";
    /**
     * Floor for the shown progress; it only rises and is capped at totalBytes.
     */
    private long minimumBytes;
    private boolean ready;
    private boolean stopped;
    /**
     * Each sample is {monotonic millis, downloadedBytes}; the constructor adds a zero sample so
     * the first speed has a base.
     */
    private final ArrayDeque<long[]> samples = new ArrayDeque<>();
    /**
     * Guards stopped and serializes file writes, while this guards the counters; lock is always
     * taken before this, and nothing takes lock while holding this.
     */
    private final Object lock = new Object();
    private Thread thread;

    public DownloadTracker(File dir, long totalBytes, long initialBytes) {
      this.dir = dir;
      this.totalBytes = totalBytes;
      // Initial bytes are clamped to the range from 0 to totalBytes.
      this.doneBytes = Math.max(0L, Math.min(totalBytes, initialBytes));
      this.samples.addLast(new long[] {nowMillis(), 0L});
    }

    public void start() {
      synchronized (this) {
        // A second call does nothing; the first writes a snapshot right away, before the thread's
        // first two-second sleep.
        if (thread != null) return;
        thread = new Thread(this::pollLoop, "WinterMundoAvance");
        thread.setDaemon(true);
      }
      saveState();
      thread.start();
    }

    private void pollLoop() {
      while (true) {
        try {
          // The interrupt sent by stop ends the loop here, and stopped is checked after each
          // sleep.
          Thread.sleep(2_000L);
        } catch (InterruptedException ignored) {
          return;
        }
        synchronized (lock) {
          if (stopped) return;
        }
        saveState();
      }
    }

    private void saveState() {
      synchronized (lock) {
        if (stopped) return;
        try {
          WorldFileStore.write(dir, snapshot());
        } catch (IOException ignored) {
        }
      }
    }

    private static long nowMillis() {
      // nanoTime is monotonic, so wall-clock changes do not skew the speed.
      return System.nanoTime() / 1_000_000L;
    }

    private void trimSamples(long now) {
      // At least two samples are always kept, and older ones drop once they are more than 30
      // seconds behind now.
      while (samples.size() > 2 && now - samples.peekFirst()[0] > MAX_SPEED_WINDOW_MILLIS)
        samples.removeFirst();
    }

    private double currentSpeed() {
      long now = nowMillis();
      trimSamples(now);
      // Speed is 0 with fewer than two samples or when the newest is over 30 seconds old.
      // Otherwise it is measured from the oldest kept sample: 0 bytes at t=0 and 5,000,000 bytes
      // at t=10000 give 500,000 bytes per second.
      if (samples.size() < 2 || now - samples.peekLast()[0] > MAX_SPEED_WINDOW_MILLIS) return 0d;
      long[] sample = samples.peekFirst();
      long elapsed = now - sample[0];
      if (elapsed < 1_000L) return 0d;
      double speed = (downloadedBytes - sample[1]) * 1000.0 / elapsed;
      return speed > 0d ? speed : 0d;
    }

    public synchronized ProgressSnapshot snapshot() {
      double speed = currentSpeed();
      long visible = Math.max(doneBytes, minimumBytes);
      long remaining = totalBytes - visible;
      // ETA is 0 when done or nothing remains, and -1 while waiting for a file or with no speed.
      // Otherwise it is minutes rounded up, at least 1: 90,000,000 bytes left at 500,000 bytes per
      // second is 180 seconds, or 3 minutes.
      long eta = "listo".equals(status) || remaining <= 0 ? 0L
          : "esperando_archivo".equals(status) || speed <= 0d ? -1L
          : Math.max(1L, (long) Math.ceil((remaining / speed) / 60d));
      return new ProgressSnapshot(status, visible, totalBytes, eta, ready, speed, message);
    }

    public synchronized void setMinimum(long bytes) {
      minimumBytes = Math.max(minimumBytes, Math.min(totalBytes, bytes));
    }

    public synchronized void addProgress(long deltaBytes, long verifiedBytes) {
      // Both kinds of bytes advance the count, capped at the total; only fetched bytes add a speed
      // sample.
      doneBytes = Math.min(totalBytes, doneBytes + deltaBytes + verifiedBytes);
      if (deltaBytes <= 0) return;
      downloadedBytes += deltaBytes;
      long now = nowMillis();
      samples.addLast(new long[] {now, downloadedBytes});
      trimSamples(now);
    }

    public synchronized void setStatus(String status) {
      this.status = status;
    }

    public synchronized void setMessage(String message) {
      this.message = message == null ? "" : message;
    }

    public synchronized void setReady(boolean ready) {
      this.ready = ready;
    }

    public void finish() {
      synchronized (this) {
        status = "listo";
        // Forcing done to the total makes the snapshot show completion with ETA 0.
        doneBytes = totalBytes;
      }
      saveState();
    }

    public void stop() {
      synchronized (lock) {
        if (stopped) return;
        // Tries up to five writes 40 ms apart and then sets stopped even if all fail, so nothing
        // writes again; the interrupt wakes the poll thread from its sleep.
        for (int i = 0; i < 5; i++) {
          try {
            WorldFileStore.write(dir, snapshot());
            break;
          } catch (IOException ignored) {
            try {
              Thread.sleep(40);
            } catch (InterruptedException interrupted) {
              break;
            }
          }
        }
        stopped = true;
      }
      Thread current;
      synchronized (this) {
        current = thread;
      }
      if (current != null) current.interrupt();
    }
  }
}
