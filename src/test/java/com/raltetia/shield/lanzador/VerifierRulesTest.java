/*
 * Checks JwtVerifier, ManifestVerifier and JsonParser against tokens signed during the test. token
 * lazily creates one P-256 key pair in the static keys field and signs header.payload; check
 * verifies with typ "WS-U", kid "stub-1" and time 1000 and reduces any failure to its error code.
 * manifestCode signs claims and runs verifyManifest, leaving the result in the static manifest
 * field that index then hands to verifyIndex, so the two must run in that order. Most tests are
 * tables that pair inputs with the error code they must produce.
 */
package com.raltetia.shield.lanzador;

import static com.raltetia.shield.lanzador.JwtVerifier.*;
import static com.raltetia.shield.lanzador.ManifestVerifier.*;
import static org.junit.Assert.*;

import java.security.*;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.*;
import org.junit.Test;

/** JwtVerifier, ManifestVerifier and JsonParser. */
public class VerifierRulesTest {
  /**
   * URL-safe and unpadded, the only form decodeBase64Url accepts; padded "AQ==" is refused.
   */
  static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
  static final String HEAD = "{\"alg\":\"ES256\",\"kid\":\"stub-1\",\"typ\":\"WS-U\"}";
  static final String BODY = "{\"iat\":1000,\"exp\":2000}";
  /**
   * 64 lowercase hex characters; LIST has two lines of the form "hash size path", sorted, with
   * sizes 3 and 4 adding up to 7.
   */
  static final String H = "0123456789abcdef".repeat(4);
  static final byte[] LIST = (H + " 3 a\n" + H + " 4 b\n").getBytes();
  /**
   * Filled on the first token call; check reads keys.getPublic(), so a token must be signed before
   * check runs.
   */
  static KeyPair keys;
  static Manifest manifest;

  static String b64(String s) { return B64.encodeToString(s.getBytes()); }

  /** Signs with java.security, then turns the DER signature (30 L 02 rl r 02 sl s) into raw r||s. */
  static String token(String header, String payload) throws Exception {
    if (keys == null) {
      KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
      g.initialize(new ECGenParameterSpec("secp256r1"));
      keys = g.generateKeyPair();
    }
    String input = b64(header) + "." + b64(payload);
    Signature s = Signature.getInstance("SHA256withECDSA");
    s.initSign(keys.getPrivate());
    s.update(input.getBytes());
    byte[] der = s.sign(), raw = new byte[64];
    // o starts at 3, the length byte of r; o += der[o] + 2 jumps to the length byte of s. With a
    // length of 33, the sign byte 00 is skipped and 32 bytes are copied; with 31, the value is
    // right-aligned, leaving one leading zero in raw. This relies on single-byte DER lengths,
    // which P-256 signatures always have.
    for (int i = 0, o = 3; i < 2; o += der[o] + 2, i++) {
      int skip = Math.max(0, der[o] - 32), len = der[o] - skip;
      System.arraycopy(der, o + 1 + skip, raw, 32 * i + 32 - len, len);
    }
    return input + "." + B64.encodeToString(raw);
  }

  static String check(String token) {
    try {
      // Time 1000 equals the iat in BODY, so only the leeway cases move the claims around it.
      verify(token, "WS-U", "stub-1", keys.getPublic(), 1000);
      return "ok";
    } catch (JwtException e) { return e.code; }
  }

  static String jwt(String header, String payload) throws Exception { return check(token(header, payload)); }

  @Test
  public void base64UrlIsStrictAndCanonical() {
    // '-' is 62, '_' is 63 and '8' is 60, giving the bits 111110 111111 111100, which yield 0xFB,
    // 0xFF and two leftover zero bits. "AB" leaves the leftover bits 0001, non-zero and so
    // non-canonical, and one character alone cannot encode a byte.
    assertArrayEquals(new byte[] {-5, -1}, decodeBase64Url("-_8"));
    for (String bad : new String[] {null, "AQ==", "A Q", "AB", "A"}) assertNull(bad, decodeBase64Url(bad));
  }

  @Test
  public void ecKeyNeedsTwo32ByteUnsignedCoordinates() throws Exception {
    // The stand-in's key: y starts with byte 0xB9, negative if read as signed.
    ECPublicKey key = (ECPublicKey) toEcPublicKey("Ipf_SS7SVsSGGcU-Dlzy1Xy-M3qgU8yhizJHzYmzxr8",
      "uaZgItvlUXasMnmEvAmlqRKILGL5itmQIGrZZJV4tnw");
    // Reading y as unsigned keeps its leading b9 byte positive, so the hex prefix matches.
    assertEquals("b9a66022", key.getW().getAffineY().toString(16).substring(0, 8));
    String c31 = B64.encodeToString(new byte[31]), c32 = B64.encodeToString(new byte[32]);
    // x must decode to exactly 32 bytes, so 31 bytes is refused.
    assertThrows(IllegalArgumentException.class, () -> toEcPublicKey(c31, c32));
  }

