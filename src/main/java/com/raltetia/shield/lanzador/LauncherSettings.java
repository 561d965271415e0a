/*
 * Keeps small launcher settings as separate text files in one folder: a chosen URI, a mode that
 * may only be "servidores" or "drive", and a three-line delete request. Writers check or flatten
 * their input before writing through writeText. Readers go through readText and return null when
 * the file is missing, over 4096 bytes, unreadable or malformed, so callers can treat null as not
 * set.
 */
package com.raltetia.shield.lanzador;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public abstract class LauncherSettings {

  public static String readChosenUri(File dir) {
    String text = readText(new File(dir, "archivo_elegido.txt"));
    if (text == null) return null;
    String uri = text.trim();
    // Trimming removes outer line breaks, so a newline still present sits inside the text, and the
    // whole file is rejected rather than cut to its first line.
    return uri.isEmpty() || uri.indexOf('\n') >= 0 ? null : uri;
  }

  public static void writeChosenUri(File dir, String uri) throws IOException {
    // Rejecting CR and LF keeps the stored value on one line so readChosenUri accepts it back; " x
    // " is stored as "x".
    if (uri == null || uri.trim().isEmpty() || uri.indexOf('\n') >= 0 || uri.indexOf('\r') >= 0)
      throw new IllegalArgumentException("uri");
    writeText(dir, "archivo_elegido.txt", uri.trim());
  }

  public static void writeMode(File dir, String mode) throws IOException {
    if (!"servidores".equals(mode) && !"drive".equals(mode))
      throw new IllegalArgumentException("modo");
    writeText(dir, "modo.txt", mode);
  }

  public static String readMode(File dir) {
    String text = readText(new File(dir, "modo.txt"));
    if (text == null) return null;
    String mode = text.trim();
    // The match is case-sensitive, so "Drive" or any other text reads as null.
    return "servidores".equals(mode) || "drive".equals(mode) ? mode : null;
  }

  public static void writeDeleteRequest(File dir, String id, String label, long storedBytes)
      throws IOException {
    // The label is flattened so it fills only the second line; a null label becomes an empty
    // second line.
    String flatLabel = label == null ? "" : label.replace('\n', ' ').replace('\r', ' ');
    writeText(dir, "borrar_archivo.txt", id + "\n" + flatLabel + "\n" + storedBytes);
  }

  public static String[] readDeleteRequest(File dir) {
    String text = readText(new File(dir, "borrar_archivo.txt"));
    if (text == null) return null;
    // Limit -1 keeps trailing empty strings, so "abc\n\n12" gives three parts with an empty label;
    // lines after the third are ignored.
    String[] lines = text.split("\n", -1);
    if (lines.length < 3 || lines[0].trim().isEmpty()) return null;
    try {
      // Parsing only validates the count; it is returned as text, so callers parse it again.
      Long.parseLong(lines[2].trim());
    } catch (NumberFormatException ignored) {
      return null;
    }
    return new String[] {lines[0].trim(), lines[1].trim(), lines[2].trim()};
  }

  public static void clearDeleteRequest(File dir) {
    // The delete result is ignored, so clearing a missing file is not an error.
    new File(dir, "borrar_archivo.txt").delete();
  }

  public static void clearChosenUri(File dir) {
    new File(dir, "archivo_elegido.txt").delete();
  }

  private static void writeText(File dir, String name, String text) throws IOException {
    // The folder is created on first write.
    if (!dir.isDirectory() && !dir.mkdirs())
      throw new IOException("no se pudo crear la carpeta del lanzador");
    LauncherState.writeAtomic(new File(dir, name), text.getBytes(StandardCharsets.UTF_8));
  }

  private static String readText(File file) {
    try {
      // The size cap is checked before reading, and any I/O or runtime failure becomes null.
      if (file.isFile() && file.length() <= 4096)
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (IOException | RuntimeException ignored) {
    }
    return null;
  }
}
