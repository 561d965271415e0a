/*
 * Checks a compact JWS token signed with ES256 and returns its claims only when every structural,
 * signature and time check passes. verify splits the token and decodes each part with the strict
 * decodeBase64Url, then parses the header with JsonParser. It verifies the signature over the
 * first two segments after rawSignatureToDer converts the raw r||s value to DER, and only then
 * parses the payload and checks iat and exp. toEcPublicKey builds the key that verify expects from
 * JWK coordinates, and failures are reported as a JwtException carrying a short code.
 */
package com.raltetia.shield.lanzador;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Base64;
import java.util.Map;

/**
 * Verificador JWS COMPACTO ES256 ESTRICTO. Rechaza: alg ≠ ES256,
 * cabeceras con campos extra, typ ≠, firma de longitud ≠ 64,
 * base64url con padding =/espacios/'+','/', duplicados, y token
 * > 32 KiB antes de parsear nada. Comprueba firma ANTES de
 * interpretar los claims.
 */
public abstract class JwtVerifier {

    public static final class JwtException extends Exception {
        /**
         * Machine-readable reason, also used as the message; ManifestVerifier copies it into its
         * own exception.
         */
        public final String code;
        public JwtException(String code) {
            super(code);
            this.code = code;
        }
    }

    private static final java.util.regex.Pattern BASE64URL_PATTERN =
        java.util.regex.Pattern.compile("^[A-Za-z0-9_-]*$");
    private static final java.util.regex.Pattern KID_PATTERN =
        java.util.regex.Pattern.compile("^[A-Za-z0-9_-]{1,32}$");