  @Test
  public void jwtSizeAndShapeComeFirst() throws Exception {
    String[] p = token(HEAD, BODY).split("\\.");
    // A token of 32769 characters is refused as too_big before its shape is looked at.
    assertEquals("too_big", check("A".repeat(32769)));
    // Two parts, an empty third part, and a '=' inside a part are all malformed.
    assertEquals("malformed", check(p[0] + "." + p[1]));
    assertEquals("malformed", check(p[0] + "." + p[1] + "."));
    assertEquals("malformed", check(p[0] + "." + p[1] + "=." + p[2]));
    // This payload is correctly signed, yet "{}" plus 16383 spaces is 16385 bytes, over the
    // payload limit.
    assertEquals("too_big", jwt(HEAD, "{}" + " ".repeat(16383)));
  }

  @Test
  public void jwtHeaderMustBeExactlyAlgKidTyp() throws Exception {
    // Member order is free, but an extra member or a missing kid is bad_header, and a repeated alg
    // is reported as dup_member.
    String[][] cases = {{"ok", "{\"typ\":\"WS-U\",\"kid\":\"stub-1\",\"alg\":\"ES256\"}"},
      {"bad_header", HEAD.replace("}", ",\"x\":1}")}, {"bad_header", "{\"alg\":\"ES256\",\"typ\":\"WS-U\"}"},
      {"dup_member", HEAD.replace("}", ",\"alg\":\"ES256\"}")}, {"bad_alg", HEAD.replace("ES256", "ES384")},
      {"bad_typ", HEAD.replace("WS-U", "JWT")}, {"bad_kid", HEAD.replace("stub-1", "stub-2")}};
    for (String[] c : cases) assertEquals(c[1], c[0], jwt(c[1], BODY));
  }

  @Test
  public void signatureIsCheckedBeforeClaims() throws Exception {
    String[] p = token(HEAD, BODY).split("\\.");
    // Cut to 84 characters, the signature decodes to 63 bytes and gives bad_sig, not malformed; a
    // changed payload under the old signature is bad_sig as well, so the signature is checked
    // before the payload is parsed.
    assertEquals("bad_sig", check(p[0] + "." + p[1] + "." + p[2].substring(0, 84)));
    assertEquals("bad_sig", check(p[0] + "." + b64("not json") + "." + p[2]));
    assertEquals("bad_json", jwt(HEAD, "not json"));
  }

  @Test
  public void claimTimesHave300SecondsLeeway() throws Exception {
    // With time 1000 and 300 seconds of leeway, iat 1300 passes and 1301 is not_yet; exp 701
    // passes and 700 is expired; exp equal to iat and a null iat are bad_claims.
    String[][] cases = {{"ok", "1300,\"exp\":2000"}, {"not_yet", "1301,\"exp\":2000"}, {"ok", "0,\"exp\":701"},
      {"expired", "0,\"exp\":700"}, {"bad_claims", "1000,\"exp\":1000"}, {"bad_claims", "null,\"exp\":2000"}};
    for (String[] c : cases) assertEquals(c[1], c[0], jwt(HEAD, "{\"iat\":" + c[1] + "}"));
  }

  @Test
  public void safePathsRefuseTraversalReservedNamesAndOddEnds() {
    // "console" and "com0" pass because only exact reserved names are refused, in any case and
    // even with extensions, as the bad list shows.
    for (String ok : new String[] {"a/b c/d (1)+x_y-z.txt", "console", "com0"}) assertTrue(ok, isSafePath(ok));
    // A 101-character segment is too long, and the last path is refused for its total of 241
    // characters even though every segment is short.
    for (String bad : new String[] {null, "", "/a", "a/", "a//b", ".", "a/../b", "CON", "com1.txt", "Aux.tar.gz",
        "a.", "a ", "a\\b", "é", "x".repeat(101), "ab/".repeat(80) + "x"}) {
      assertFalse(bad, isSafePath(bad));
    }
  }

