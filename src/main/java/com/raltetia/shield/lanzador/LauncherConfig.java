/*
 * Turns a JSON byte array into launcher settings. parse hands the parsed root object to the
 * private constructor, which reads and checks each field in a fixed order and throws on the first
 * bad value, so a partly filled instance is never returned. The origins, pins and worlds lists are
 * filled only inside the constructor. The release key is built by JwtVerifier, and the APK name is
 * checked with ManifestVerifier.isSafePath.
 */
package com.raltetia.shield.lanzador;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Configuración del lanzador: orígenes, clave pública del release,
 * certificados TLS fijados (SPKI), nombre del APK y margen de disco.
 * Cualquier valor inválido rechaza la configuración entera.
 */
public final class LauncherConfig {

    /**
     * Tenant: 1 to 32 characters drawn from letters, digits, underscore and hyphen.
     */
    private static final Pattern TENANT_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{1,32}$");
    /**
     * Exactly 43 base64url characters with no padding, which carry 32 bytes.
     */
    private static final Pattern SPKI_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{43}$");
    private static final Pattern WORLD_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");

    public final long version;
    public final String name;
    public final String tenant;
    public final List<String> origins = new ArrayList<>();
    public final String keyId;
    public final PublicKey publicKey;
    public final List<TlsPin> pins = new ArrayList<>();
    public final String apkName;
    public final long marginBytes;
    /** Espacio libre simulado (bytes). -1 = real. */
    public final long simulateFreeBytes;
    /** Descargas en paralelo; 1..4. */
    public final int parallel;
    /** Mundos de este lanzador (a lo sumo 32, sin repetir). */
    public final List<String> worlds = new ArrayList<>();

    /** Un certificado fijado: el host y su SPKI. */
    public static final class TlsPin {
        public final String host;
        public final String spki;

        TlsPin(String host, String spki) {
            this.host = host;
            this.spki = spki;
        }
    }

    private LauncherConfig(Map root) throws JsonParser.JsonException,
            NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
        // "v" is the format version and must be exactly 1. It is separate from "ver", the
        // configuration version read below, which only has to be at least 1.
        if (JsonParser.getLong(root, "v") != 1) {
            throw new IllegalArgumentException("versión de configuración");
        }
        name = JsonParser.getString(root, "nombre");
        tenant = JsonParser.getString(root, "tenant");
        if (!TENANT_PATTERN.matcher(tenant).matches()) throw new IllegalArgumentException("tenant");
        version = JsonParser.getLong(root, "ver");
        if (version < 1) throw new IllegalArgumentException("ver");

        for (Iterator iterator = JsonParser.getList(root, "origenes").iterator(); iterator.hasNext();) {
            Object item = iterator.next();
            if (!(item instanceof String) || !((String) item).startsWith("https://")) {
                throw new IllegalArgumentException("origen no https");
            }
            origins.add(((String) item).replaceAll("/+$", ""));
        }
        if (origins.isEmpty()) throw new IllegalArgumentException("sin orígenes");

        Map release = JsonParser.asObject(root.get("release"));
        keyId = JsonParser.getString(release, "kid");
        // The release key is an EC public key built from the "x" and "y" strings of the "release"
        // object; "kid" is kept next to it.
        publicKey = JwtVerifier.toEcPublicKey(
                JsonParser.getString(release, "x"), JsonParser.getString(release, "y"));

        // Only the SPKI format is checked here. The host string is taken as given, and repeated
        // pins are not rejected.
        for (Iterator iterator = JsonParser.getList(root, "tls").iterator(); iterator.hasNext();) {
            Map pin = JsonParser.asObject(iterator.next());
            String spki = JsonParser.getString(pin, "spki");
            if (!SPKI_PATTERN.matcher(spki).matches()) {
                throw new IllegalArgumentException("spki");
            }
            pins.add(new TlsPin(JsonParser.getString(pin, "host"), spki));
        }
        if (pins.isEmpty()) throw new IllegalArgumentException("sin certificados fijados");

        apkName = JsonParser.getString(root, "apk");
        // The APK name must pass the same path check used for manifest entries and must end in
        // ".apk".
        if (!ManifestVerifier.isSafePath(apkName) || !apkName.endsWith(".apk")) {
            throw new IllegalArgumentException("apk");
        }

        // Margin is given in MiB within 64..16384, for example 64 gives 67,108,864 bytes. The
        // upper bound of 16 GiB fits easily in a long.
        long margin = JsonParser.getLong(root, "margenMB");
        if (margin < 64 || margin > 16384) throw new IllegalArgumentException("margenMB");
        marginBytes = margin * 1024L * 1024L;

        // When the key is absent, the value is -1, meaning real free space is used. When present,
        // the value is converted from MiB to bytes with no range check.
        simulateFreeBytes = root.containsKey("simularLibreMB")
                ? JsonParser.getLong(root, "simularLibreMB") * 1024L * 1024L
                : -1L;

        // Defaults to 1. The range is checked on the long before the cast, so a huge value cannot
        // wrap into 1..4.
        long parallelCount = root.containsKey("paralelo")
                ? JsonParser.getLong(root, "paralelo") : 1;
        if (parallelCount < 1 || parallelCount > 4) throw new IllegalArgumentException("paralelo");
        parallel = (int) parallelCount;

        // Worlds are optional. Each must be a string matching the pattern and not already in the
        // list. The 32-entry limit is checked only after the whole list has been read.
        if (root.containsKey("mundo")) {
            for (Iterator iterator = JsonParser.getList(root, "mundo").iterator(); iterator.hasNext();) {
                Object item = iterator.next();
                if (!(item instanceof String)
                        || !WORLD_PATTERN.matcher((String) item).matches()
                        || worlds.contains(item)) {
                    throw new IllegalArgumentException("mundo");
                }
                worlds.add((String) item);
            }
            if (worlds.size() > 32) {
                throw new IllegalArgumentException("mundo");
            }
        }
    }

    /** Lee la configuración; cualquier valor inválido la rechaza entera. */
    public static LauncherConfig parse(byte[] json)
            throws JsonParser.JsonException, NoSuchAlgorithmException,
            InvalidKeySpecException, InvalidParameterSpecException {
        return new LauncherConfig(JsonParser.asObject(JsonParser.parse(json, 2048)));
    }
}
