/*
 * Plain JUnit tests in a temporary folder for the launcher's on-disk state formats: the encoded
 * screen state, the world progress line and its tracker, the single-value files for chosen URI,
 * mode, screen angle and delete request, and the version floor read from tokens in the game's
 * state file. Writers refuse bad input with IllegalArgumentException. Readers are fed broken or
 * oversized text and must answer with null, -1 or 0, so only text written exactly as the writers
 * produce it is accepted.
 */
package com.raltetia.shield.lanzador;

import static com.raltetia.shield.lanzador.LauncherSettings.*;
import static com.raltetia.shield.lanzador.ShieldStateVersion.*;
import static com.raltetia.shield.lanzador.UiStateFile.*;
import static com.raltetia.shield.lanzador.WorldFileStore.*;
import static org.junit.Assert.*;

import com.raltetia.shield.lanzador.GameDownloader.*;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** UiStateFile, WorldFileStore, LauncherSettings and ShieldStateVersion. */
public class StateFilesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes the text below the temporary root and creates parent folders first. The inputs here are
   * ASCII, so the default charset does not matter.
   */
  void file(String path, String text) throws Exception {
    File f = new File(tmp.getRoot(), path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes());
  }

  static ProgressEvent event(String message, File apk, ProgressSnapshot detail) {
    // A DESCARGANDO event with fixed numbers; detail is assigned straight to the field afterwards.
    ProgressEvent e = new ProgressEvent(DownloadState.DESCARGANDO, message, 5, 10, 1.5, 3, apk, 7, true, 9);
    e.detail = detail;
    return e;
  }

  static UiSnapshot ui(String text) { return decode(text.getBytes()); }

  @Test
  public void uiStateRoundTripsEscapingPercentLfCr() {
    // The message mixes %, LF, CR and =. Encoding escapes % as %25, LF as %0A and CR as %0D, and
    // leaves = alone, as the checked line shows.
    ProgressEvent in = event("50%0A\nnext\r=x", new File("/d/a%b\n.apk"),
      new ProgressSnapshot("esperando_archivo", 1, 2, -1, true, 4.5, "n%\r"));
    byte[] bytes = encode(in, 42);
    assertTrue(new String(bytes).contains("\ntexto=50%250A%0Anext%0D=x\n"));
    UiSnapshot out = decode(bytes);
    assertEquals(42, out.time);
    assertEquals(in.message, out.state.message);
    // Encoding the decoded state again gives the same bytes, so no field is lost in the round
    // trip.
    assertArrayEquals(bytes, encode(out.state, 42));
    // A null message, null apk and detail, and NaN speed come back as an empty message, nulls and
    // a speed of 0.0.
    ProgressEvent plain = decode(encode(new ProgressEvent(
      DownloadState.LISTO, null, 0, 0, Double.NaN, 0, null, 0), 1)).state;
    assertEquals("||null|null|0.0", "|" + plain.message + "|" + plain.apkFile + "|" + plain.detail + "|" + plain.speed);
  }

  @Test
  public void uiStateDecodingIsStrict() {
    String ok = new String(encode(event("m", null, new ProgressSnapshot("bajando", 1, 2, 3, false, 0)), 1));
    // Only the first = splits the key from the value, so an = inside the message survives.
    assertEquals("a=b", ui(ok.replace("texto=m", "texto=a=b")).state.message);
    for (String status : new String[] {"esperando_archivo", "listo"}) {
      assertNotNull(ui(ok.replace("=bajando", "=" + status)));
    }
    // Each pair breaks one thing: the header version, a missing or non-numeric count, an unknown
    // state or status, a missing field, a line without =, or an empty key. Every one must decode
    // to null.
    String[][] breaks = {{"ws-ui 1", "ws-ui 2"}, {"hechos=5\n", ""}, {"hechos=5", "hechos=x"},
      {"DESCARGANDO", "BAJANDO"}, {"m.estado=bajando", "m.estado=parado"}, {"m.vel=0.0\n", ""},
      {"t=1\n", "t=1\nx\n"}, {"t=1\n", "t=1\n=x\n"}};
    for (String[] b : breaks) assertNull(b[1], ui(ok.replace(b[0], b[1])));
    // An appended line longer than 16,384 characters also makes the decode fail.
    assertNull(ui(ok + "x=" + "y".repeat(16384)));
  }

  @Test
  public void screenIsReadOnlyWhenFlagged() throws Exception {
    // pantalla.txt holds an angle and a flag, and the angle is returned only when the flag is 1,
    // with whitespace around allowed. "90 1" plus 28 spaces is 32 characters and passes; one more
    // space gives -1.
    String[][] cases = {{" 270 1\n", "270"}, {"90 0", "-1"}, {"90 1 1", "-1"},
      {"90 1" + " ".repeat(28), "90"}, {"90 1" + " ".repeat(29), "-1"}};
    for (String[] c : cases) {
      file("pantalla.txt", c[0]);
      assertEquals(c[0], Integer.parseInt(c[1]), readScreen(tmp.getRoot()));
    }
  }

  @Test
  public void worldPrefixMatchesTheFileNameUpToANonAlphanumeric() {
    List<String> p = List.of("x", "mundo");
    // A match needs the file name to start with a prefix followed by its end or a non-alphanumeric
    // character. Case matters, and only the file name counts, so a folder named mundo does not
    // match.
    for (String yes : new String[] {"a/mundo.pak", "mundo", "a/mundo-2.pak"}) assertTrue(matchesPrefix(yes, p));
    for (String no : new String[] {null, "a/mundo2.pak", "a/mundoA.pak", "a/Mundo.pak", "mundo/b.pak"}) {
      assertFalse(no, matchesPrefix(no, p));
    }
  }

  @Test
  public void worldProgressLineIsStrictAndRoundTrips() {
    // Only the status and the three numbers survive the line; ready, speed and message come back
    // as false, 0.0 and empty.
    ProgressSnapshot s = parseProgress(serialize(new ProgressSnapshot("bajando", 512, 2048, 3, true, 9, "m")));
    assertEquals("bajando 512 2048 3 false 0.0 ", s.status + " " + s.doneBytes + " " + s.totalBytes + " "
      + s.etaMinutes + " " + s.ready + " " + s.speed + " " + s.message);
    // Up to 16 digits for bytes and 10 for the ETA pass; 17 and 11 fail, as do leading zeros, an
    // ETA below -1 and an unknown status.
    assertNotNull(parseProgress("esperando_archivo 0 " + "9".repeat(16) + " " + "9".repeat(10)));
    for (String bad : new String[] {null, "bajando 01 2 3", "bajando 1 2 -2", "otro 1 2 3",
        "bajando 1 " + "9".repeat(17) + " 3", "listo 1 2 " + "9".repeat(11)}) {
      assertNull(bad, parseProgress(bad));
    }
  }

  @Test
  public void trackerClampsBytesAndDerivesEta() throws Exception {
    File dir = tmp.getRoot();
    DownloadTracker t = new DownloadTracker(dir, 1000, -5);
    // A total of 1000 with a negative start gives 0 bytes done and an ETA of -1.
    assertEquals("0 -1", t.snapshot().doneBytes + " " + t.snapshot().etaMinutes);
    // setMinimum only raises the floor, so 300 then 200 leaves 300. Adding 100 still shows 300
    // because the floor wins, and adding 250 more makes 350.
    t.setMinimum(300);
    t.setMinimum(200);
    t.addProgress(0, 100);
    assertEquals(300, t.snapshot().doneBytes);
    t.addProgress(0, 250);
    assertEquals(350, t.snapshot().doneBytes);
    // A minimum above the total is clamped to 1000, and with everything done the ETA is 0.
    t.setMinimum(5000);
    assertEquals("1000 0", t.snapshot().doneBytes + " " + t.snapshot().etaMinutes);
    t = new DownloadTracker(dir, 1000, 0);
    t.addProgress(5000, 0);
    assertEquals(1000, t.snapshot().doneBytes);

    // With a huge total, 1,000,000 bytes are downloaded and 5,000,000 verified. After about a
    // second the speed counts only the first figure, and the ETA is the ceiling of (total minus
    // 6,000,000) divided by the speed, in minutes.
    long total = 1_000_000_000_000L;
    t = new DownloadTracker(dir, total, 0);
    t.addProgress(1_000_000, 5_000_000);
    Thread.sleep(1100);
    ProgressSnapshot s = t.snapshot();
    assertTrue("verified bytes add no speed: " + s.speed, s.speed > 0 && s.speed <= 1_000_000);
    assertEquals((long) Math.ceil((total - 6_000_000) / s.speed / 60), s.etaMinutes);
    // A waiting status forces the ETA to -1, and listo forces it to 0.
    t.setStatus("esperando_archivo");
    assertEquals(-1, t.snapshot().etaMinutes);
    t.setStatus("listo");
    assertEquals(0, t.snapshot().etaMinutes);
  }

  @Test
  public void chosenUriAndModeAreSingleTrimmedValues() throws Exception {
    File dir = tmp.getRoot();
    // The value is trimmed and inner spaces are kept. Writing refuses null, blank or line breaks;
    // reading gives null for a stored line break or more than 4096 characters.
    writeChosenUri(dir, "  content://a b  ");
    assertEquals("content://a b", readChosenUri(dir));
    for (String bad : new String[] {null, " ", "a\nb", "a\rb"}) {
      assertThrows(IllegalArgumentException.class, () -> writeChosenUri(dir, bad));
    }
    for (String stored : new String[] {"a\nb", " \n ", "x".repeat(4097)}) {
      file("archivo_elegido.txt", stored);
      assertNull(readChosenUri(dir));
    }
    // Only known modes are written, and a stored mode is trimmed before it is checked.
    assertThrows(IllegalArgumentException.class, () -> writeMode(dir, "Drive"));
    file("modo.txt", " servidores\n");
    assertEquals("servidores", readMode(dir));
    file("modo.txt", "otro");
    assertNull(readMode(dir));
  }

  @Test
  public void deleteRequestIsThreeLines() throws Exception {
    File dir = tmp.getRoot();
    // Line breaks in the middle field become spaces, so the file keeps three lines. On read each
    // line is trimmed, and a blank id, a non-number, a missing line or an oversized file gives
    // null.
    writeDeleteRequest(dir, "id", "a\nb\rc", 42);
    assertEquals("[id, a b c, 42]", Arrays.toString(readDeleteRequest(dir)));
    file("borrar_archivo.txt", " id \n l \n 5 \n");
    assertEquals("[id, l, 5]", Arrays.toString(readDeleteRequest(dir)));
    for (String bad : new String[] {" \nl\n5", "id\nl\nx", "id\nl", "id\nl\n5" + " ".repeat(4096)}) {
      file("borrar_archivo.txt", bad);
      assertNull(bad, readDeleteRequest(dir));
    }
  }

  static String tok(String claims) {
    // Builds a three-part token whose middle part is the claims in base64url without padding; h
    // and s fill the outer parts.
    return "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes()) + ".s";
  }

  /**
   * exp is 2000 against a current time of 1999, so the token counts as live.
   */
  static long version(String claims) { return readTokenVersion(tok("{\"exp\":2000" + claims + "}"), "v", 1999); }

  @Test
  public void shieldTokenVersionNeedsLiveExpAndPositiveClaim() {
    // Key E is matched exactly, so XE is skipped, spaces around the colon are allowed and the
    // first E wins. The value must be three dot-separated parts of base64url characters.
    assertEquals("a.b-_.c", findJsonToken("{\"XE\":\"x.y.z\",\"E\" : \"a.b-_.c\",\"E\":\"d.e.f\"}", "E"));
    for (String bad : new String[] {"\"a.b\"", "\"a.b.c\\\"\"", "\"a.b=.c\""}) {
      assertNull(findJsonToken("{\"E\":" + bad + "}", "E"));
    }
    assertEquals(5, version(",\"v\":5"));
    // An exp equal to the current time counts as expired, an exp given as a string is refused, and
    // a claim of zero or a missing claim gives 0.
    assertEquals(0, readTokenVersion(tok("{\"exp\":2000,\"v\":5}"), "v", 2000));
    assertEquals(0, readTokenVersion(tok("{\"exp\":\"3000\",\"v\":5}"), "v", 1));
    assertEquals(0, version(",\"v\":0"));
    assertEquals(0, version(",\"w\":5"));
    // The claims are 18 characters plus padding: 65,518 spaces makes 65,536 and passes, while one
    // more space is over the limit and gives 0.
    assertEquals(5, version(",\"v\":5" + " ".repeat(65518)));
    assertEquals(0, version(",\"v\":5" + " ".repeat(65519)));
  }

  @Test
  public void stateFileFloorIsTheLargerOfBothTokens() throws Exception {
    // E's token is read by ver_min and dir's by min_ver, and other keys are ignored. The floor is
    // the larger value: 7 when E is lowered to 3, and 9 as written.
    String e = tok("{\"exp\":2000,\"ver_min\":9,\"min_ver\":99}");
    String state = "{\"E\":\"" + e + "\",\"dir\":\"" + tok("{\"exp\":2000,\"min_ver\":7,\"ver_min\":99}") + "\"}";
    assertEquals(7, minVersion(state.replace(e, tok("{\"exp\":2000,\"ver_min\":3}")), 1000));
    String path = "UnrealGame/WinterRemake/WinterRemake/Saved/WinterShield/state.json";
    file(path, state);
    assertEquals(9, fromStateFile(tmp.getRoot(), 1000));
    // Padded to exactly 524,289 bytes, the state file is over the size limit and yields 0.
    file(path, state + " ".repeat(524_289 - state.length()));
    assertEquals(0, fromStateFile(tmp.getRoot(), 1000));
  }
}
