/*
 * Turns a UTF-8 byte array into a tree of Map, List, String, Long, Boolean and the NULL sentinel,
 * and rejects anything outside a narrow JSON subset. The static parse method decodes the bytes
 * strictly and builds a private instance that holds the text, a cursor and an element counter. It
 * then runs one recursive descent through parseValue, which hands off to parseObject, parseArray,
 * parseString or parseNumber; each of these moves the shared position past what it consumed.
 * Errors surface as JsonException, whose message is a short code, and the asObject and get helpers
 * read the tree with type checks instead of raw casts.
 */
package com.raltetia.shield.lanzador;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parser JSON estricto. Miembros duplicados = error: un objeto con
 * dos "seq" no desempata, RECHAZA. Números: solo enteros de hasta
 * 2^53-1 en valor absoluto; fraccionales/exponenciales = error.
 * Sin NaN/Infinity/comentarios. Profundidad máxima 8.
 */
public final class JsonParser {

    /**
     * Carries only a short reason code as its message; JwtVerifier compares that message to tell
     * duplicate members apart from other parse failures.
     */
    public static final class JsonException extends Exception {
        public JsonException(String code) {
            super(code);
        }
    }

    /**
     * Stands for JSON null, so a member that is present but null can be told apart from a missing
     * key, for which Map.get returns Java null; compare it by identity.
     */
    public static final Object NULL = new Object() {
        @Override
        public String toString() { return "null"; }
    };

