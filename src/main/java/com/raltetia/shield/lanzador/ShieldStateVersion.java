/*
 * Derives a minimum version from a state JSON file. It pulls two token strings out of the JSON
 * with a regex and decodes each token's middle segment as JSON claims. A version claim counts only
 * if it is positive and its "exp" is later than now. The larger of the two counts, and every
 * failure path yields 0.
 */
package com.raltetia.shield.lanzador;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ShieldStateVersion {

  /** Token de tres segmentos; el grupo 1 es la carga útil. */
  private static final Pattern TOKEN_PATTERN = Pattern.compile(
      "^[A-Za-z0-9_-]+\\.([A-Za-z0-9_-]+)\\.[A-Za-z0-9_-]+$");

  static String findJsonToken(String json, String field) {
    // This is a regex search, not a JSON parse: it takes the first "field": "..." pair anywhere in
    // the text, nested or not, whose value has no quote or backslash, and then requires the token
    // shape.
    Matcher matcher = Pattern.compile(
        "\"" + Pattern.quote(field) + "\"\\s*:\\s*\"([^\"\\\\]*)\"").matcher(json);
    if (!matcher.find()) return null;
    String token = matcher.group(1);
    return TOKEN_PATTERN.matcher(token).matches() ? token : null;
  }

  static long readTokenVersion(String token, String field, long now) {
    if (token == null) return 0L;
    Matcher matcher = TOKEN_PATTERN.matcher(token);
    if (!matcher.matches()) return 0L;
    // Only the middle segment is decoded, and payloads over 65536 bytes are refused before
    // parsing.
    byte[] payload = JwtVerifier.decodeBase64Url(matcher.group(1));
    if (payload == null || payload.length > 65536) return 0L;
    try {
      Map<String, Object> claims = JsonParser.asObject(JsonParser.parse(payload, 100_000));
      // "exp" must parse as a Long and be strictly greater than now, so a missing, fractional or
      // past expiry gives 0.
      if (!(claims.get("exp") instanceof Long) || (Long) claims.get("exp") <= now) return 0L;
      Object version = claims.get(field);
      return version instanceof Long && (Long) version > 0L ? (Long) version : 0L;
    } catch (JsonParser.JsonException ignored) {
      return 0L;
    }
  }

  static long minVersion(String state, long now) {
    // The two tokens carry the claim under different names, "ver_min" and "min_ver"; if E gives 3
    // and dir has expired, the result is 3.
    long fromEstado = readTokenVersion(findJsonToken(state, "E"), "ver_min", now);
    long fromDir = readTokenVersion(findJsonToken(state, "dir"), "min_ver", now);
    return Math.max(fromEstado, fromDir);
  }

  public static long fromStateFile(File downloadDir, long now) {
    try {
      File statePath = new File(downloadDir,
          "UnrealGame/WinterRemake/WinterRemake/Saved/WinterShield/state.json");
      // Files over 524288 bytes are skipped before reading, and the same cap is passed to
      // readFile.
      if (!statePath.isFile() || statePath.length() > 524_288L) return 0L;
      String state = new String(LauncherState.readFile(statePath, 524_288), StandardCharsets.UTF_8);
      return minVersion(state, now);
    } catch (Exception | StackOverflowError ignored) {
      return 0L;
    }
  }
}
