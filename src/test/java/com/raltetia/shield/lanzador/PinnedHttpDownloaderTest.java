/*
 * Tests PinnedHttpDownloader directly against an HttpsServer on the loopback address that speaks
 * only TLS 1.3 and presents the "tls" key from the bundled PKCS12 file. startServer copies that
 * one key into its own keystore and records its pin with fingerprint(). Every request goes through
 * a single context that counts it and then runs whatever handler the current test installed with
 * reply(). The tests cover Range and length checks, Retry-After parsing, redirects, per-host pin
 * matching and which failures isRetryable accepts.
 */
package com.raltetia.shield.lanzador;

import static com.raltetia.shield.lanzador.PinnedHttpDownloader.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.security.cert.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.*;
import org.junit.*;

/** Plain JUnit: the JDK client against an in-process TLS 1.3 server holding the stub's "tls" key. */
public class PinnedHttpDownloaderTest {
  static HttpsServer server;
  static String pin;
  /**
   * volatile because the server's handler thread reads the handler that the test thread sets.
   */
  static volatile HttpHandler reply;
  /**
   * Counts every request the server receives, so tests can prove whether a request was sent.
   */
  static final AtomicInteger requests = new AtomicInteger();
  static final byte[] FILE = "0123456789".getBytes(), NONE = {};

