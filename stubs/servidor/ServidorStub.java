// STAND-IN (stub) for the release/download server, NOT the real one. It exists only for local tests:
// it signs with the test key in claves-stub.p12 (never a real release key) and serves over HTTPS
// on the loopback address with a self-signed certificate. Run with the JDK 17 source launcher:
//   java stubs/servidor/ServidorStub.java claves
//   java stubs/servidor/ServidorStub.java publicar <juegoDir> <salidaDir> [opciones]
//   java stubs/servidor/ServidorStub.java servir <salidaDir> [--puerto 47443]
// Formats follow ManifestVerifier, JwtVerifier, JsonParser, TarReader and PinnedHttpDownloader.

import com.sun.net.httpserver.*;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.Stream;
import javax.net.ssl.*;

public class ServidorStub {

    static final String KID = "stub-1";
    static final char[] CLAVE_P12 = "stub-solo-pruebas".toCharArray();
    static final Base64.Encoder B64URL = Base64.getUrlEncoder().withoutPadding();
    // Same rules as ManifestVerifier.isSafePath.
    static final Pattern SEGMENTO = Pattern.compile("^[A-Za-z0-9._+()\\- ]{1,100}$");
    static final Pattern RESERVADO = Pattern.compile(
        "^(con|prn|aux|nul|com[1-9]|lpt[1-9])(\\..*)?$", Pattern.CASE_INSENSITIVE);
    static final Set<String> META = Set.of("lista.txt", "indice.json", "manifiesto.jws");

    public static void main(String[] args) throws Exception {
        String cmd = args.length > 0 ? args[0] : "";
        try {
            switch (cmd) {
                case "claves": claves(); break;
                case "publicar": publicar(Arrays.copyOfRange(args, 1, args.length)); break;
                case "servir": servir(Arrays.copyOfRange(args, 1, args.length)); break;
                default: throw new IllegalArgumentException("uso: claves | publicar <juegoDir> <salidaDir> [...]"
                    + " | servir <salidaDir> [--puerto N]");
            }
        } catch (IllegalArgumentException e) {
            System.err.println("ServidorStub: " + e.getMessage());
            System.exit(2);
        }
    }

    // ---------------------------------------------------------------- keys

