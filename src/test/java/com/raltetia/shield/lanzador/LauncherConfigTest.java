/*
 * Checks LauncherConfig.parse on JSON assembled from a fixed valid base. json() lays down the base
 * key/value pairs in order, replaces or adds the given pairs, and drops any key whose value is
 * null; error() returns "ok" or the message of the exception the parse threw. The tests check
 * normalised origins and defaults, and that a single bad value rejects the whole config with a
 * message naming the reason.
 */
package com.raltetia.shield.lanzador;

import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;

public class LauncherConfigTest {
  /** 32 distinct world names, the most allowed, without the closing bracket. */
  static final String WORLDS = "[\"w" + String.join("\",\"w", "0123456789abcdefghijklmnopqrstuv".split("")) + "\"";

  /** The stand-in's values (stubs/servidor/CLAVES.txt); pairs of key and raw JSON value override them. */
  static String json(String... pairs) {
    Map<String, String> m = new LinkedHashMap<>();
    String[] base = {"v", "1", "nombre", "\"n\"", "tenant", "\"stub\"", "ver", "1",
      "origenes", "[\"https://a.example//\"]",
      "release", "{\"kid\":\"stub-1\",\"x\":\"Ipf_SS7SVsSGGcU-Dlzy1Xy-M3qgU8yhizJHzYmzxr8\","
        + "\"y\":\"uaZgItvlUXasMnmEvAmlqRKILGL5itmQIGrZZJV4tnw\"}",
      "tls", "[{\"host\":\"localhost\",\"spki\":\"sp6_1X7jp9OKQYXhstggRd0nx2u8MfhneUSpjs6o8cI\"}]",
      "apk", "\"app.apk\"", "margenMB", "64"};
    for (int i = 0; i < base.length; i += 2) m.put(base[i], base[i + 1]);
    for (int i = 0; i < pairs.length; i += 2) m.put(pairs[i], pairs[i + 1]);
    StringJoiner out = new StringJoiner(",", "{", "}");
    // A null value removes a base key: LinkedHashMap keeps the entry, but the joiner skips it.
    m.forEach((k, v) -> { if (v != null) out.add("\"" + k + "\":" + v); });
    return out.toString();
  }

  static LauncherConfig parse(String json) throws Exception {
    return LauncherConfig.parse(json.getBytes("UTF-8"));
  }

  static String error(String... pairs) {
    try {
      parse(json(pairs));
      return "ok";
    } catch (Exception e) {
      return e.getMessage();
    }
  }

  @Test
  public void acceptedConfigTrimsOriginsAndAppliesDefaults() throws Exception {
    LauncherConfig c = parse(json("origenes", "[\"https://a.example//\",\"https://b.example/x/\"]"));
    assertEquals(List.of("https://a.example", "https://b.example/x"), c.origins);
    // Defaults: parallel 1, simulateFreeBytes -1, and margenMB 64 stored as 64 × 1048576 =
    // 67108864 bytes. Trailing slashes are stripped from the origins.
    assertEquals("1 -1 67108864 []", c.parallel + " " + c.simulateFreeBytes + " " + c.marginBytes + " " + c.worlds);
    // Both size fields scale megabytes by 1048576: 10 becomes 10485760 and 16384 becomes
    // 17179869184.
    c = parse(json("margenMB", "16384", "paralelo", "4", "simularLibreMB", "10", "mundo", "[\"m-1\",\"M_2\"]"));
    assertEquals("4 10485760 17179869184 [m-1, M_2]",
      c.parallel + " " + c.simulateFreeBytes + " " + c.marginBytes + " " + c.worlds);
  }

  @Test
  public void eachInvalidValueRejectsTheWholeConfig() {
    assertEquals("ok", error("mundo", WORLDS + "]"));
    // {key, value, message}; without a message the key names the reason.
    String[][] cases = {{"v", "2", "versión de configuración"}, {"tenant", "\"a.b\""}, {"ver", "0"},
      {"origenes", "[\"http://a.example\"]", "origen no https"}, {"origenes", "[]", "sin orígenes"},
      {"tls", "[{\"host\":\"h\",\"spki\":\"" + "A".repeat(42) + "\"}]", "spki"},
      {"tls", "[]", "sin certificados fijados"}, {"apk", "\"app.APK\""}, {"apk", "\"../app.apk\""},
      {"margenMB", "63"}, {"margenMB", "16385"}, {"paralelo", "0"}, {"paralelo", "5"}, {"paralelo", "4294967297"},
      {"mundo", "[\"a\",\"a\"]"}, {"mundo", "[\"a b\"]"}, {"mundo", "[\"" + "w".repeat(65) + "\"]"},
      {"mundo", WORLDS + ",\"w\"]"}};
    // The value is the assertion message, so a failure names it; the expected text is c[2] when
    // given, else the key. The accepted ranges are margenMB 64 to 16384 and paralelo 1 to 4. The
    // value 4294967297 is 2^32 + 1, which is rejected even though an int cast would turn it into
    // 1.
    for (String[] c : cases) assertEquals(c[1], c.length > 2 ? c[2] : c[0], error(c[0], c[1]));
  }
}