  @BeforeClass
  public static void startServer() throws Exception {
    char[] pw = "stub-solo-pruebas".toCharArray();
    KeyStore all = KeyStore.getInstance("PKCS12"), tls = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("stubs/servidor/claves-stub.p12")) { all.load(in, pw); }
    tls.load(null, pw);
    // Only the "tls" entry is copied into the empty keystore, so the server presents that key and
    // chain alone.
    tls.setKeyEntry("tls", all.getKey("tls", pw), pw, all.getCertificateChain("tls"));
    // The pin is taken from the same certificate the server presents, so client(host, pin) accepts
    // it.
    pin = fingerprint((X509Certificate) all.getCertificate("tls"));
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
    kmf.init(tls, pw);
    SSLContext ctx = SSLContext.getInstance("TLSv1.3");
    ctx.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
      // Limits every connection to TLS 1.3.
      @Override public void configure(HttpsParameters p) { p.setProtocols(new String[] {"TLSv1.3"}); }
    });
    server.createContext("/", ex -> {
      requests.incrementAndGet();
      // close() in finally ends each exchange even when the handler throws.
      try { reply.handle(ex); } finally { ex.close(); }
    });
    server.start();
  }

  @AfterClass
  public static void stopServer() { server.stop(0); }

  /**
   * Port 0 at bind picked a free port, which is read back here. The host varies so that one server
   * can be reached as localhost or as 127.0.0.1.
   */
  static String url(String host) { return "https://" + host + ":" + server.getAddress().getPort() + "/f"; }

  static PinnedHttpDownloader client(String... pins) throws Exception {
    List<LauncherConfig.TlsPin> list = new ArrayList<>();
    for (int i = 0; i < pins.length; i += 2) list.add(new LauncherConfig.TlsPin(pins[i], pins[i + 1]));
    return new PinnedHttpDownloader(list);
  }

  /** A null body is sent chunked, an empty one as no body. */
  static void reply(int status, byte[] body, String... headers) {
    reply = ex -> {
      for (int i = 0; i < headers.length; i += 2) ex.getResponseHeaders().set(headers[i], headers[i + 1]);
      // HttpExchange treats length 0 as chunked with no Content-Length and -1 as no body, so null
      // maps to 0 and empty to -1.
      ex.sendResponseHeaders(status, body == null ? 0 : body.length == 0 ? -1 : body.length);
      if (body != null) ex.getResponseBody().write(body);
    };
  }

  static byte[] range(long start, long end) throws Exception {
    // Start is inclusive and end exclusive: range(2, 6) expects "bytes 2-5/10", and FILE.length is
    // the total the server must report. The pin is given for "LocalHost", and the test still
    // expects the request to "localhost" to succeed.
    return client("LocalHost", pin).downloadRange(url("localhost"), start, end, FILE.length, null, 0);
  }

  static HttpStatusException rangeError(long start, long end) {
    return assertThrows(HttpStatusException.class, () -> range(start, end));
  }

  static HttpStatusException downloadError(int max) {
    return assertThrows(HttpStatusException.class,
      () -> client("localhost", pin).download(url("localhost"), max, null, 0));
  }

  @Test
  public void rangeNeedsMatching206OrAWhole200() throws Exception {
    byte[] part = "2345".getBytes();
    reply(206, part, "Content-Range", "bytes 2-5/10");
    assertArrayEquals(part, range(2, 6));
    // A 206 with a different total, a different start or no Content-Range at all is rejected.
    for (String bad : new String[] {"bytes 2-5/11", "bytes 1-4/10", null}) { // null: no Content-Range
      reply(206, part, bad == null ? new String[0] : new String[] {"Content-Range", bad});
      assertTrue(bad, rangeError(2, 6).getMessage().startsWith("Content-Range no coincide"));
    }
    // A 200 carrying the whole file is accepted only when the whole file was asked for; for a
    // partial range it is rejected as a server that ignores Range.
    reply(200, FILE);
    assertArrayEquals(FILE, range(0, 10));
    assertEquals("el servidor no soporta Range", rangeError(0, 4).getMessage());
  }

  @Test
  public void rangeRefusesOtherLengthsAndEncodings() throws Exception {
    reply(206, "234".getBytes(), "Content-Range", "bytes 2-5/10");
    assertTrue(rangeError(2, 6).getMessage().startsWith("Content-Length no coincide"));
    reply(206, "2345".getBytes(), "Content-Range", "bytes 2-5/10", "Content-Encoding", "gzip");
    assertEquals("Content-Encoding inesperado", rangeError(2, 6).getMessage());
    int before = requests.get();
    // {3,3} is empty, {-1,3} starts below zero and {0,11} runs past the 10-byte total; all three
    // are rejected before any request is made.
    for (long[] r : new long[][] {{3, 3}, {-1, 3}, {0, 11}}) {
      assertEquals("rango inválido", rangeError(r[0], r[1]).getMessage());
    }
    assertEquals("nothing is requested for a bad range", before, requests.get());
  }

  @Test
  public void retryAfterIsSecondsOrADateClampedTo120s() {
    reply(503, NONE, "Retry-After", "7");
    HttpStatusException e = rangeError(0, 10);
    assertEquals(503, e.statusCode);
    // Seconds become milliseconds: 7 gives 7000, and 600 is capped at 120000.
    assertEquals(7000, e.retryAfterMillis);
    reply(429, NONE, "Retry-After", "600");
    assertEquals(120000, rangeError(0, 10).retryAfterMillis);
    ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
    // A date 60 s ahead yields the time left, and the test allows down to 50 s to cover the delay
    // before parsing. A date in the past yields 0.
    reply(503, NONE, "Retry-After", DateTimeFormatter.RFC_1123_DATE_TIME.format(now.plusSeconds(60)));
    long wait = rangeError(0, 10).retryAfterMillis;
    assertTrue("" + wait, wait > 50000 && wait <= 60000);
    reply(503, NONE, "Retry-After", DateTimeFormatter.RFC_1123_DATE_TIME.format(now.minusHours(1)));
    assertEquals(0, rangeError(0, 10).retryAfterMillis);
  }

  @Test
  public void redirectIsNotFollowed() {
    reply(302, NONE, "Location", url("localhost") + "x");
    requests.set(0);
    // The 302 comes back as an error after exactly one request, so its Location is never fetched.
    assertEquals(302, downloadError(100).statusCode);
    assertEquals(1, requests.get());
  }

  @Test
  public void wrongPinIsFinalAndUnpinnedHostIsRefused() throws Exception {
    reply(200, FILE);
    // Changing the first character of the pin makes it wrong for the same host, and that failure
    // is not retryable.
    PinnedHttpDownloader wrongPin = client("localhost", "x" + pin.substring(1));
    IOException e = assertThrows(IOException.class, () -> wrongPin.download(url("localhost"), 100, null, 0));
    assertFalse(isRetryable(e));
    // The certificate names only localhost, so for 127.0.0.1 the JDK asks the pinned verifier.
    assertThrows(IOException.class, () -> client("localhost", pin).download(url("127.0.0.1"), 100, null, 0));
    assertArrayEquals(FILE, client("127.0.0.1", pin).download(url("127.0.0.1"), 100, null, 0));
    PinnedHttpDownloader crossed = client("localhost", pin, "127.0.0.1", "x" + pin.substring(1));
    assertThrows(IOException.class, () -> crossed.download(url("127.0.0.1"), 100, null, 0));
    // The certificate names localhost, but its key is pinned only for 127.0.0.1.
    PinnedHttpDownloader otherHostsKey = client("localhost", "x" + pin.substring(1), "127.0.0.1", pin);
    assertFalse(isRetryable(assertThrows(IOException.class, () -> otherHostsKey.download(url("localhost"), 100, null, 0))));
  }

  @Test
  public void downloadNeedsContentLengthWithinMaximumAndIdentity() throws Exception {
    reply(200, FILE);
    // A maximum of 10 equals the body length and passes. A maximum of 9 fails, and so does a
    // chunked reply with no Content-Length.
    assertArrayEquals(FILE, client("localhost", pin).download(url("localhost"), 10, null, 0));
    assertEquals("largo HTTP inválido", downloadError(9).getMessage());
    reply(200, null);
    assertEquals("largo HTTP inválido", downloadError(100).getMessage());
    reply(200, FILE, "Content-Encoding", "br");
    assertEquals("Content-Encoding inesperado", downloadError(100).getMessage());
  }

  @Test
  public void onlyServerErrorsTimeoutsThrottlingAndTruncationAreRetried() {
    // 408, 429 and 500 to 599 are retried; 0, other 4xx codes and 600 are not.
    for (int code : new int[] {408, 429, 500, 599}) assertTrue(isRetryable(new HttpStatusException("x", code, 0)));
    for (int code : new int[] {0, 404, 499, 600}) assertFalse(isRetryable(new HttpStatusException("x", code, 0)));
    assertTrue(isRetryable(new HttpStatusException("respuesta HTTP truncada")));
    assertTrue(isRetryable(new IOException("reset")));
    // A certificate failure anywhere in the cause chain makes the error final, and so does an
    // unverified peer. Truncation and other plain IOExceptions are retried.
    assertFalse(isRetryable(new IOException("a", new IOException("b", new CertificateException()))));
    assertFalse(isRetryable(new SSLPeerUnverifiedException("p")));
  }
}