    /** Decodifica base64url ESTRICTO: solo [A-Za-z0-9_-], sin
     * padding =, sin espacios; cualquier otra cosa → null. */
    public static byte[] decodeBase64Url(String text) {
        // The regex runs first, so padding, whitespace and standard-alphabet characters are
        // rejected before decoding; an empty string passes and yields an empty array.
        if (text == null || !BASE64URL_PATTERN.matcher(text).matches()) {
            return null;
        }
        byte[] decoded;
        try {
            // Lengths that leave one stray character, such as five characters, make the decoder
            // throw and yield null.
            decoded = Base64.getUrlDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Rechazar cualquier entrada que NO fuera la codificación
        // canónica sin padding (Java lo acepta, pero el contrato
        // es estricto).
        String canonical = Base64.getUrlEncoder().withoutPadding().encodeToString(decoded);
        if (!canonical.equals(text)) {
            return null;
        }
        return decoded;
    }

    /** Construye una clave pública P-256 desde coordenadas del JWK. */
    public static java.security.PublicKey toEcPublicKey(String xBase64Url, String yBase64Url)
        throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
        byte[] x = decodeBase64Url(xBase64Url);
        byte[] y = decodeBase64Url(yBase64Url);
        // Each coordinate must be exactly 32 bytes, the P-256 field size, so a coordinate sent
        // with its leading zero byte stripped is refused.
        if (x == null || y == null || x.length != 32 || y.length != 32) {
            throw new IllegalArgumentException("jwk P-256 inválido");
        }
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec("secp256r1"));
        java.security.spec.ECParameterSpec ecSpec =
            params.getParameterSpec(java.security.spec.ECParameterSpec.class);
        // Signum 1 reads both byte arrays as unsigned big-endian integers.
        ECPoint point = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
        return KeyFactory.getInstance("EC")
            .generatePublic(new ECPublicKeySpec(point, ecSpec));
    }

    /** Codifica una mitad (32 bytes) de la firma cruda r||s como
     * entero DER sin signo. */
    private static byte[] toDerInteger(byte[] raw, int offset) {
        // offset selects r (0) or s (32) within the 64-byte raw signature.
        int start = offset;
        int end = offset + 32;
        // Quitar ceros a la izquierda conservando al menos 1 byte.
        while (start < end - 1 && raw[start] == 0) {
            start++;
        }
        // DER integers are signed, so a leading byte with the top bit set gets a 0x00 prefix: a
        // half starting 00 00 81 keeps 30 bytes and grows to 31.
        boolean pad = (raw[start] & 0x80) != 0;
        byte[] out = new byte[(end - start) + (pad ? 1 : 0)];
        System.arraycopy(raw, start, out, pad ? 1 : 0, end - start);
        return out;
    }

    /** Convierte la firma cruda r||s (64 bytes) a DER, que es lo que
     * Signature de Java espera para ECDSA. */
    static byte[] rawSignatureToDer(byte[] raw) {
        byte[] r = toDerInteger(raw, 0);
        byte[] s = toDerInteger(raw, 32);
        // Each integer is at most 33 bytes, so the body is at most 2+33+2+33 = 70 bytes and fits
        // the single-byte short length form stored in der[1].
        int bodyLength = 2 + r.length + 2 + s.length;
        byte[] der = new byte[2 + bodyLength];
        der[0] = 0x30;
        der[1] = (byte) bodyLength;
        der[2] = 0x02;
        der[3] = (byte) r.length;
        System.arraycopy(r, 0, der, 4, r.length);
        der[4 + r.length] = 0x02;
        der[5 + r.length] = (byte) s.length;
        System.arraycopy(s, 0, der, 6 + r.length, s.length);
        return der;
    }

    /** Verifica un JWT y devuelve los claims (DOM). Lanza
     *  JwtException con el código = motivo de rechazo. */
    public static Map<String, Object> verify(
        String token,
        String expectedType,
        String expectedKeyId,
        java.security.PublicKey publicKey,
        long nowSeconds
    ) throws JwtException {
        // Size is bounded before any decoding or parsing takes place.
        if (token == null || token.length() > 32768) {
            throw new JwtException("too_big");
        }
        // Limit -1 keeps trailing empty strings, so a.b. gives three parts with an empty third and
        // is rejected as malformed, as is any token with four or more parts.
        String[] segments = token.split("\\.", -1);
        if (segments.length != 3 || segments[0].isEmpty()
            || segments[1].isEmpty() || segments[2].isEmpty()) {
            throw new JwtException("malformed");
        }
        byte[] header = decodeBase64Url(segments[0]);
        byte[] payload = decodeBase64Url(segments[1]);
        byte[] signature = decodeBase64Url(segments[2]);
        if (header == null || payload == null || signature == null) {
            throw new JwtException("malformed");
        }
        // The payload size is bounded now, although the payload is only parsed after the signature
        // passes.
        if (payload.length > 16384) {
            throw new JwtException("too_big");
        }
        Map<String, Object> headerObject;
        try {
            // The header gets its own 2048-element budget; a duplicate member maps to dup_member
            // and any other parse error maps to bad_json.
            headerObject = JsonParser.asObject(JsonParser.parse(header, 2048));
        } catch (JsonParser.JsonException e) {
            String jsonCode = "miembro_duplicado".equals(e.getMessage())
                ? "dup_member" : "bad_json";
            throw new JwtException(jsonCode);
        }
        java.util.TreeSet<String> headerFields =
            new java.util.TreeSet<String>(headerObject.keySet());
        // Comparing the text of the sorted key set demands exactly the members alg, kid and typ,
        // no more and no fewer.
        if (!headerFields.toString().equals("[alg, kid, typ]")) {
            throw new JwtException("bad_header");
        }
        if (!"ES256".equals(headerObject.get("alg"))) {
            throw new JwtException("bad_alg");
        }
        // expectedType must not be null, because equals is called on it.
        if (!expectedType.equals(headerObject.get("typ"))) {
            throw new JwtException("bad_typ");
        }
        Object keyId = headerObject.get("kid");
        if (!(keyId instanceof String) || !KID_PATTERN.matcher((String) keyId).matches()) {
            throw new JwtException("bad_kid");
        }
        if (signature.length != 64) {
            throw new JwtException("bad_sig");
        }
        // Comprobar firma ANTES de leer los claims.
        if (!keyId.equals(expectedKeyId)) {
            throw new JwtException("bad_kid");
        }
        boolean signatureValid = false;
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            // The signed input is the encoded header and payload text as received, not the decoded
            // bytes; it is pure ASCII because both segments passed the base64url pattern.
            verifier.update((segments[0] + "." + segments[1]).getBytes(StandardCharsets.US_ASCII));
            signatureValid = verifier.verify(rawSignatureToDer(signature));
        } catch (Exception e) {
            signatureValid = false;
        }
        if (!signatureValid) {
            throw new JwtException("bad_sig");
        }
        Map<String, Object> claims;
        try {
            claims = JsonParser.asObject(JsonParser.parse(payload, 2048));
        } catch (JsonParser.JsonException e) {
            String jsonCode = "miembro_duplicado".equals(e.getMessage())
                ? "dup_member" : "bad_json";
            throw new JwtException(jsonCode);
        }
        // iat and exp must be JSON integers; other claims are returned unchecked for the caller.
        if (!(claims.get("iat") instanceof Long) || !(claims.get("exp") instanceof Long)) {
            throw new JwtException("bad_claims");
        }
        long now = nowSeconds;
        long issuedAt = (Long) claims.get("iat");
        long expiresAt = (Long) claims.get("exp");
        // Both time checks allow 300 seconds of clock skew: with now at 1000, iat 1301 is not_yet
        // and exp 700 is expired because 1000 - 300 >= 700, while exp 701 passes.
        if (issuedAt > now + 300L) {
            throw new JwtException("not_yet");
        }
        if (now - 300L >= expiresAt) {
            throw new JwtException("expired");
        }
        if (expiresAt <= issuedAt) {
            throw new JwtException("bad_claims");
        }
        return claims;
    }
}