    /** Parsea texto JSON a DOM (Map / List / String / Long / Boolean /
     *  NULL). Duplicados de miembro = error. */
    public static Object parse(byte[] bytes, int maxElements) throws JsonException {
        String text;
        // The decoder is set to REPORT, so invalid or truncated UTF-8 sequences throw here instead
        // of being replaced by U+FFFD.
        try {
            text = StandardCharsets.UTF_8
                .newDecoder()
                .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(bytes))
                .toString();
        } catch (java.nio.charset.CharacterCodingException e) {
            throw new JsonException("utf8");
        }
        // Un BOM al inicio se rechaza.
        if (!text.isEmpty() && text.charAt(0) == '\uFEFF') {
            throw new JsonException("bom");
        }
        // A fresh instance per call holds the cursor and the element count, so separate parses
        // share no state.
        JsonParser parser = new JsonParser(text, maxElements);
        parser.skipWhitespace();
        Object value = parser.parseValue(0);
        parser.skipWhitespace();
        // Anything other than whitespace after the first complete value is rejected; two values
        // such as {} {} fail here.
        if (parser.position < parser.text.length()) {
            throw new JsonException("sobrante");
        }
        return value;
    }

    /**
     * Checks the runtime type before the unchecked cast; maps built by parseObject only ever
     * receive String keys produced by parseString.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> asObject(Object value) throws JsonException {
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        throw new JsonException("se esperaba un objeto");
    }

    /**
     * A missing key and a key holding JSON null both fail, because neither is a String.
     */
    public static String getString(Map<String, Object> object, String key)
        throws JsonException {
        Object value = object.get(key);
        if (value instanceof String) {
            return (String) value;
        }
        throw new JsonException("se esperaba un texto en " + key);
    }

    /**
     * Numbers in the tree are always Long, so any integer member matches; a boolean, a string or
     * NULL fails.
     */
    public static long getLong(Map<String, Object> object, String key)
        throws JsonException {
        Object value = object.get(key);
        if (value instanceof Long) {
            return (Long) value;
        }
        throw new JsonException("se esperaba un entero en " + key);
    }

    @SuppressWarnings("unchecked")
    public static List<Object> getList(Map<String, Object> object, String key)
        throws JsonException {
        Object value = object.get(key);
        if (value instanceof List) {
            return (List<Object>) value;
        }
        throw new JsonException("se esperaba una lista en " + key);
    }

    // -- implementación --

    private final String text;
    /**
     * Upper bound on the values that countElement may count, chosen by the caller for each
     * document.
     */
    private final int maxElements;
    private int position;
    /**
     * Counts every value that parseValue starts, containers included; object keys are not counted.
     */
    private int elementCount;

    private JsonParser(String text, int maxElements) {
        this.text = text;
        this.maxElements = maxElements;
    }

    /**
     * Only the four JSON whitespace characters are skipped; other Unicode spaces reach the value
     * parser and fail there.
     */
    private void skipWhitespace() {
        while (position < text.length()) {
            char c = text.charAt(position);
            if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                position++;
            } else {
                break;
            }
        }
    }

    /**
     * The counter is incremented before the comparison, so with maxElements 2 the third value
     * throws; {"a":1} uses two, the object and the 1.
     */
    private void countElement() throws JsonException {
        if (++elementCount > maxElements) {
            throw new JsonException("demasiados_elementos");
        }
    }

    /**
     * Depth 0 is the top-level value and each container passes depth + 1 to its children, so a
     * value at depth 9 is refused. Nine nested arrays around a number fail, while nine nested
     * empty arrays pass, because the innermost one never calls parseValue.
     */
    private Object parseValue(int depth) throws JsonException {
        if (depth > 8) {
            throw new JsonException("profundidad");
        }
        if (position >= text.length()) {
            throw new JsonException("fin");
        }
        char c = text.charAt(position);
        // The value is counted before the dispatch, so even a token that then fails uses up one
        // element.
        countElement();
        if (c == '{') return parseObject(depth);
        if (c == '[') return parseArray(depth);
        if (c == '"') return parseString();
        if (c == '-' || (c >= '0' && c <= '9')) return parseNumber();
        // The literals are matched by prefix only; characters right after them, as in truex, are
        // left for the caller's separator check or trailing check to reject.
        if (text.startsWith("true", position)) {
            position += 4;
            return Boolean.TRUE;
        }
        if (text.startsWith("false", position)) {
            position += 5;
            return Boolean.FALSE;
        }
        if (text.startsWith("null", position)) {
            position += 4;
            return NULL;
        }
        throw new JsonException("token");
    }

    /**
     * Entered with position on '{'; LinkedHashMap keeps members in document order.
     */
    private Map<String, Object> parseObject(int depth) throws JsonException {
        Map<String, Object> members = new LinkedHashMap<String, Object>();
        position++;
        skipWhitespace();
        // The empty object is handled here because the loop below demands a key first, so a
        // trailing comma before '}' fails with clave.
        if (position < text.length() && text.charAt(position) == '}') {
            position++;
            return members;
        }
        while (true) {
            skipWhitespace();
            if (position >= text.length() || text.charAt(position) != '"') {
                throw new JsonException("clave");
            }
            String key = parseString();
            if (members.containsKey(key)) {
                throw new JsonException("miembro_duplicado");
            }
            skipWhitespace();
            if (position >= text.length() || text.charAt(position) != ':') {
                throw new JsonException("dos_puntos");
            }
            position++;
            skipWhitespace();
            members.put(key, parseValue(depth + 1));
            skipWhitespace();
            if (position >= text.length()) {
                throw new JsonException("fin");
            }
            // The separator is consumed before it is examined, so after '}' the position already
            // points past the object.
            char separator = text.charAt(position++);
            if (separator == '}') {
                return members;
            }
            if (separator != ',') {
                throw new JsonException("coma");
            }
        }
    }

    /**
     * Mirrors parseObject: an empty-array shortcut, then a value followed by ',' or ']'; [1,]
     * fails because ']' does not start a value.
     */
    private List<Object> parseArray(int depth) throws JsonException {
        List<Object> items = new ArrayList<Object>();
        position++;
        skipWhitespace();
        if (position < text.length() && text.charAt(position) == ']') {
            position++;
            return items;
        }
        while (true) {
            skipWhitespace();
            items.add(parseValue(depth + 1));
            skipWhitespace();
            if (position >= text.length()) {
                throw new JsonException("fin");
            }
            char separator = text.charAt(position++);
            if (separator == ']') {
                return items;
            }
            if (separator != ',') {
                throw new JsonException("coma");
            }
        }
    }

    /**
     * Entered on the opening quote; it returns the decoded text with position just past the
     * closing quote.
     */
    private String parseString() throws JsonException {
        StringBuilder out = new StringBuilder();
        position++;
        while (position < text.length()) {
            char c = text.charAt(position++);
            if (c == '"') {
                return out.toString();
            } else if (c < 0x20) {
                throw new JsonException("control");
            } else if (c != '\\') {
                out.append(c);
            } else {
                if (position >= text.length()) {
                    throw new JsonException("escape");
                }
                char escape = text.charAt(position++);
                switch (escape) {
                    case '"': out.append('"'); break;
                    case '\\': out.append('\\'); break;
                    case '/': out.append('/'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u': {
                        // Exactly four hex digits are required, and Character.digit accepts them
                        // in upper or lower case.
                        if (position + 4 > text.length()) {
                            throw new JsonException("escape");
                        }
                        int code = 0;
                        for (int i = 0; i < 4; i++) {
                            int digit = Character.digit(text.charAt(position++), 16);
                            if (digit < 0) {
                                throw new JsonException("escape");
                            }
                            code = code * 16 + digit;
                        }
                        out.append((char) code);
                        break;
                    }
                    default:
                        throw new JsonException("escape");
                }
            }
        }
        throw new JsonException("cadena_sin_cerrar");
    }

    private Long parseNumber() throws JsonException {
        // Solo enteros de hasta 2^53-1 en valor absoluto; fraccionales
        // y exponenciales = error.
        int start = position;
        if (text.charAt(position) == '-') {
            position++;
        }
        // A lone '-' at the end of the input is rejected here; a '-' followed by a non-digit is
        // rejected in the else branch below.
        if (position >= text.length()) {
            throw new JsonException("numero");
        }
        // A leading 0 ends the integer part, so 012 yields 0 and leaves 12 behind, where it fails
        // as trailing text or as a bad separator.
        if (text.charAt(position) == '0') {
            position++;
        } else if (text.charAt(position) >= '1' && text.charAt(position) <= '9') {
            while (position < text.length()
                && text.charAt(position) >= '0' && text.charAt(position) <= '9') {
                position++;
            }
        } else {
            throw new JsonException("numero");
        }
        if (position < text.length()
            && (text.charAt(position) == '.'
                || text.charAt(position) == 'e' || text.charAt(position) == 'E')) {
            throw new JsonException("no_entero");
        }
        String digits = text.substring(start, position);
        // The length test runs first, so Long.parseLong never sees more than 17 characters, a sign
        // plus 16 digits, which cannot overflow a long.
        if (digits.length() > 17) {
            throw new JsonException("numero_grande");
        }
        long value = Long.parseLong(digits);
        // 9007199254740992 has 16 digits and passes the length test but is rejected here;
        // -9007199254740991 is the smallest value accepted.
        if (Math.abs(value) > 9007199254740991L) {
            throw new JsonException("numero_grande");
        }
        return value;
    }
}