  @Test
  public void listMustBeCanonical() {
    // The order is by byte value, so "B" (0x42) comes before "a" (0x61); a size of 0 and a space
    // inside a path are allowed.
    List<ManifestEntry> list = parseEntries(H + " 5 B\n" + H + " 0 a b\n");
    assertEquals("B 5 " + H, list.get(0).path + " " + list.get(0).size + " " + list.get(0).hash);
    assertEquals("a b", list.get(1).path);
    // A size of fifteen digits is accepted, and sixteen is refused below.
    assertNotNull(parseEntries(H + " " + "9".repeat(15) + " a\n"));
    // Refused: an empty list, a missing final newline, unsorted or duplicate paths, CRLF, a blank
    // line, a leading zero, uppercase hex, too many digits, and an unsafe path.
    for (String bad : new String[] {"", H + " 1 a", H + " 1 b\n" + H + " 1 a\n", H + " 1 a\n" + H + " 1 a\n",
        H + " 1 a\r\n", H + " 1 a\n\n", H + " 01 a\n", H.toUpperCase() + " 1 a\n",
        H + " " + "1".repeat(16) + " a\n", H + " 1 ../a\n"}) {
      assertNull(bad, parseEntries(bad));
    }
  }

  /** The claims of a good manifest, with (old, new) text replacements. */
  static String claims(String... replace) {
    // lista_h, lista_n 2 and total 7 all match LIST, and iat and exp are taken from BODY without
    // its opening brace.
    String c = "{\"prod\":\"WinterRemake\",\"plat\":\"android\",\"tenant\":\"t1\",\"ver\":5,\"seq\":7,\"min_from\":5,"
      + "\"lista_h\":\"" + sha256Base64Url(LIST) + "\",\"lista_n\":2,\"total\":7," + BODY.substring(1);
    // Pairs are applied in order, and each one replaces every occurrence, so "t1" or "android"
    // must stay unique in the text.
    for (int i = 0; i < replace.length; i += 2) c = c.replace(replace[i], replace[i + 1]);
    return c;
  }

  static String manifestCode(String claims, byte[] list, long lastSeq) throws Exception {
    String token = token(HEAD, claims);
    // The stand-in's configuration (kid "stub-1"); the key to verify with is passed on its own.
    LauncherConfig config = LauncherConfigTest.parse(LauncherConfigTest.json("tenant", "\"t1\""));
    try {
      manifest = verifyManifest(token, list, config, keys.getPublic(), lastSeq, 1000);
      return "ok";
    } catch (ManifestException e) { return e.code; }
  }

  @Test
  public void claimsAreTypedAndRanged() throws Exception {
    // The index hash is 43 characters long, the length of a 32-byte hash in unpadded base64url.
    String indexHash = "\"indice_h\":\"" + H.substring(21) + "\",\"iat\"";
    // min_from may be 0, while 6, above ver 5, is refused below.
    assertEquals("ok", manifestCode(claims("\"min_from\":5", "\"min_from\":0", "\"iat\"", indexHash), LIST, 0));
    // Refused: a wrong product or platform, a 33-character tenant, a negative seq or total,
    // lista_n 200001, a non-string indice_h, and a string ver.
    String[][] bad = {{"WinterRemake", "X"}, {"android", "ios"}, {"t1", "t".repeat(33)},
      {"\"min_from\":5", "\"min_from\":6"}, {"\"seq\":7", "\"seq\":-1"}, {"\"lista_n\":2", "\"lista_n\":200001"},
      {"\"total\":7", "\"total\":-1"}, {"\"iat\"", "\"indice_h\":5,\"iat\""}, {"\"ver\":5", "\"ver\":\"5\""}};
    for (String[] b : bad) assertEquals(b[1], "bad_claims", manifestCode(claims(b), LIST, 0));
  }

  @Test
  public void manifestChecksPlatformTenantRollbackAndList() throws Exception {
    // A last sequence equal to seq, here 7, passes, and 8 is a rollback.
    assertEquals("ok", manifestCode(claims(), LIST, 7));
    assertEquals("7 2", manifest.sequence + " " + manifest.entries.size());
    assertEquals("rollback", manifestCode(claims(), LIST, 8));
    assertEquals("plat", manifestCode(claims("android", "win64"), LIST, 0));
    assertEquals("tenant", manifestCode(claims("t1", "t2"), LIST, 0));
    // Different list contents, a wrong count, a wrong total, and an unsorted list whose hash was
    // signed are all reported as lista.
    assertEquals("lista", manifestCode(claims(), (H + " 3 a\n" + H + " 4 c\n").getBytes(), 0));
    assertEquals("lista", manifestCode(claims("\"lista_n\":2", "\"lista_n\":3"), LIST, 0));
    assertEquals("lista", manifestCode(claims("\"total\":7", "\"total\":8"), LIST, 0));
    byte[] unsorted = (H + " 4 b\n" + H + " 3 a\n").getBytes();
    assertEquals("lista", manifestCode(claims(sha256Base64Url(LIST), sha256Base64Url(unsorted)), unsorted, 0));
  }

