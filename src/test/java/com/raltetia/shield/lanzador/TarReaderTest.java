package com.raltetia.shield.lanzador;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class TarReaderTest {
  static final byte[] END = new byte[512];
  static final byte[] GAME = member("L2Android/juego/a.pak", new byte[3]);

  static TarReader.ByteSource source(byte[] tar) {
    return new TarReader.ByteSource() {
      public long length() { return tar.length; }
      public int readAt(long pos, byte[] buf, int off, int max) {
        int n = (int) Math.min(max, tar.length - pos);
        System.arraycopy(tar, (int) pos, buf, off, n);
        return n;
      }
    };
  }

  static void put(byte[] h, int at, String text) { System.arraycopy(text.getBytes(), 0, h, at, text.length()); }

  /** Checksum as six octal digits, NUL, space; the signed sum counts bytes over 0x7F as negative. */
  static byte[] sum(byte[] h, boolean signed) {
    put(h, 148, "        ");
    long total = 0;
    for (byte b : h) total += signed ? b : b & 0xFF;
    put(h, 148, String.format("%06o\0 ", total));
    return h;
  }

  /** A ustar header; paths over 100 characters are split into prefix and name. */
  static byte[] header(String path, int size, char type) {
    byte[] h = new byte[512];
    int cut = path.length() > 100 ? path.lastIndexOf('/') : -1;
    put(h, 0, path.substring(cut + 1));
    if (cut >= 0) put(h, 345, path.substring(0, cut));
    put(h, 124, String.format("%011o\0", size));
    h[156] = (byte) type;
    put(h, 257, "ustar\u000000");
    return sum(h, false);
  }

  static byte[] member(String path, byte[] data) {
    return tar(header(path, data.length, '0'), data, new byte[(512 - data.length % 512) % 512]);
  }

  static byte[] tar(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] p : parts) out.writeBytes(p);
    return out.toByteArray();
  }

  static String code(byte[]... parts) throws Exception {
    try {
      TarReader.read(source(tar(parts)));
      return "ok";
    } catch (TarReader.TarException e) { return e.code; }
  }

  @Test
  public void readsRegularMembersJoiningPrefixAndName() throws Exception {
    String longPath = "L2Android/juego/" + "d".repeat(90) + "/" + "f".repeat(90);
    byte[] tar = tar(member("L2Android/paquete.json", "{\"ver\":7}".getBytes()), member(longPath, new byte[1000]),
        header("L2Android/meta/lista.txt", 0, '\0'), END, END);
    TarReader.TarIndex index = TarReader.read(source(tar));
    TarReader.TarEntry game = index.find(longPath.substring(10));
    assertEquals("1024 1536 1000", game.headerOffset + " " + game.dataOffset + " " + game.size);
    assertEquals(2560, index.find("meta/lista.txt").headerOffset);
    assertEquals(7, TarReader.readVersion(source(tar), index));
  }

  @Test
  public void onlyUstarWithUnsignedOrSignedChecksum() throws Exception {
    byte[] h = header("L2Android/juego/a", 0, '0');
    h[265] = (byte) 0xE9; // in uname, which is not read
    assertEquals("ok", code(sum(h, true), END));
    assertEquals("ok", code(sum(h, false), END));
    h[266] = 1;
    assertEquals("formato", code(h, END));
    put(h, 257, "ustar  \0");
    assertEquals("formato", code(sum(h, false), END));
    h = header("L2Android/juego/a", 0, '0');
    h[124] = (byte) 0x80;
    assertEquals("formato", code(sum(h, false), END));
  }

  @Test
  public void onlyRegularFilesAreAccepted() throws Exception {
    for (char type : "5217xgL".toCharArray()) {
      assertEquals("" + type, "tipo", code(GAME, header("L2Android/juego/b", 0, type), END));
    }
    byte[] link = header("L2Android/juego/b", 0, '0');
    put(link, 157, "target");
    assertEquals("formato", code(GAME, sum(link, false), END));
  }

  @Test
  public void memberPathsFollowTheContract() throws Exception {
    byte[] one = new byte[1];
    assertEquals("ok", code(member("L2Android/meta/manifiesto.jws", one), member("L2Android/meta/indice.json", one),
        GAME, END));
    for (String bad : new String[] {"juego/a", "L2Android/otro.txt", "L2Android/juego/"}) {
      assertEquals(bad, "ruta", code(GAME, header(bad, 0, '0'), END));
    }
    assertEquals("duplicado", code(GAME, GAME, END));
    byte[] viaPrefix = header("a.pak", 0, '0');
    put(viaPrefix, 345, "L2Android/juego");
    assertEquals("duplicado", code(GAME, sum(viaPrefix, false), END));
    assertEquals("vacio", code(member("L2Android/paquete.json", one), END));
  }

  @Test
  public void endBlockTruncationAndPadding() throws Exception {
    assertEquals("formato", code(new byte[1023]));
    assertEquals("incompleto", code(GAME, member("L2Android/juego/b", new byte[1])));
    assertEquals("incompleto", code(GAME, header("L2Android/juego/b", 513, '0'), END));
    assertEquals("ok", code(GAME, END, new byte[1 << 20]));
    assertEquals("formato", code(GAME, END, new byte[(1 << 20) + 1]));
    byte[] junk = tar(END, END);
    junk[1023] = 1;
    assertEquals("formato", code(GAME, junk));
  }

  @Test
  public void versionIsMinusOneUnlessReadable() throws Exception {
    for (String json : new String[] {"{\"ver\":-2}", "{\"ver\":\"7\"}", "{\"ver\":7" + " ".repeat(4096) + "}", null}) {
      byte[] tar = json == null ? tar(GAME, END) : tar(member("L2Android/paquete.json", json.getBytes()), GAME, END);
      assertEquals(json, -1, TarReader.readVersion(source(tar), TarReader.read(source(tar))));
    }
  }
}
