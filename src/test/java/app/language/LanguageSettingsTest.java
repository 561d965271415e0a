/*
 * Checks the INI helpers of LanguageSettings and the pending-language flow on a temporary folder.
 * The text tests pin how one key is replaced, added and read inside a single section. The byte
 * tests pin which inputs decodeIni accepts and the encoding and newline it records. The file tests
 * set a pending language, apply it to the settings INI under the temporary root, and check that
 * the file keeps its encoding and that the pending value is cleared.
 */
package app.language;

import static app.language.LanguageSettings.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class LanguageSettingsTest {
  /**
   * Every test targets this section. The upper-case copy below shows that section names match
   * regardless of case.
   */
  static final String S = "/Script/WinterRemake.L2Options";
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static String set(String text, String newline) {
    return replaceIniValue(text, newline, S, "Idioma", "1");
  }

  @Test
  public void replaceKeepsFirstKeyDropsDuplicatesAndTouchesOnlyItsSection() {
    // A prefix character in front of the key still makes it the same key. The first match is
    // rewritten as plain Idioma=1 in the argument's casing, later duplicates in the section are
    // removed, and the key in [Other] is left alone.
    for (String prefix : new String[] {"", "+", "-", ".", "!"}) {
      assertEquals(prefix, "[" + S + "]\nIdioma=1\nOther=1\n[Other]\nIdioma=5\n",
        set("[" + S + "]\n" + prefix + "idioma = 0\nOther=1\n!IDIOMA=0\n[Other]\nIdioma=5\n", "\n"));
    }
    // A commented-out key is not the key, so the new line is added after it in the upper-case
    // section.
    String upper = "[" + S.toUpperCase() + "]\n;Idioma=0\n";
    assertEquals(upper + "Idioma=1\n", set(upper, "\n"));
    // A value containing a newline is rejected instead of being written.
    assertThrows(IllegalArgumentException.class, () -> replaceIniValue("", "\n", S, "Idioma", "1\n"));
  }

  @Test
  public void missingKeyGoesBeforeTrailingBlanksOrIntoANewSection() {
    // The new key goes after the last non-blank line of the section, before the blank line that
    // separates it from [T], and uses the document's CRLF.
    assertEquals("[" + S + "]\r\na=1\r\nIdioma=1\r\n\r\n[T]\r\n", set("[" + S + "]\r\na=1\r\n\r\n[T]\r\n", "\r\n"));
    // With no section present, a blank line and the section are appended. Text without a final
    // newline gets one first; empty text gets no blank line.
    assertEquals("x=1\n\n[" + S + "]\nIdioma=1\n", set("x=1", "\n"));
    assertEquals("[" + S + "]\nIdioma=1\n", set("", "\n"));
  }

  @Test
  public void readTakesTheLastValueInTheSection() {
    // Idioma=9 sits above every section and Idioma=4 is in [T], and ;Idioma=3 is a comment. The
    // last line in S gives 1=2: lookup ignores case and the + prefix, splits at the first equals
    // sign and trims the value.
    String ini = "Idioma=9\n[" + S + "]\r\nIdioma=0\n+Idioma = 1=2 \n;Idioma=3\n[T]\nIdioma=4\n";
    assertEquals("1=2", readIniValue(ini, S, "idioma"));
  }

  @Test
  public void decodeHandlesBomsAndRefusesBadBytes() {
    // The three-byte UTF-8 BOM is dropped, encoding 1 is recorded, and CRLF is detected as the
    // newline.
    IniDocument d = decodeIni(new byte[] {-17, -69, -65, 'a', '\r', '\n'});
    assertEquals("a\r\n|\r\n|1", d.text + "|" + d.newline + "|" + d.encoding);
    d = decodeIni(new byte[] {-1, -2, 'a', 0, '\n', 0});
    assertEquals("a\n|\n|2", d.text + "|" + d.newline + "|" + d.encoding);
    // Without a BOM, valid UTF-8 is decoded as it is and gives encoding 0.
    d = decodeIni("é".getBytes(StandardCharsets.UTF_8));
    assertEquals("é|0", d.text + "|" + d.encoding);
    // Refused inputs give null: a big-endian BOM, a UTF-8 lead byte with no continuation, and a
    // UTF-16LE unit that is a lone low surrogate.
    assertNull(decodeIni(new byte[] {-2, -1, 0, 'a'}));
    assertNull(decodeIni(new byte[] {'a', -61}));
    assertNull(decodeIni(new byte[] {-1, -2, 0, -36}));
  }

  File ini() {
    return new File(tmp.getRoot(), "UnrealGame/WinterRemake/WinterRemake/Saved/Config/Android/GameUserSettings.ini");
  }

  @Test
  public void applyWritesTheIniInItsEncodingAndClearsThePending() throws Exception {
    LanguageSettings s = new LanguageSettings(tmp.getRoot());
    // With nothing pending, apply reports false.
    assertFalse(s.applyPendingLanguage());
    s.setPendingLanguage(1);
    assertTrue(s.applyPendingLanguage());
    assertEquals(-1, s.readPendingLanguage());
    // Applying to a missing file creates it with only the section and the key, and the pending
    // value is cleared to -1.
    assertEquals("[" + S + "]\nIdioma=1\n", new String(Files.readAllBytes(ini().toPath()), StandardCharsets.UTF_8));

    // A UTF-16LE file with a BOM and CRLF is rewritten in the same form. Here pending 7 ends up as
    // Idioma=0.
    Files.write(ini().toPath(), ("\uFEFF[" + S + "]\r\nIdioma=1\r\n").getBytes(StandardCharsets.UTF_16LE));
    s.setPendingLanguage(7);
    assertTrue(s.applyPendingLanguage());
    assertEquals("\uFEFF[" + S + "]\r\nIdioma=0\r\n",
      new String(Files.readAllBytes(ini().toPath()), StandardCharsets.UTF_16LE));
    s.setPendingLanguage(0);
    // Applying a value equal to the stored one returns false but still clears the pending value.
    assertFalse("unchanged value", s.applyPendingLanguage());
    assertEquals(-1, s.readPendingLanguage());
  }

  @Test
  public void languageComesFromPendingThenIniThenLocale() throws Exception {
    LanguageSettings s = new LanguageSettings(tmp.getRoot());
    // With no pending value and no INI, the locale decides: an es code, in any case, gives 1 and
    // en gives 0.
    assertEquals(1, s.resolveLanguage("ES_ar"));
    assertEquals(0, s.resolveLanguage("en"));
    ini().getParentFile().mkdirs();
    Files.write(ini().toPath(), ("[" + S + "]\nIdioma=2\n").getBytes());
    // With Idioma=2 the result for es is still 1, while Idioma=0 in the INI overrides the es
    // locale.
    assertEquals(1, s.resolveLanguage("es"));
    Files.write(ini().toPath(), ("[" + S + "]\nIdioma=0\n").getBytes());
    assertEquals(0, s.resolveLanguage("es"));
    s.setPendingLanguage(1);
    // A pending value wins over both the INI and the locale.
    assertEquals(1, s.resolveLanguage("en"));
  }

  @Test
  public void xiaomiFamilyMatchesAnySubstring() {
    // Either argument may carry the family name; case and position inside the string do not
    // matter, and null arguments are accepted.
    assertTrue(isXiaomiFamily("XIAOMI", null) && isXiaomiFamily(null, "Redmi 9")
      && isXiaomiFamily("", "pocophone"));
    assertFalse(isXiaomiFamily("samsung", "galaxy") || isXiaomiFamily(null, null));
  }
}
