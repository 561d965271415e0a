/*
 * Chooses the game's language index (0 or 1) and stores it in two places: a small key=value
 * preferences file under the base directory, which holds a pending choice and a tip flag, and the
 * game's ini settings file. resolveLanguage checks the pending preference first, then the ini's
 * Idioma value, then the device locale. setPendingLanguage only records a choice.
 * applyPendingLanguage later rewrites the ini through decodeIni, replaceIniValue and
 * encodeWithBom, keeping its encoding and newline style, and then drops the pending entry. Both
 * files are written through writeAtomically, and the reading methods turn I/O failures into -1,
 * false or an empty map.
 */
package app.language;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LanguageSettings {
    /**
     * Matches a whole line of the form [name], with optional surrounding whitespace; group 1 is
     * everything between the outer brackets.
     */
    private static final Pattern sectionPattern = Pattern.compile("^\\s*\\[(.+)\\]\\s*$");
    /**
     * Matches the start of a key line: an optional single +, -, . or ! prefix, then a key that
     * does not begin with =, ; or whitespace, ending at the first = with trailing spaces trimmed,
     * so "+Idioma = 1" yields Idioma and ";Idioma=1" yields nothing.
     */
    private static final Pattern keyPattern = Pattern.compile("^\\s*[+\\-.!]?([^=;\\s][^=]*?)\\s*=");
    private final File baseDir;
    private final File prefsFile;

    public LanguageSettings(File baseDir) {
        this.baseDir = baseDir;
        // The preferences file lives in a ws subdirectory of the base directory; writeAtomically
        // creates that directory on the first save.
        prefsFile = new File(new File(baseDir, "ws"), "preferencias.txt");
    }

    public static int langIndexFromLocale(String locale) {
        // Any locale starting with es in any case maps to 1, e.g. "es_MX" gives 1, while "en_US",
        // an empty string or null give 0.
        return locale != null && locale.toLowerCase(Locale.ROOT).startsWith("es") ? 1 : 0;
    }

    public static boolean isXiaomiFamily(String manufacturer, String brand) {
        // Null parts count as empty, and both parts are lowercased and joined by a space so a
        // match in either field is found; the result is true when any of three fixed substrings
        // appears.
        String combined = ((manufacturer == null ? "" : manufacturer) + " " + (brand == null ? "" : brand)).toLowerCase(Locale.ROOT);
        if (combined.contains("xiaomi") || combined.contains("redmi")) {
            return true;
        }
        return combined.contains("poco");
    }

    public int resolveLanguage(String locale) {
        // A pending choice wins over the ini because it has not yet been written there; the locale
        // is only the fallback when neither source holds 0 or 1.
        int language = readPendingLanguage();
        if (language >= 0) {
            return language;
        }
        language = readIniLanguage();
        if (language >= 0) {
            return language;
        }
        return langIndexFromLocale(locale);
    }

    public File getSettingsFile() {
        return new File(baseDir, "UnrealGame/WinterRemake/WinterRemake/Saved/Config/Android/GameUserSettings.ini");
    }

    public int readIniLanguage() {
        try {
            String text = readIniText(getSettingsFile());
            if (text == null) {
                return -1;
            }
            String value = readIniValue(text, "/Script/WinterRemake.L2Options", "Idioma");
            // Only the exact strings 0 and 1 are accepted; any other value, or an absent key,
            // gives -1.
            if ("0".equals(value)) {
                return 0;
            }
            if ("1".equals(value)) {
                return 1;
            }
        } catch (IOException e) {
            return -1;
        }
        return -1;
    }

    public int readPendingLanguage() {
        // Any value other than 0 or 1, or a missing or unreadable preferences file, gives -1.
        String value = (String) loadPrefs().get("idioma_pendiente");
        if ("0".equals(value)) {
            return 0;
        }
        if ("1".equals(value)) {
            return 1;
        }
        return -1;
    }

    public boolean setPendingLanguage(int language) {
        Map map = this.loadPrefs();
        // Any language other than 1 is stored as 0.
        map.put("idioma_pendiente", language == 1 ? "1" : "0");
        return this.savePrefs(map);
    }

    /**
     * Writes the pending language into the game's ini and clears the pending entry.
     * Returns true only if the ini content actually changed.
     */
    public boolean applyPendingLanguage() {
        int pending = this.readPendingLanguage();
        if (pending < 0) {
            return false;
        }
        File file = this.getSettingsFile();
        try {
            // A missing ini is read as zero bytes, which decodeIni treats as UTF-8 without BOM, so
            // replaceIniValue builds a new file holding only the section header and the Idioma
            // line.
            byte[] bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // Files over 2097152 bytes are left alone, and the pending entry is kept.
            if (bytes.length > 2097152) {
                return false;
            }
            IniDocument iniDocument = decodeIni(bytes);
            if (iniDocument == null) {
                return false;
            }
            // pending is 0 or 1 here and the section and key are fixed, so the argument check in
            // replaceIniValue passes.
            String updated = replaceIniValue(iniDocument.text, iniDocument.newline,
                    "/Script/WinterRemake.L2Options", "Idioma", Integer.toString(pending));
            boolean unchanged = updated.equals(iniDocument.text);
            boolean changed = !unchanged;
            // An ini that already holds the value is not rewritten, but the pending entry is still
            // cleared.
            if (!unchanged) {
                writeAtomically(file, encodeWithBom(iniDocument, updated));
            }
            // The pending entry is removed only after the ini write succeeds; if the write throws,
            // the entry stays and a later call tries again.
            Map map = this.loadPrefs();
            map.remove("idioma_pendiente");
            this.savePrefs(map);
            return changed;
        } catch (IOException e) {
            return false;
        }
    }

    // encoding: 0 = UTF-8 without BOM, 1 = UTF-8 with BOM, 2 = UTF-16LE with BOM
    static IniDocument decodeIni(byte[] bytes) {
        String crlf = "\r\n";
        try {
            // Starts as UTF-8 with BOM and drops to 0 only when no BOM is found; FF FE selects
            // UTF-16LE and EF BB BF selects UTF-8, and offset skips the BOM bytes.
            int encoding = 1;
            int offset = 0;
            if (bytes.length >= 2 && (bytes[0] & 255) == 255 && (bytes[1] & 255) == 254) {
                encoding = 2;
                offset = 2;
            } else {
                // UTF-16BE is not supported
                if (bytes.length >= 2 && (bytes[0] & 255) == 254 && (bytes[1] & 255) == 255) {
                    return null;
                }
                if (bytes.length >= 3 && (bytes[0] & 255) == 239 && (bytes[1] & 255) == 187
                        && (bytes[2] & 255) == 191) {
                    offset = 3;
                } else {
                    encoding = 0;
                }
            }
            ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, bytes.length - offset);
            CharsetDecoder decoder = (encoding == 2 ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8).newDecoder();
            // REPORT makes malformed or unmappable input throw instead of being replaced, so bytes
            // that are not valid text yield null and the file is never rewritten.
            CodingErrorAction action = CodingErrorAction.REPORT;
            String text = decoder.onMalformedInput(action).onUnmappableCharacter(action).decode(buffer).toString();
            // A single CRLF anywhere makes CRLF the newline for the whole rewritten file.
            String newline = text.contains(crlf) ? crlf : "\n";
            return new IniDocument(text, newline, encoding);
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    static byte[] encodeWithBom(IniDocument iniDocument, String string) {
        byte[] encoded = string.getBytes(iniDocument.encoding == 2 ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8);
        int encoding = iniDocument.encoding;
        // Writes back the same BOM that decodeIni found, so a decode then encode round trip keeps
        // the file's format; -1,-2 and -17,-69,-65 are the signed forms of FF FE and EF BB BF.
        byte[] bom = encoding == 2 ? new byte[]{-1, -2} : (encoding == 1 ? new byte[]{-17, -69, -65} : new byte[]{});
        byte[] result = new byte[bom.length + encoded.length];
        System.arraycopy(bom, 0, result, 0, bom.length);
        System.arraycopy(encoded, 0, result, bom.length, encoded.length);
        return result;
    }

    public static void writeAtomically(File file, byte[] bytes) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("no se pudo crear " + parent.getName());
        }
        // The temporary file sits beside the target so the move stays within one directory, and
        // syncing before the move puts the full content on disk before it replaces the old file.
        File tempFile = new File(file.getPath() + ".tmp");
        try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
            fileOutputStream.write(bytes);
            fileOutputStream.getFD().sync();
        }
        try {
            Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Where an atomic move is unsupported, a plain replacing move is used, which gives up
            // the atomic guarantee.
            Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void markBatteryTipShown() {
        Map map = this.loadPrefs();
        // The flag is stored as 1, and isBatteryTipShown treats only that exact value as shown.
        map.put("consejo_bateria", "1");
        this.savePrefs(map);
    }

    public boolean isBatteryTipShown() {
        return "1".equals(this.loadPrefs().get("consejo_bateria"));
    }

    private static String readIniText(File file) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        // Unlike a missing file, an oversized or undecodable one throws; readIniLanguage maps both
        // of these outcomes to -1.
        if (file.length() > 2097152L) {
            throw new IOException("ini muy grande");
        }
        IniDocument iniDocument = decodeIni(Files.readAllBytes(file.toPath()));
        if (iniDocument == null) {
            throw new IOException("ini ilegible");
        }
        return iniDocument.text;
    }

    // Preferences are stored as plain "key=value" lines.
    private Map loadPrefs() {
        Map map = new LinkedHashMap<>();
        try {
            // A file over 4096 bytes is read as empty, so the next savePrefs replaces it with only
            // the entries set since then.
            if (this.prefsFile.isFile() && this.prefsFile.length() <= 4096L) {
                byte[] bytes = Files.readAllBytes(this.prefsFile.toPath());
                for (String line : new String(bytes, StandardCharsets.UTF_8).split("\r?\n")) {
                    int separator = line.indexOf('=');
                    // Lines with no = or starting with one are skipped; a repeated key keeps its
                    // first position in the LinkedHashMap but takes its last value.
                    if (separator > 0) {
                        String key = line.substring(0, separator).trim();
                        map.put(key, line.substring(separator + 1).trim());
                    }
                }
            }
            return map;
        } catch (IOException e) {
            // On a read error the partly filled map is discarded, so callers see no preferences at
            // all.
            map.clear();
            return map;
        }
    }

    private boolean savePrefs(Map map) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            Iterator iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                // Entries are written in the map's iteration order, one per line ending in \n, and
                // loadPrefs splits them back at the first =.
                stringBuilder.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
            }
            writeAtomically(this.prefsFile, stringBuilder.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sets key=value in the given section, replacing the first occurrence of the key and
     * dropping any later duplicates. Adds the key (and the section, if missing) otherwise.
     */
    static String replaceIniValue(String text, String newline, String section, String key, String value) {
        // Section and key may only hold letters, digits, _, . and /, and the value only letters,
        // digits, _, . and - up to 40 characters, so no inserted text can contain =, brackets or a
        // line break.
        if (!Pattern.matches("[A-Za-z0-9_./]{1,80}", section) || !Pattern.matches("[A-Za-z0-9_./]{1,80}", key)
                || !Pattern.matches("[A-Za-z0-9_.-]{0,40}", value)) {
            throw new IllegalArgumentException("cambio de ini inv\u00e1lido");
        }
        ArrayList<String> lines = new ArrayList<>(Arrays.asList(text.split("\r?\n", -1)));
        // Splitting with limit -1 keeps a trailing empty string when the text ends in a newline;
        // dropping it stops the rewrite from adding an extra blank line, e.g. "a\n" stays "a\n".
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        ArrayList<String> output = new ArrayList<>();
        // insertAfter tracks the last header or non-blank line of the target section, so an absent
        // key goes after the section's content and before its trailing blank lines; for [S], A=1,
        // blank, [T] it ends at 1 and the key is inserted at index 2.
        int insertAfter = -1;
        String currentSection = null;
        boolean replaced = false;
        for (String line : lines) {
            String lineSection = parseSection(line);
            if (lineSection != null) {
                output.add(line);
                if (lineSection.equalsIgnoreCase(section)) {
                    insertAfter = output.size() - 1;
                }
                currentSection = lineSection;
                continue;
            }
            if (currentSection != null && currentSection.equalsIgnoreCase(section)) {
                String lineKey = parseKey(line);
                if (lineKey != null && lineKey.equalsIgnoreCase(key)) {
                    if (!replaced) {
                        // The first match is replaced in place by key=value with no prefix or
                        // spacing; later matches reach the continue and are dropped.
                        output.add(key + "=" + value);
                        insertAfter = output.size() - 1;
                        replaced = true;
                    }
                    continue;
                }
                if (!line.trim().isEmpty()) {
                    insertAfter = output.size();
                }
                output.add(line);
                continue;
            }
            output.add(line);
        }
        if (!replaced) {
            if (insertAfter >= 0) {
                output.add(insertAfter + 1, key + "=" + value);
            } else {
                // When the section is missing, a blank line is put before the new header unless
                // the text already ends in one; empty text gets no blank line.
                if (!output.isEmpty() && !output.get(output.size() - 1).trim().isEmpty()) {
                    output.add("");
                }
                output.add("[" + section + "]");
                output.add(key + "=" + value);
            }
        }
        StringBuilder builder = new StringBuilder();
        // Every line, including the last, ends with the document's newline, so mixed line endings
        // come out uniform.
        for (String line : output) {
            builder.append(line);
            builder.append(newline);
        }
        return builder.toString();
    }

    // Returns the last value of the key within the section, or null.
    static String readIniValue(String text, String section, String key) {
        // Duplicates resolve opposite to replaceIniValue's first-match rule, though after a
        // rewrite only one key line remains; the value is everything after the first = on the
        // line, trimmed, so "+Idioma = 1" yields 1.
        String result = null;
        String currentSection = null;
        for (String line : text.split("\r?\n", -1)) {
            String lineSection = parseSection(line);
            if (lineSection != null) {
                currentSection = lineSection;
            } else if (currentSection != null && currentSection.equalsIgnoreCase(section)) {
                String lineKey = parseKey(line);
                if (lineKey != null && lineKey.equalsIgnoreCase(key)) {
                    result = line.substring(line.indexOf('=') + 1).trim();
                }
            }
        }
        return result;
    }

    private static String parseKey(String string) {
        Matcher matcher = keyPattern.matcher(string);
        // With find and the ^ anchor only the start of the line is examined, so text after the
        // first = plays no part in the key.
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    private static String parseSection(String string) {
        Matcher matcher = sectionPattern.matcher(string);
        // matches requires the whole line to be a bracketed name, so "[S] ; note" is not taken as
        // a section header.
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Carries the decoded text together with the newline and encoding code found in the original
     * bytes, so replaceIniValue and encodeWithBom can write the file back in the same form.
     */
    static final class IniDocument {
        final String text;
        final String newline;
        final int encoding;

        IniDocument(String text, String newline, int encoding) {
            this.text = text;
            this.newline = newline;
            this.encoding = encoding;
        }
    }

}
