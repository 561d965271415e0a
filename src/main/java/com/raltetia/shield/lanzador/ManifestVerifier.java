/*
 * Validates an update manifest delivered as an ES256 token, together with a file list and, later,
 * a chunk index. verifyManifest runs JwtVerifier.verify, validateClaims and the platform, tenant
 * and sequence checks. It then hashes the raw list bytes against the signed lista_h and parses
 * them with parseEntries before it builds a Manifest. verifyIndex must be called afterwards with
 * that Manifest: it hashes the index against the signed indice_h, checks each file against the
 * list entry at the same position and fills in the manifest's chunkSize and files.
 */
package com.raltetia.shield.lanzador;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Parser y verificador del manifiesto WS-U: claims firmados+hasheados,
 * lista canónica, rutas y regla anti-rollback.
 */
public abstract class ManifestVerifier {

    /**
     * code is the reason key; the message appends an optional detail after it.
     */
    public static final class ManifestException extends Exception {
        public final String code;
        public ManifestException(String code, String detail) {
            super(detail == null ? code : code + ": " + detail);
            this.code = code;
        }
    }

    /**
     * One line of the canonical list: a lowercase hex SHA-256, a byte size and a relative path.
     */
    public static final class ManifestEntry {
        public final String hash;
        public final long size;
        public final String path;
        ManifestEntry(String hash, long size, String path) {
            this.hash = hash;
            this.size = size;
            this.path = path;
        }
    }

