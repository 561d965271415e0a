/*
 * Checks how Strings translates and formats text and how NewsLoader parses and loads news, all
 * through static calls. Tests change two pieces of global state, the language index and the JVM
 * default locale, and restore puts both back after every test. The assertions pin the language
 * scheme: 0 gives English, 1 Spanish, and an out-of-range index such as 5 falls back to 1. News
 * results are flattened by show into one "title|block" string, and loadNews reads through a lambda
 * over an in-memory map of paths.
 */
package com.raltetia.shield.lanzador;

import static com.raltetia.shield.lanzador.Strings.*;
import static com.raltetia.shield.lanzador.Strings.Message.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.util.*;
import org.junit.*;

/** Strings and NewsLoader. */
public class StringsTest {
  /**
   * Captured once at class load, before any test sets an Arabic or German default, so restore can
   * return the JVM to its starting locale.
   */
  static final Locale DEFAULT = Locale.getDefault();

  @After
  public void restore() {
    // Language 1 is the state the other tests assume at start; for example, localize keeps null
    // only in Spanish.
    setLanguage(1);
    Locale.setDefault(DEFAULT);
  }

  @Test
  public void translateTriesTableThenDriveRulesThenErrorRules() {
    assertEquals("Ready.", translate("Listo."));
    assertEquals(MODO_TITULO.english, translate(MODO_TITULO.spanish));
    // The sentence is not in the table, so translate falls through to the drive rules, and the
    // Spanish decimal commas "1,2" and "7,5" come back as points.
    assertEquals("Installing the world from the file: 1.2 of 7.5 GB.",
      translate(formatSpanish(DRIVE_INSTALANDO, "1,2", "7,5")));
    // An error rule matches: the prefix is translated and "1,5" becomes "1.5", but "1, 2", with a
    // space after the comma, stays as written and the newline survives.
    assertEquals("Download failed: disk 1.5\nthen 1, 2", translate("Falló la descarga: disk 1,5\nthen 1, 2"));
    assertEquals("", translate(null));
  }

  @Test
  public void textAndFormatFollowTheLanguageWithRootLocale() {
    // If formatting used the default locale, an Arabic-Egypt default could change the digits; the
    // expected ASCII "1234" shows format uses a fixed root locale.
    Locale.setDefault(new Locale("ar", "EG"));
    setLanguage(0);
    assertEquals("Pause", textOf(PAUSAR));
    assertEquals("1234 / 10", format(PASO_N_DE, 1234, 10));
    // 5 is out of range, and getLanguage then reports 1, so the setter falls back to Spanish.
    setLanguage(5);
    assertEquals(1, getLanguage());
    assertEquals("Pausar", textOf(PAUSAR));
    assertEquals("faltan x", format(FALTAN, "x"));
  }

  @Test
  public void speedAndGigabytesUseTheLanguageSeparator() {
    Locale.setDefault(Locale.GERMANY);
    setLanguage(0);
    // 4,250,000 bytes per second shows as 4.3 MB/s, one decimal place; the separator follows the
    // language, not the German default locale.
    assertEquals("4.3 MB/s", formatSpeed(4_250_000));
    assertEquals("7.5", formatGigabytes(7_500_000_000L));
    setLanguage(1);
    assertEquals("4,3 MB/s", formatSpeed(4_250_000));
    assertEquals("7,5", formatGigabytes(7_500_000_000L));
  }

  static GameDownloader.ProgressEvent event(String text) {
    // Only the text matters to statusText; the state and the zeros just fill the other fields.
    return new GameDownloader.ProgressEvent(GameDownloader.DownloadState.LISTO, text, 0, 0, 0, 0, null, 0);
  }

  @Test
  public void localizeTranslatesOnlyInEnglishAndKeepsNullInSpanish() {
    // In Spanish, localize and statusText pass null straight through; in English both turn it into
    // "", as the concatenation checks.
    assertNull(localize(null));
    assertNull(statusText(event(null)));
    assertEquals("Listo.", statusText(event("Listo.")));
    setLanguage(0);
    assertEquals("", localize(null) + statusText(event(null)));
    assertEquals("Ready.", localize("Listo."));
    assertEquals("Ready.", statusText(event("Listo.")));
  }

  static String show(NewsLoader.NewsArticle a) {
    if (a == null) return null;
    StringBuilder b = new StringBuilder(a.title);
    // Bullet blocks get "|*" and plain blocks "|", so one string records the title, the block
    // order and each block's kind.
    for (NewsLoader.NewsBlock block : a.blocks) b.append(block.bullet ? "|*" : "|").append(block.text);
    return b.toString();
  }

  @Test
  public void newsHasTitleBulletsAndA4096CharLimit() {
    // The BOM and surrounding spaces are stripped, CRLF is accepted, blank lines vanish, and "-
    // a" becomes the bullet "a".
    assertEquals("Title|*a|b c|*d", show(NewsLoader.parseNews("\uFEFF  Title \r\n\n -  a \nb c\n- d\n")));
    // A leading blank line leaves an empty title, and "-y" without a space stays plain text.
    assertEquals("|*first|x|-y", show(NewsLoader.parseNews("\n- first\nx\n-y")));
    assertNull(NewsLoader.parseNews(" \n\t\n"));
    String x = "x".repeat(4095);
    // "T" plus 4095 x's is exactly 4096 characters and is kept; the lines after it are dropped.
    assertEquals("T|" + x, show(NewsLoader.parseNews("T\n" + x + "\nmore\nlast")));
    // After trimming, the block is 4096 characters, so with "T" the total would be 4097: that
    // block and everything after it are dropped.
    assertEquals("T", show(NewsLoader.parseNews("T\n " + x + "x \nb")));
    // A title alone over the limit leaves nothing, so parseNews returns null.
    assertNull(NewsLoader.parseNews(x + "xy"));
  }

  /** News from novedades/es.txt and en.txt; null is a missing file and "!" an unreadable one. */
  static String news(String es, String en, int language) {
    Map<String, String> files = new HashMap<>();
    files.put("novedades/es.txt", es);
    files.put("novedades/en.txt", en);
    // loadNews receives a path-to-bytes reader: a null result means a missing file, and an
    // IOException means an unreadable one.
    return show(NewsLoader.loadNews(path -> {
      if ("!".equals(files.get(path))) throw new IOException(path);
      return files.get(path) == null ? null : files.get(path).getBytes();
    }, language));
  }

  @Test
  public void newsFallsBackToTheOtherLanguage() {
    // Language 1 reads es.txt first and the other languages read en.txt first; an absent, blank or
    // unreadable file falls back to the other one.
    assertEquals("Hola", news("Hola", "Hello", 1));
    assertEquals("Hello", news("Hola", "Hello", 2));
    assertEquals("Hello", news(null, "Hello", 1));
    assertEquals("Hola", news("Hola", "\n ", 0));
    assertEquals("Hola", news("Hola", "!", 0));
    // With neither file usable the result is null.
    assertNull(news(null, "!", 1));
  }
}