    static KeyStore almacen() throws Exception {
        String fuente = System.getProperty("jdk.launcher.sourcefile");
        Path dir = fuente != null ? Paths.get(fuente).toAbsolutePath().getParent() : Paths.get("stubs", "servidor");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("claves-stub.p12"))) {
            ks.load(in, CLAVE_P12);
        }
        return ks;
    }

    /** Unsigned big-endian coordinate, left-padded with zeros to exactly 32 bytes. */
    static String coordenada(BigInteger v) {
        byte[] raw = v.toByteArray(), out = new byte[32];
        int n = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - n, out, 32 - n, n);
        return B64URL.encodeToString(out);
    }

    static String sha256B64(byte[] data) throws Exception {
        return B64URL.encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static void claves() throws Exception {
        KeyStore ks = almacen();
        ECPublicKey firma = (ECPublicKey) ks.getCertificate("firma").getPublicKey();
        String spki = sha256B64(ks.getCertificate("tls").getPublicKey().getEncoded());
        System.out.println("\"release\": {\"kid\": \"" + KID + "\", \"x\": \"" + coordenada(firma.getW().getAffineX())
            + "\", \"y\": \"" + coordenada(firma.getW().getAffineY()) + "\"},");
        System.out.println("\"tls\": [{\"host\": \"localhost\", \"spki\": \"" + spki + "\"}]");
    }

    // ---------------------------------------------------------------- publicar

    static boolean rutaSegura(String ruta) {
        if (ruta.isEmpty() || ruta.length() > 240) return false;
        for (String s : ruta.split("/", -1))
            if (!SEGMENTO.matcher(s).matches() || s.equals(".") || s.equals("..")
                || RESERVADO.matcher(s).matches() || s.endsWith(".") || s.endsWith(" ")) return false;
        return true;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x & 0xFF));
        return sb.toString();
    }

    static String jsonTexto(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    /** "N" = Unix seconds; "+N" / "-N" = relative to now. */
    static long instante(String v, long ahora) {
        return v.startsWith("+") || v.startsWith("-") ? ahora + Long.parseLong(v) : Long.parseLong(v);
    }

    static final class Archivo {
        final String ruta; final Path origen; String hash; long size; final List<String> trozos = new ArrayList<>();
        Archivo(String ruta, Path origen) { this.ruta = ruta; this.origen = origen; }
    }

    static void publicar(String[] a) throws Exception {
        List<String> pos = new ArrayList<>(), mundos = new ArrayList<>();
        Map<String, String> op = new HashMap<>();
        boolean otraClave = false;
        for (int i = 0; i < a.length; i++) {
            if (a[i].equals("--otra-clave")) otraClave = true;
            else if (a[i].equals("--mundo") && i + 1 < a.length) mundos.add(a[++i]);
            else if (a[i].startsWith("--") && i + 1 < a.length) op.put(a[i].substring(2), a[++i]);
            else if (a[i].startsWith("--")) throw new IllegalArgumentException("falta el valor de " + a[i]);
            else pos.add(a[i]);
        }
        op.keySet().forEach(k -> {
            if (!Set.of("ver", "seq", "min-from", "tenant", "plat", "tam", "iat", "exp", "tar").contains(k))
                throw new IllegalArgumentException("opción desconocida --" + k);
        });
        if (pos.size() != 2) throw new IllegalArgumentException("uso: publicar <juegoDir> <salidaDir> [opciones]");
        Path juego = Paths.get(pos.get(0)).toAbsolutePath().normalize();
        Path salida = Paths.get(pos.get(1)).toAbsolutePath().normalize();
        if (!Files.isDirectory(juego)) throw new IllegalArgumentException("no es una carpeta: " + juego);
        if (salida.startsWith(juego) || juego.startsWith(salida))
            throw new IllegalArgumentException("juegoDir y salidaDir no pueden contenerse");
        long ahora = System.currentTimeMillis() / 1000;
        long ver = Long.parseLong(op.getOrDefault("ver", "1"));
        long seq = Long.parseLong(op.getOrDefault("seq", String.valueOf(ver)));
        long minFrom = Long.parseLong(op.getOrDefault("min-from", "0"));
        long iat = instante(op.getOrDefault("iat", String.valueOf(ahora - 60)), ahora);
        long exp = instante(op.getOrDefault("exp", String.valueOf(ahora + 30L * 86400)), ahora);
        int tam = Integer.parseInt(op.getOrDefault("tam", "65536"));
        if (tam < 1024 || tam > 64 << 20 || (tam & (tam - 1)) != 0)
            throw new IllegalArgumentException("--tam debe ser potencia de 2 en [1024, 64 MiB]");
        if (op.containsKey("tar") && mundos.isEmpty()) throw new IllegalArgumentException("--tar necesita --mundo");

        // Game files, sorted by String.compareTo of the path, hashed whole and per chunk.
        List<Archivo> archivos = new ArrayList<>();
        try (Stream<Path> s = Files.walk(juego)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                if (!Files.isRegularFile(p)) continue;
                List<String> partes = new ArrayList<>();
                for (Path n : juego.relativize(p)) partes.add(n.toString());
                String ruta = String.join("/", partes);
                if (!rutaSegura(ruta)) throw new IllegalArgumentException("ruta no segura: " + ruta);
                for (String parte : partes)
                    if (parte.startsWith(".")) throw new IllegalArgumentException("el stub no sirve dot-files: " + ruta);
                if (META.contains(ruta)) throw new IllegalArgumentException("choca con un archivo del servidor: " + ruta);
                archivos.add(new Archivo(ruta, p));
            }
        }
        if (archivos.isEmpty()) throw new IllegalArgumentException("juegoDir no tiene archivos");
        archivos.sort(Comparator.comparing(f -> f.ruta));
        List<Archivo> delMundo = new ArrayList<>();
        for (Archivo f : archivos) if (coincideMundo(f.ruta, mundos)) delMundo.add(f);
        if (op.containsKey("tar") && delMundo.isEmpty())
            throw new IllegalArgumentException("ningún archivo coincide con --mundo " + mundos);
        byte[] buf = new byte[tam];
        for (Archivo f : archivos) {
            MessageDigest total = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(f.origen)) {
                int n;
                while ((n = in.readNBytes(buf, 0, tam)) > 0) {
                    total.update(buf, 0, n);
                    f.trozos.add(hex(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(buf, n))));
                    f.size += n;
                }
            }
            f.hash = hex(total.digest());
        }

        StringBuilder lista = new StringBuilder(), indice = new StringBuilder();
        indice.append("{\"v\":1,\"tam\":").append(tam).append(",\"archivos\":[");
        long suma = 0;
        for (int i = 0; i < archivos.size(); i++) {
            Archivo f = archivos.get(i);
            suma += f.size;
            lista.append(f.hash).append(' ').append(f.size).append(' ').append(f.ruta).append('\n');
            indice.append(i == 0 ? "" : ",").append("{\"ruta\":").append(jsonTexto(f.ruta))
                .append(",\"hash\":\"").append(f.hash).append("\",\"size\":").append(f.size).append(",\"trozos\":[");
            for (int j = 0; j < f.trozos.size(); j++) indice.append(j == 0 ? "\"" : ",\"").append(f.trozos.get(j)).append('"');
            indice.append("]}");
        }
        indice.append("]}");
        byte[] listaBytes = lista.toString().getBytes(StandardCharsets.US_ASCII);
        byte[] indiceBytes = indice.toString().getBytes(StandardCharsets.UTF_8);

        String claims = "{\"prod\":\"WinterRemake\",\"plat\":" + jsonTexto(op.getOrDefault("plat", "android"))
            + ",\"tenant\":" + jsonTexto(op.getOrDefault("tenant", "stub")) + ",\"ver\":" + ver + ",\"seq\":" + seq
            + ",\"min_from\":" + minFrom + ",\"lista_h\":\"" + sha256B64(listaBytes) + "\",\"indice_h\":\""
            + sha256B64(indiceBytes) + "\",\"lista_n\":" + archivos.size() + ",\"total\":" + suma
            + ",\"iat\":" + iat + ",\"exp\":" + exp + "}";
        KeyPairGenerator otra = KeyPairGenerator.getInstance("EC"); // --otra-clave: random key, same kid
        otra.initialize(new ECGenParameterSpec("secp256r1"));
        PrivateKey clave = otraClave ? otra.generateKeyPair().getPrivate() : (PrivateKey) almacen().getKey("firma", CLAVE_P12);
        String entrada = B64URL.encodeToString("{\"alg\":\"ES256\",\"kid\":\"stub-1\",\"typ\":\"WS-U\"}"
            .getBytes(StandardCharsets.UTF_8)) + "." + B64URL.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        Signature firma = Signature.getInstance("SHA256withECDSAinP1363Format"); // raw r||s, 64 bytes
        firma.initSign(clave);
        firma.update(entrada.getBytes(StandardCharsets.US_ASCII));
        byte[] jws = (entrada + "." + B64URL.encodeToString(firma.sign())).getBytes(StandardCharsets.US_ASCII);

        // Replace the published content; dot-files (.fallo, .registro) survive.
        Files.createDirectories(salida);
        try (Stream<Path> s = Files.list(salida)) {
            for (Path p : (Iterable<Path>) s::iterator)
                if (!p.getFileName().toString().startsWith(".")) borrar(p);
        }
        for (Archivo f : archivos) {
            Path destino = salida.resolve(f.ruta);
            Files.createDirectories(destino.getParent());
            Files.copy(f.origen, destino, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.write(salida.resolve("lista.txt"), listaBytes);
        Files.write(salida.resolve("indice.json"), indiceBytes);
        Files.write(salida.resolve("manifiesto.jws"), jws); // last: a client sees a complete release
        System.out.println("publicado: " + archivos.size() + " archivos, " + suma + " bytes, ver " + ver
            + ", seq " + seq + (otraClave ? ", firmado con OTRA clave" : "") + " en " + salida);

        if (op.containsKey("tar")) {
            long mtime = Math.max(0, iat);
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(Paths.get(op.get("tar"))))) {
                miembroTar(out, "paquete.json", ("{\"ver\":" + ver + "}").getBytes(StandardCharsets.US_ASCII), mtime);
                miembroTar(out, "meta/manifiesto.jws", jws, mtime);
                miembroTar(out, "meta/lista.txt", listaBytes, mtime);
                miembroTar(out, "meta/indice.json", indiceBytes, mtime);
                for (Archivo f : delMundo) miembroTar(out, "juego/" + f.ruta, Files.readAllBytes(f.origen), mtime);
                out.write(new byte[1024]); // two zero blocks
            }
            System.out.println("tar del mundo: " + delMundo.size() + " archivos en " + op.get("tar"));
        }
    }

    static void borrar(Path p) throws IOException { // deepest first; symlinks are not followed
        try (Stream<Path> s = Files.walk(p)) {
            for (Path h : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(h);
        }
    }

    /** Same rule as WorldFileStore.matchesPrefix. */
    static boolean coincideMundo(String ruta, List<String> prefijos) {
        String nombre = ruta.substring(ruta.lastIndexOf('/') + 1);
        for (String p : prefijos) {
            if (!nombre.startsWith(p)) continue;
            if (nombre.length() == p.length()) return true;
            char c = nombre.charAt(p.length());
            if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- tar (POSIX ustar)

    static void campo(byte[] h, int off, int len, String texto) {
        byte[] b = texto.getBytes(StandardCharsets.US_ASCII);
        if (b.length > len) throw new IllegalArgumentException("campo tar demasiado largo: " + texto);
        System.arraycopy(b, 0, h, off, b.length);
    }

    static void octal(byte[] h, int off, int len, long v) {
        campo(h, off, len, String.format("%0" + (len - 1) + "o", v) + "\0");
    }

    static void miembroTar(OutputStream out, String relativo, byte[] datos, long mtime) throws IOException {
        String completo = "L2Android/" + relativo, prefijo = "", nombre = completo;
        if (completo.length() > 100) { // split at the first '/' that leaves name <= 100 and prefix <= 155
            int corte = -1;
            for (int i = completo.indexOf('/'); i >= 0 && corte < 0; i = completo.indexOf('/', i + 1))
                if (i <= 155 && completo.length() - i - 1 <= 100) corte = i;
            if (corte < 0) throw new IllegalArgumentException("ruta demasiado larga para ustar: " + completo);
            prefijo = completo.substring(0, corte);
            nombre = completo.substring(corte + 1);
        }
        if (datos.length > 077777777777L) throw new IllegalArgumentException("miembro demasiado grande");
        byte[] h = new byte[512];
        campo(h, 0, 100, nombre);
        octal(h, 100, 8, 0644);
        octal(h, 108, 8, 0);
        octal(h, 116, 8, 0);
        octal(h, 124, 12, datos.length);
        octal(h, 136, 12, mtime);
        Arrays.fill(h, 148, 156, (byte) ' ');
        h[156] = '0';
        campo(h, 257, 8, "ustar\0" + "00");
        campo(h, 265, 32, "stub");
        campo(h, 297, 32, "stub");
        octal(h, 329, 8, 0);
        octal(h, 337, 8, 0);
        campo(h, 345, 155, prefijo);
        long suma = 0;
        for (byte b : h) suma += b & 0xFF;
        campo(h, 148, 8, String.format("%06o", suma) + "\0 ");
        out.write(h);
        out.write(datos);
        out.write(new byte[(512 - datos.length % 512) % 512]);
    }

    // ---------------------------------------------------------------- servir

    static final Object CERROJO = new Object();
    static final Pattern RANGO = Pattern.compile("^bytes=([0-9]{1,18})-([0-9]{0,18})$");

    static void servir(String[] a) throws Exception {
        if (a.length != 1 && !(a.length == 3 && a[1].equals("--puerto")))
            throw new IllegalArgumentException("uso: servir <salidaDir> [--puerto 47443]");
        Path raiz = Paths.get(a[0]).toRealPath();
        int puerto = a.length == 3 ? Integer.parseInt(a[2]) : 47443;

        // Only the "tls" key goes into the server's key manager (the "firma" key is EC too).
        KeyStore origen = almacen(), soloTls = KeyStore.getInstance("PKCS12");
        soloTls.load(null, null);
        soloTls.setKeyEntry("tls", origen.getKey("tls", CLAVE_P12), CLAVE_P12, origen.getCertificateChain("tls"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(soloTls, CLAVE_P12);
        SSLContext tls = SSLContext.getInstance("TLSv1.3");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setProtocols(new String[] {"TLSv1.3"});
                params.setSSLParameters(p);
            }
        });
        server.createContext("/", ex -> {
            try {
                atender(ex, raiz);
            } catch (Exception e) {
                System.err.println("ServidorStub: " + e);
                try { ex.sendResponseHeaders(500, -1); } catch (IOException yaEnviado) { /* headers already sent */ }
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("escuchando https://localhost:" + server.getAddress().getPort());
        System.out.flush();
        byte[] b = new byte[256];
        while (System.in.read(b) != -1) { /* runs until the parent closes our stdin */ }
        server.stop(0);
        System.exit(0);
    }

    /**
     * Reads salidaDir/.fallo ("CODE SECONDS [COUNT [PATH-PART]]"); returns {code, seconds} or null.
     * With PATH-PART only the requests whose path contains it fail (and count).
     */
    static String[] falloInyectado(Path raiz, String ruta) throws IOException {
        synchronized (CERROJO) {
            Path f = raiz.resolve(".fallo");
            if (!Files.isRegularFile(f)) return null;
            String[] p = Files.readString(f).trim().split("\\s+");
            if (p.length < 2 || p.length > 4 || !p[0].matches("[1-5][0-9][0-9]") || !p[1].matches("[0-9]{1,9}")
                || (p.length >= 3 && !p[2].matches("[0-9]{1,9}"))) {
                System.err.println("ServidorStub: .fallo ignorado (formato: CODE SECONDS [COUNT [PATH-PART]])");
                return null;
            }
            if (p.length == 4 && !ruta.contains(p[3])) return null;
            if (p.length >= 3) {
                long quedan = Long.parseLong(p[2]) - 1;
                if (quedan <= 0) Files.deleteIfExists(f);
                else Files.writeString(f, p[0] + " " + p[1] + " " + quedan + (p.length == 4 ? " " + p[3] : "") + "\n");
                if (quedan < 0) return null;
            }
            return p;
        }
    }

    static void registrar(Path raiz, HttpExchange ex, String rango, int status) throws IOException {
        String linea = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " "
            + (rango == null ? "-" : rango.replaceAll("\\s+", "")) + " " + status + "\n";
        synchronized (CERROJO) {
            Files.writeString(raiz.resolve(".registro"), linea, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }

    /** Sends headers only: Content-Length is always explicit (0 here). */
    static void vacio(HttpExchange ex, Path raiz, String rango, int status) throws IOException {
        registrar(raiz, ex, rango, status);
        ex.getResponseHeaders().set("Content-Length", "0");
        ex.sendResponseHeaders(status, -1);
    }

    static void atender(HttpExchange ex, Path raiz) throws IOException {
        String metodo = ex.getRequestMethod(), rango = ex.getRequestHeaders().getFirst("Range");
        boolean head = metodo.equals("HEAD");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String[] fallo = falloInyectado(raiz, ex.getRequestURI().getPath());
        if (fallo != null) {
            ex.getResponseHeaders().set("Retry-After", fallo[1]);
            vacio(ex, raiz, rango, Integer.parseInt(fallo[0]));
            return;
        }
        if (!head && !metodo.equals("GET")) {
            ex.getResponseHeaders().set("Allow", "GET, HEAD");
            vacio(ex, raiz, rango, 405);
            return;
        }
        Path archivo = resolver(raiz, ex.getRequestURI().getPath());
        if (archivo == null) {
            vacio(ex, raiz, rango, 404);
            return;
        }
        long total = Files.size(archivo), desde = 0, hasta = total - 1;
        int status = 200;
        Matcher m = rango == null ? null : RANGO.matcher(rango.trim());
        if (m != null && m.matches() && (m.group(2).isEmpty() || Long.parseLong(m.group(2)) >= Long.parseLong(m.group(1)))) {
            desde = Long.parseLong(m.group(1));
            if (desde >= total) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                vacio(ex, raiz, rango, 416);
                return;
            }
            hasta = m.group(2).isEmpty() ? total - 1 : Math.min(total - 1, Long.parseLong(m.group(2)));
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + desde + "-" + hasta + "/" + total);
        } // any other Range value is ignored, as RFC 9110 allows: plain 200
        long largo = hasta - desde + 1;
        registrar(raiz, ex, rango, status);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Content-Length", String.valueOf(largo));
        ex.sendResponseHeaders(status, head || largo == 0 ? -1 : largo);
        if (head || largo == 0) return;
        try (RandomAccessFile raf = new RandomAccessFile(archivo.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(desde);
            byte[] buf = new byte[65536];
            while (largo > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, largo));
                if (n < 0) throw new EOFException("el archivo se acortó mientras se servía");
                out.write(buf, 0, n);
                largo -= n;
            }
        }
    }

    /** Percent-decoded URL path to a regular file inside raiz, or null (then 404). */
    static Path resolver(Path raiz, String ruta) throws IOException {
        if (ruta == null || !ruta.startsWith("/") || ruta.length() < 2) return null;
        for (String s : ruta.substring(1).split("/", -1))
            if (s.isEmpty() || s.startsWith(".") || s.contains("\\") || s.indexOf('\0') >= 0) return null;
        Path p = raiz.resolve(ruta.substring(1)).normalize();
        if (!p.startsWith(raiz) || !Files.isRegularFile(p) || !p.toRealPath().startsWith(raiz)) return null;
        return p;
    }
}