    /**
     * One path segment: 1 to 100 characters drawn from ASCII letters, digits, space and the
     * punctuation ._+()- .
     */
    private static final java.util.regex.Pattern NAME_PATTERN =
        java.util.regex.Pattern.compile("^[A-Za-z0-9._+()\\- ]{1,100}$");
    /**
     * Device names reserved on Windows, in any case and with any extension, such as CON, lpt3 or
     * nul.txt.
     */
    private static final java.util.regex.Pattern RESERVED_NAME_PATTERN =
        java.util.regex.Pattern.compile("^(con|prn|aux|nul|com[1-9]|lpt[1-9])(\\..*)?$",
            java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * The groups are hash, size and path; the size form excludes '+' and leading zeros and stops
     * at 15 digits, so the largest size is 999999999999999.
     */
    private static final java.util.regex.Pattern LINE_PATTERN =
        java.util.regex.Pattern.compile("^([0-9a-f]{64}) (0|[1-9][0-9]{0,14}) (.+)$");

    /** Orden de las rutas. Como las rutas válidas son solo ASCII, el
     * orden de String coincide con el orden por bytes UTF-8. */
    private static int compareStrings(String a, String b) {
        return a.compareTo(b);
    }

    public static boolean isSafePath(String path) {
        // Whole paths are capped at 240 characters on top of the 100-character limit per segment.
        if (path == null || path.isEmpty() || path.length() > 240) {
            return false;
        }
        // Limit -1 keeps empty segments, which fail NAME_PATTERN, so a leading, trailing or
        // doubled slash rejects the path; backslashes are not in the allowed set at all.
        for (String segment : path.split("/", -1)) {
            if (!NAME_PATTERN.matcher(segment).matches()
                || segment.equals(".") || segment.equals("..")
                || RESERVED_NAME_PATTERN.matcher(segment).matches()
                || segment.endsWith(".") || segment.endsWith(" ")) {
                return false;
            }
        }
        return true;
    }

    /** Parsea la lista canónica. Estricta: líneas "64hex SP décimal
     * SP ruta\n", LF (nunca CR/CRLF), rutas válidas y ORDEN ESTRICTO
     * sin duplicados. Tamaños: sin '+', sin ceros a la izquierda,
     * hasta 15 dígitos. null si no es canónica. */
    public static List<ManifestEntry> parseEntries(String text) {
        // Every line, the last one included, must end in LF, so an empty text or a missing final
        // LF is not canonical.
        if (text.isEmpty() || !text.endsWith("\n")) {
            return null;
        }
        List<ManifestEntry> entries = new ArrayList<ManifestEntry>();
        String lastPath = null;
        // Dropping the final LF before splitting with limit -1 turns any blank line, including a
        // doubled final LF, into an empty string that fails LINE_PATTERN.
        String[] lines = text.substring(0, text.length() - 1).split("\n", -1);
        for (String line : lines) {
            java.util.regex.Matcher matcher = LINE_PATTERN.matcher(line);
            // A CR left over from CRLF endings makes the line fail to match.
            if (!matcher.matches() || !isSafePath(matcher.group(3))) {
                return null;
            }
            // Each path must sort strictly after the previous one, so a repeated path (comparison
            // 0) or any line out of order rejects the whole list.
            if (lastPath != null && compareStrings(matcher.group(3), lastPath) <= 0) {
                return null;
            }
            entries.add(new ManifestEntry(
                matcher.group(1),
                Long.parseLong(matcher.group(2)),
                matcher.group(3)));
            lastPath = matcher.group(3);
        }
        return entries;
    }

    /**
     * Returns the digest as unpadded base64url, 43 characters for 32 bytes, which is the form the
     * signed lista_h and indice_h claims use.
     */
    public static String sha256Base64Url(byte[] data) {
        try {
            return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lowercase hex form, matching the hash column of the list and the chunk hashes in the index.
     */
    public static String sha256Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder out = new StringBuilder(64);
            for (byte b : digest) {
                // Locale.ROOT keeps the formatting independent of the default locale.
                out.append(String.format(java.util.Locale.ROOT, "%02x", b & 0xFF));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Holds the validated claims plus the parsed list; chunkSize and files stay 0 and null until
     * verifyIndex succeeds.
     */
    public static final class Manifest {
        public final long version;
        public final long sequence;
        public final long minFrom;
        public final long totalSize;
        public final long issuedAt;
        public final long expiresAt;
        public final String tenant;
        public final String platform;
        public final String listHash;
        public final String indexHash;
        public final List<ManifestEntry> entries;
        // Plano de trozos (rellenado por verifyIndex):
        public int chunkSize;
        public List<ManifestFile> files;

        Manifest(Map<String, Object> claims, List<ManifestEntry> entries)
            throws JsonParser.JsonException {
            version = JsonParser.getLong(claims, "ver");
            sequence = JsonParser.getLong(claims, "seq");
            minFrom = JsonParser.getLong(claims, "min_from");
            totalSize = JsonParser.getLong(claims, "total");
            issuedAt = JsonParser.getLong(claims, "iat");
            expiresAt = JsonParser.getLong(claims, "exp");
            tenant = JsonParser.getString(claims, "tenant");
            platform = JsonParser.getString(claims, "plat");
            listHash = JsonParser.getString(claims, "lista_h");
            // indexHash is null when the manifest signed no index, and verifyIndex then refuses.
            indexHash = claims.containsKey("indice_h")
                ? JsonParser.getString(claims, "indice_h") : null;
            this.entries = entries;
        }
    }

    public static final class ManifestFile {
        public final String path;
        public final long size;
        public final String sha256;
        public final String[] chunkHashes;
        ManifestFile(String path, long size, String sha256, String[] chunkHashes) {
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
            this.chunkHashes = chunkHashes;
        }
    }

    /** Tamaño de trozo válido: potencia de 2 en [1024 B, 64 MiB]. */
    private static boolean isValidChunkSize(long size) {
        // A power of two has a single bit set, so size & (size - 1) is zero: 4096 passes, while
        // 3072 leaves 2048 and fails.
        return size >= 1024 && size <= 64L * 1024 * 1024 && (size & (size - 1)) == 0;
    }

    private static final java.util.regex.Pattern BASE64URL43_PATTERN =
        java.util.regex.Pattern.compile("^[A-Za-z0-9_-]{43}$");
    private static final java.util.regex.Pattern HEX64_PATTERN =
        java.util.regex.Pattern.compile("^[0-9a-f]{64}$");

    /**
     * Checks types and ranges only; verifyManifest matches platform and tenant against the
     * configuration afterwards.
     */
    static void validateClaims(Map<String, Object> claims) throws ManifestException {
        // Tipos y rangos: longs no negativos; total NO se acota arriba.
        try {
            if (!"WinterRemake".equals(claims.get("prod"))) {
                throw new ManifestException("bad_claims", "prod");
            }
            Object platform = claims.get("plat");
            // Both platforms are accepted here; verifyManifest then narrows the check to android.
            if (!"win64".equals(platform) && !"android".equals(platform)) {
                throw new ManifestException("bad_claims", "plat");
            }
            String tenant = JsonParser.getString(claims, "tenant");
            if (tenant.isEmpty() || tenant.length() > 32) {
                throw new ManifestException("bad_claims", "tenant");
            }
            long version = JsonParser.getLong(claims, "ver");
            long sequence = JsonParser.getLong(claims, "seq");
            long minFrom = JsonParser.getLong(claims, "min_from");
            // min_from may not exceed ver, so ver 5 with min_from 6 fails.
            if (version < 0 || sequence < 0 || minFrom < 0 || minFrom > version) {
                throw new ManifestException("bad_claims", "ver/seq/min_from");
            }
            if (!BASE64URL43_PATTERN.matcher(JsonParser.getString(claims, "lista_h")).matches()) {
                throw new ManifestException("bad_claims", "lista_h");
            }
            // lista_n must lie between 1 and 200000, so an empty list never validates.
            long listCount = JsonParser.getLong(claims, "lista_n");
            long total = JsonParser.getLong(claims, "total");
            if (listCount < 1 || listCount > 200000 || total < 0) {
                throw new ManifestException("bad_claims", "lista_n/total");
            }
            // indice_h is optional, but when it is present it must be a 43-character base64url
            // string; JSON null fails.
            if (claims.containsKey("indice_h")) {
                Object index = claims.get("indice_h");
                if (!(index instanceof String)
                    || !BASE64URL43_PATTERN.matcher((String) index).matches()) {
                    throw new ManifestException("bad_claims", "indice_h");
                }
            }
        } catch (JsonParser.JsonException e) {
            throw new ManifestException("bad_claims", e.getMessage());
        }
    }

    /**
     * Verifica el manifiesto completo: firma, claims, plataforma,
     * tenant, regla anti-rollback, hash de la lista, parse estricto
     * y contadores.
     */
    public static Manifest verifyManifest(
        String manifestBytesText,
        byte[] listBytes,
        LauncherConfig config,
        java.security.PublicKey publicKey,
        long lastInstalledSequence,
        long nowSeconds
    ) throws ManifestException {
        Map<String, Object> claims;
        try {
            // JWT failures keep their own code, such as bad_sig or expired, as the manifest code.
            claims = JwtVerifier.verify(
                manifestBytesText, "WS-U", config.keyId, publicKey, nowSeconds);
        } catch (JwtVerifier.JwtException e) {
            throw new ManifestException(e.code, null);
        }
        validateClaims(claims);
        if (!"android".equals(claims.get("plat"))) {
            throw new ManifestException("plat", null);
        }
        if (!config.tenant.equals(claims.get("tenant"))) {
            throw new ManifestException("tenant", null);
        }
        // The cast holds because validateClaims has already confirmed that seq is a Long.
        long sequence = (Long) claims.get("seq");
        // Equal sequences pass, so the installed manifest can be verified again: with the last
        // sequence at 7, seq 7 passes and seq 6 is a rollback.
        if (sequence < lastInstalledSequence) {
            throw new ManifestException("rollback", "seq " + sequence + " < " + lastInstalledSequence);
        }
        // The list is hashed as raw bytes before it is decoded or parsed, so parsing only runs on
        // the exact list the manifest signed.
        if (!sha256Base64Url(listBytes).equals(claims.get("lista_h"))) {
            throw new ManifestException("lista", "hash");
        }
        List<ManifestEntry> entries = parseEntries(new String(listBytes, StandardCharsets.UTF_8));
        long runningTotal = 0;
        if (entries != null) {
            for (ManifestEntry entry : entries) {
                runningTotal += entry.size;
            }
        }
        // The entry count and the summed sizes must match lista_n and total; for example, sizes 10
        // and 0 need lista_n 2 and total 10.
        if (entries == null
            || entries.size() != (Long) claims.get("lista_n")
            || runningTotal != (Long) claims.get("total")) {
            throw new ManifestException("lista", "forma");
        }
        try {
            // The Manifest constructor reads the claims again, and a getter failure there maps to
            // bad_claims.
            return new Manifest(claims, entries);
        } catch (JsonParser.JsonException e) {
            throw new ManifestException("bad_claims", e.getMessage());
        }
    }

    /**
     * Verifica el índice de trozos contra el hash firmado y la lista
     * del manifiesto; rellena chunkSize y files.
     */
    public static void verifyIndex(byte[] indexBytes, Manifest manifest)
        throws ManifestException {
        // Needs a Manifest returned by verifyManifest; one without indice_h cannot accept an
        // index.
        if (manifest.indexHash == null) {
            throw new ManifestException("indice", "el manifiesto no firmó un índice de trozos");
        }
        if (!sha256Base64Url(indexBytes).equals(manifest.indexHash)) {
            throw new ManifestException("indice", "no es el que firmó el manifiesto");
        }
        try {
            Map<String, Object> index = JsonParser.asObject(
                JsonParser.parse(indexBytes, 294912));
            if (JsonParser.getLong(index, "v") != 1) {
                throw new ManifestException("indice", "versión");
            }
            long chunkSize = JsonParser.getLong(index, "tam");
            if (!isValidChunkSize(chunkSize)) {
                throw new ManifestException("indice", "tam");
            }
            List<Object> files = JsonParser.getList(index, "archivos");
            // Files are matched to list entries by position, so the index must list them in the
            // same number and order.
            if (files.size() != manifest.entries.size()) {
                throw new ManifestException("indice", "cantidad");
            }
            List<ManifestFile> chunkPlan = new ArrayList<ManifestFile>(files.size());
            for (int i = 0; i < files.size(); i++) {
                Map<String, Object> fileObject = JsonParser.asObject(files.get(i));
                ManifestEntry entry = manifest.entries.get(i);
                String path = JsonParser.getString(fileObject, "ruta");
                String hash = JsonParser.getString(fileObject, "hash");
                long size = JsonParser.getLong(fileObject, "size");
                // Plano ligado 1:1 a la lista canónica verificada.
                if (!path.equals(entry.path) || size != entry.size
                    || !hash.equals(entry.hash) || !isSafePath(path)) {
                    throw new ManifestException("indice", "no coincide con la lista en " + entry.path);
                }
                List<Object> chunkValues = JsonParser.getList(fileObject, "trozos");
                // The chunk count is the size divided by chunkSize, rounded up: a 10000-byte file
                // with 4096-byte chunks needs (10000 + 4095) / 4096 = 3 hashes, and an empty file
                // needs none.
                long chunkCount = entry.size == 0 ? 0 : (entry.size + chunkSize - 1) / chunkSize;
                if (chunkValues.size() != chunkCount) {
                    throw new ManifestException("indice", "trozos de " + entry.path);
                }
                String[] chunkHashes = new String[chunkValues.size()];
                for (int j = 0; j < chunkHashes.length; j++) {
                    // Each chunk hash must be 64 lowercase hex characters; JSON null or a number
                    // fails.
                    if (!(chunkValues.get(j) instanceof String)
                        || !HEX64_PATTERN.matcher((String) chunkValues.get(j)).matches()) {
                        throw new ManifestException("indice", "trozo mal formado en " + entry.path);
                    }
                    chunkHashes[j] = (String) chunkValues.get(j);
                }
                chunkPlan.add(new ManifestFile(path, size, hash, chunkHashes));
            }
            // The fields are assigned only after every file passes, so a failure leaves any
            // earlier chunkSize and files unchanged; the int cast is exact because chunkSize is at
            // most 64 MiB.
            manifest.chunkSize = (int) chunkSize;
            manifest.files = chunkPlan;
        } catch (JsonParser.JsonException e) {
            throw new ManifestException("indice", e.getMessage());
        }
    }
}