  /**
   * Builds an index with the two LIST files, a (size 3) and bPath (size 4), each with chunk
   * hashes; tam is the chunk size, so at 1024 each file needs one chunk.
   */
  static String index(int tam, String bPath, int bChunks, String signed) throws Exception {
    String c = "\"" + H + "\"";
    byte[] index = ("{\"v\":1,\"tam\":" + tam + ",\"archivos\":[{\"ruta\":\"a\",\"size\":3,\"hash\":" + c
      + ",\"trozos\":[" + c + "]},{\"ruta\":\"" + bPath + "\",\"size\":4,\"hash\":" + c + ",\"trozos\":["
      + String.join(",", Collections.nCopies(bChunks, c)) + "]}]}").getBytes();
    String hash = signed != null ? signed : sha256Base64Url(index);
    // The manifest must carry the index hash before verifyIndex can accept the index.
    assertEquals("ok", manifestCode(claims("\"iat\"", "\"indice_h\":\"" + hash + "\",\"iat\""), LIST, 0));
    try {
      verifyIndex(index, manifest);
      return manifest.chunkSize + " " + manifest.files.get(1).chunkHashes.length;
    } catch (ManifestException e) {
      assertEquals("indice", e.code);
      // A failed index check leaves the manifest's files null.
      assertNull(manifest.files);
      // Drops the first eight characters of the message and returns the detail that follows.
      return e.getMessage().substring(8);
    }
  }

  @Test
  public void indexMustBeSignedAndMatchTheList() throws Exception {
    assertEquals("1024 1", index(1024, "b", 1, null));
    assertEquals("67108864 1", index(67108864, "b", 1, null));
    // 1024 and 67108864 pass, while 512, 134217728 and 3072 are refused.
    for (int tam : new int[] {3072, 512, 134217728}) assertEquals("tam", index(tam, "b", 1, null));
    assertEquals("no coincide con la lista en b", index(1024, "c", 1, null));
    // File b, of size 4, needs exactly one 1024-byte chunk, so two chunk hashes are refused.
    assertEquals("trozos de b", index(1024, "b", 2, null));
    // Any hash other than the one the manifest signed is refused, even when the index is well
    // formed.
    assertEquals("no es el que firmó el manifiesto", index(1024, "b", 1, "A".repeat(43)));
    assertEquals("ok", manifestCode(claims(), LIST, 0));
    assertThrows(ManifestException.class, () -> verifyIndex("{}".getBytes(), manifest));
  }

  static String json(String text, int max) {
    try {
      // The second argument caps the number of elements; String.valueOf prints the resulting Maps
      // and Lists, and a failure is shown as "!" plus the error message.
      return String.valueOf(JsonParser.parse(text.getBytes(java.nio.charset.StandardCharsets.UTF_8), max));
    } catch (JsonParser.JsonException e) { return "!" + e.getMessage(); }
  }

  @Test
  public void jsonRefusesDuplicatesBomTrailingDataAndBadUtf8() {
    assertEquals("{a={b=1}, c=[true, null]}", json("{\"a\":{\"b\":1},\"c\":[true,null]}", 9));
    assertEquals("!miembro_duplicado", json("{\"a\":{\"b\":1,\"b\":2}}", 9));
    assertEquals("!bom", json("\uFEFF{}", 9));
    assertEquals("!sobrante", json("{}x", 9));
    assertEquals("é/é", json("\"\\u00e9\\/é\"", 9));
    // 0xC3 starts a two-byte sequence, and the quote that follows cannot continue it.
    assertEquals("utf8", assertThrows(JsonParser.JsonException.class,
      () -> JsonParser.parse(new byte[] {'"', (byte) 0xC3, '"'}, 9)).getMessage());
  }

  @Test
  public void jsonNumbersAreBoundedIntegers() {
    // 2^53-1 is the largest magnitude allowed, and 2^53 is refused.
    assertEquals("-9007199254740991", json("-9007199254740991", 1));
    assertEquals("!numero_grande", json("9007199254740992", 1));
    assertEquals("!no_entero", json("1.0", 1));
    assertEquals("!no_entero", json("1e3", 1));
    // "01" parses as 0 and leaves "1" unread, so the error is sobrante, not a number error.
    assertEquals("!sobrante", json("01", 1));
  }

  @Test
  public void jsonLimitsDepthAndElementCount() {
    // Nine nested arrays pass, while the mix below nests ten levels, counting the object and the
    // inner {}, and is refused.
    assertEquals("[[[[[[[[[]]]]]]]]]", json("[[[[[[[[[]]]]]]]]]", 99));
    assertEquals("!profundidad", json("{\"a\":[[[[[[[[{}]]]]]]]]}", 99));
    // The object, "x", the array and 1 count as four elements, so a limit of 4 passes and 3 fails.
    assertEquals("{a=x, b=[1]}", json("{\"a\":\"x\",\"b\":[1]}", 4));
    assertEquals("!demasiados_elementos", json("{\"a\":\"x\",\"b\":[1]}", 3));
  }
}
