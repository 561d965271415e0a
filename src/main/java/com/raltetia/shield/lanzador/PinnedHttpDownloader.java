package com.raltetia.shield.lanzador;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Cliente HTTPS fail-closed.
 * Solicita explicitamente Content-Encoding: identity; si el servidor o un intermediario responden con cualquier
 * otra codificacion, la descarga falla.
 * La verificación principal es SPKI pinning por host; no se usan los trust stores del sistema ni del usuario.
 * Los redireccionamientos no se siguen.
 */
public final class PinnedHttpDownloader {
    /**
     * Error de transferencia con codigo HTTP y espera de reintento opcionales.
     */
    public static final class HttpStatusException extends IOException {
        /**
         * Codigo HTTP original, o 0 cuando no hubo respuesta HTTP.
         */
        final int statusCode;

        /**
         * Espera de Retry-After en milisegundos, ya acotada.
         */
        final long retryAfterMillis;

        /**
         * Crea un error de transferencia sin codigo HTTP.
         *
         * @param message descripcion
         */
        public HttpStatusException(String message) {
            this(message, 0, 0L);
        }

        /**
         * Crea un error HTTP con su reintento sugerido.
         *
         * @param message descripcion
         * @param statusCode codigo HTTP original
         * @param retryAfterMillis espera sugerida
         */
        HttpStatusException(String message, int statusCode, long retryAfterMillis) {
            super(message);
            this.statusCode = statusCode;
            this.retryAfterMillis = retryAfterMillis;
        }
    }

    /**
     * Canal de cancelacion consultado durante la lectura.
     */
    public interface CancelSignal {
        /**
         * Indica si la lectura actual debe abandonarse.
         *
         * @return true si la tarea fue cancelada
         */
        boolean isCancelled();
    }

    /**
     * Anchored pattern with three decimal groups: start, inclusive end and total. A header of
     * "bytes 0-999/1000" matches.
     */
    private static final Pattern contentRangePattern = Pattern.compile("^bytes ([0-9]+)-([0-9]+)/([0-9]+)$");

    /**
     * Lowercased host mapped to the set of SPKI pins accepted for that host.
     */
    private final Map hostFingerprints = new HashMap();
    /**
     * Union of every pin, used by the trust manager when it is given no socket or engine.
     */
    private final Set pinnedFingerprints = new HashSet();
    private final SSLSocketFactory socketFactory;
    private final HostnameVerifier hostnameVerifier;
    /**
     * Tiempo maximo para conectar con un origen concreto.
     */
    public int connectTimeoutMillis = 15000;

    /**
     * Tiempo maximo entre lecturas.
     */
    public int readTimeoutMillis = 30000;

    /**
     * Crea una sesion TLS 1.3 cuyos pines se validan contra el certificado real de cada host.
     *
     * @param pins combinaciones host/pin autorizadas
     * @throws KeyManagementException si no puede inicializarse el contexto TLS
     * @throws NoSuchAlgorithmException si el proveedor JCA no tiene TLSv1.3
     */
    public PinnedHttpDownloader(List pins) throws KeyManagementException, NoSuchAlgorithmException {
        // Hosts are lowercased here and again on lookup in verifyHostname and checkHostPins. All
        // must keep Locale.ROOT so the keys agree.
        for (LauncherConfig.TlsPin pin : (List<LauncherConfig.TlsPin>) pins) {
            ((Set)this.hostFingerprints.computeIfAbsent(pin.host.toLowerCase(Locale.ROOT), (host) -> {
                return new HashSet();
            })).add(pin.spki);
            this.pinnedFingerprints.add(pin.spki);
        }

        X509ExtendedTrustManager trustManager = new X509ExtendedTrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("cliente");
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                throw new CertificateException("cliente");
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                throw new CertificateException("cliente");
            }

            // Only the leaf key is checked, against the union of all pins.
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain == null || chain.length == 0 || !PinnedHttpDownloader.this.pinnedFingerprints.contains(PinnedHttpDownloader.fingerprint(chain[0]))) {
                    // An empty or null chain is rejected as well.
                    throw new CertificateException("certificado del servidor no reconocido");
                }
            }

            // The leaf key must be one of the pins of the host being contacted, even when the
            // certificate names that host and the hostname verifier is never asked.
            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
                checkHostPins(chain, ((SSLSocket)socket).getHandshakeSession().getPeerHost());
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
                checkHostPins(chain, engine.getHandshakeSession().getPeerHost());
            }

            private void checkHostPins(X509Certificate[] chain, String host) throws CertificateException {
                Set fingerprints = host == null ? null : (Set)PinnedHttpDownloader.this.hostFingerprints.get(host.toLowerCase(Locale.ROOT));
                if (chain == null || chain.length == 0 || fingerprints == null || !fingerprints.contains(PinnedHttpDownloader.fingerprint(chain[0]))) {
                    throw new CertificateException("certificado del servidor no reconocido");
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                // No issuer is offered because acceptance depends on the pin alone.
                return new X509Certificate[0];
            }
        };
        SSLContext tls = SSLContext.getInstance("TLSv1.3");
        // Passing a trust manager here means the system and user trust stores are never consulted.
        tls.init(null, new TrustManager[]{trustManager}, null);
        // Requesting TLSv1.3 from the context alone does not limit what the sockets enable, so the
        // wrapper forces it on every socket.
        this.socketFactory = new Tls13SocketFactory(tls.getSocketFactory());
        this.hostnameVerifier = (host, session) -> {
            return verifyHostname(host, session);
        };
    }

    /**
     * Abre una conexion conservadora: TLS 1.3, sin cache y sin redirect.
     *
     * @param url endpoint
     * @return conexion no conectada aun
     * @throws IOException si el esquema/protocolo no es seguro
     */
    private HttpsURLConnection openConnection(String url) throws IOException {
        URL parsed = new URL(url);
        // Rejects http and any other scheme before a connection object exists, so the cast below
        // always sees an https URL.
        if (!"https".equals(parsed.getProtocol())) {
            throw new HttpStatusException("origen no https");
        } else {
            HttpsURLConnection connection = (HttpsURLConnection)parsed.openConnection();
            connection.setSSLSocketFactory(this.socketFactory);
            connection.setHostnameVerifier(this.hostnameVerifier);
            // With redirects off, a 3xx reaches the caller's status check and fails as an HTTP
            // error.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(this.connectTimeoutMillis);
            connection.setReadTimeout(this.readTimeoutMillis);
            // Pairs with checkContentEncoding, which rejects any other encoding in the response.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", "SampleVendor-Lanzador/1");
            return connection;
        }
    }

    /**
     * Convierte una respuesta fallida en un error con su estado y la espera de Retry-After, acotada a 120 s.
     *
     * @param connection respuesta HTTP ya iniciada
     * @param statusCode codigo devuelto por el servidor
     * @return error conservando el diagnostico
     */
    private static HttpStatusException httpError(HttpURLConnection connection, int statusCode) {
        String raw = connection.getHeaderField("Retry-After");
        long delay = 0L;
        if (raw != null) {
            // Delta-seconds form. At most 9 digits keeps the product with 1000 within a long. "30"
            // gives 30000 ms.
            if (raw.trim().matches("[0-9]{1,9}")) {
                delay = Long.parseLong(raw.trim()) * 1000L;
            } else {
                // HTTP-date form. A date in the past yields a negative delay, which is clamped to
                // 0 below.
                long at = connection.getHeaderFieldDate("Retry-After", 0L);
                if (at > 0L) {
                    delay = at - System.currentTimeMillis();
                }
            }
        }

        // The delay is clamped to 0..120000 ms. "600" seconds becomes 120000.
        return new HttpStatusException("HTTP " + statusCode, statusCode, Math.max(0L, Math.min(120000L, delay)));
    }

    /**
     * Valida el host contra sus pines SPKI y exige TLS 1.3. No existe excepcion para ningun host.
     *
     * @param host dominio que el cliente intentó contactar
     * @param session sesion TLS en negociacion
     * @return true cuando el hostname y certificado pinneado coinciden
     */
    private boolean verifyHostname(String host, SSLSession session) {
        try {
            // A host with no configured pins gets null here and is refused.
            Set fingerprints = (Set)this.hostFingerprints.get(host.toLowerCase(Locale.ROOT));
            Certificate[] certs = session.getPeerCertificates();
            if (fingerprints != null && certs.length > 0) {
                Certificate leaf = certs[0];
                // The protocol is checked again in case a session was negotiated outside
                // Tls13SocketFactory.
                return leaf instanceof X509Certificate && fingerprints.contains(fingerprint((X509Certificate)leaf)) && "TLSv1.3".equals(session.getProtocol());
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lee el tamaño exacto leyendo en bloques de 256 KiB para revisar cancelación entre lecturas.
     *
     * @param input stream del cuerpo
     * @param size bytes esperados
     * @param cancel canal opcional
     * @param deadlineNanos límite en System.nanoTime(), o 0 sin límite
     * @return arreglo totalmente leído
     * @throws IOException si falta información, se cancela o se excede el deadline
     */
    private static byte[] readFully(InputStream input, int size, PinnedHttpDownloader.CancelSignal cancel, long deadlineNanos) throws IOException {
        byte[] data = new byte[size];
        int offset = 0;

        while(true) {
            while(offset < size) {
                if (cancel != null && cancel.isCancelled()) {
                    throw new HttpStatusException("cancelado");
                }
                // Compared by difference so that System.nanoTime wraparound does not flip the
                // result. Deadline expiry reuses the truncation message, so isRetryable treats it
                // as retryable.
                if (deadlineNanos != 0L && System.nanoTime() - deadlineNanos > 0L) {
                    throw new HttpStatusException("respuesta HTTP truncada");
                }
                // Reads are capped at 256 KiB so cancellation and the deadline are checked at
                // least that often.
                int read = input.read(data, offset, Math.min(size - offset, 262144));
                if (read < 0) {
                    throw new HttpStatusException("respuesta HTTP truncada");
                }

                offset += read;
            }

            return data;
        }
    }

    /**
     * Decide si un fallo merece reintento; los errores de certificado nunca se reintentan.
     *
     * @param error excepción de la transferencia
     * @return true para error de transporte temporal
     */
    static boolean isRetryable(IOException error) {
        if (!(error instanceof HttpStatusException)) {
            int depth = 0;
            // Walks at most 16 causes, which stops a cyclic or very deep cause chain. A
            // certificate failure anywhere in the chain prevents a retry.
            for(Throwable current = error; current != null && depth < 16; current = current.getCause(), depth++) {
                if (current instanceof CertificateException || current instanceof SSLPeerUnverifiedException) {
                    return false;
                }
            }

            return true;
        } else {
            PinnedHttpDownloader.HttpStatusException http = (PinnedHttpDownloader.HttpStatusException)error;
            int code = http.statusCode;
            // Status 0 errors such as "cancelado" or a bad length are final. The one exception is
            // matched by message text, so renaming that message changes retry behaviour.
            return code == 408 || code == 429 || code >= 500 && code < 600 || "respuesta HTTP truncada".equals(http.getMessage());
        }
    }

    /**
     * Rechaza cualquier Content-Encoding distinto de identity.
     *
     * @param connection respuesta ya recibida
     * @throws HttpStatusException con Content-Encoding distinto de identity
     */
    private static void checkContentEncoding(HttpURLConnection connection) throws HttpStatusException {
        String encoding = connection.getHeaderField("Content-Encoding");
        // A missing header counts as identity.
        if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
            throw new HttpStatusException("Content-Encoding inesperado");
        }
    }

    /**
     * SHA-256 de la clave publica (SPKI) en Base64 URL sin relleno; cadena vacia si falla.
     */
    public static String fingerprint(X509Certificate certificate) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Descarga una respuesta completa con Content-Length obligatorio dentro del límite indicado.
     *
     * @param url endpoint
     * @param maximum máximo aceptado
     * @param cancel canal de cancelación opcional
     * @param deadlineNanos límite total de la transferencia
     * @return cuerpo completo de la respuesta
     * @throws IOException si el tamaño, red, flujo o certificado fallan
     */
    byte[] download(String url, int maximum, PinnedHttpDownloader.CancelSignal cancel, long deadlineNanos) throws IOException {
        HttpsURLConnection connection = this.openConnection(url);

        byte[] body;
        try {
            int status = connection.getResponseCode();
            if (status != 200) {
                throw httpError(connection, status);
            }

            checkContentEncoding(connection);
            // A response without Content-Length reports -1 and is rejected. Capping at maximum
            // also keeps the int cast below lossless.
            long length = connection.getContentLengthLong();
            if (length < 0L || length > maximum) {
                throw new HttpStatusException("largo HTTP inválido");
            }

            InputStream input = connection.getInputStream();

            try {
                byte[] data = readFully(input, (int)length, cancel, deadlineNanos);
                // One extra read after the declared length detects a body longer than
                // Content-Length.
                if (input.read() != -1) {
                    throw new HttpStatusException("respuesta excede el largo");
                }

                body = data;
            } catch (Throwable error) {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                }

                throw error;
            }

            input.close();
        } catch (RuntimeException e) {
            throw new HttpStatusException("respuesta HTTP inválida");
        } finally {
            // Runs on every path after the connection was opened, including status and length
            // errors.
            connection.disconnect();
        }

        return body;
    }

    /**
     * Solicita un rango de hasta 64 MiB. Solo se acepta HTTP 206 con Content-Range consistente y el largo exacto;
     * un 200 solo vale cuando el rango abarca todo el archivo.
     *
     * @param url endpoint
     * @param start inicio incluido
     * @param endExclusive fin excluido
     * @param total tamaño total del archivo
     * @param cancel canal opcional
     * @param deadlineNanos límite total
     * @return bytes exactos del intervalo
     */
    byte[] downloadRange(String url, long start, long endExclusive, long total, PinnedHttpDownloader.CancelSignal cancel, long deadlineNanos) {
        try {
            // Requires 0 <= start < endExclusive <= total. An empty range is rejected.
            if (start >= 0L && endExclusive > start && endExclusive <= total) {
                long expected = endExclusive - start;
                // The 64 MiB cap keeps the int cast in readFully lossless.
                if (!(expected > 67108864L)) {
                    HttpsURLConnection connection = this.openConnection(url);
                    long last = endExclusive - 1L;
                    // Range uses an inclusive end. start=0, endExclusive=1000 sends "bytes=0-999".
                    connection.setRequestProperty("Range", "bytes=" + start + "-" + last);

                    byte[] bytes;
                    try {
                        int status = connection.getResponseCode();
                        // A 200 passes only when the request covered the whole file, for example
                        // 0..total. A 200 for a partial range means the server ignored Range.
                        if ((status != 200 || start != 0L || endExclusive != total) && status != 206) {
                            throw status == 200 ? new HttpStatusException("el servidor no soporta Range") : httpError(connection, status);
                        }

                        checkContentEncoding(connection);
                        if (status == 206) {
                            // A missing header becomes the text "null", which fails the pattern.
                            Matcher range = contentRangePattern.matcher(String.valueOf(connection.getHeaderField("Content-Range")));
                            if (!range.matches() || Long.parseLong(range.group(1)) != start || Long.parseLong(range.group(2)) != last || Long.parseLong(range.group(3)) != total) {
                                throw new HttpStatusException("Content-Range no coincide con el rango/tamaño esperado");
                            }
                        }

                        // Checked for both 200 and 206. The body must be exactly endExclusive -
                        // start bytes.
                        if (connection.getContentLengthLong() != expected) {
                            throw new HttpStatusException("Content-Length no coincide con el límite/rango");
                        }

                        InputStream input = connection.getInputStream();

                        try {
                            bytes = readFully(input, (int)expected, cancel, deadlineNanos);
                        } catch (Throwable error) {
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (Throwable closeError) {
                                    error.addSuppressed(closeError);
                                }
                            }

                            throw error;
                        }

                        if (input != null) {
                            input.close();
                        }
                    } catch (RuntimeException e) {
                        throw new HttpStatusException("respuesta HTTP inválida");
                    } finally {
                        connection.disconnect();
                    }

                    return bytes;
                }
            }

            throw new HttpStatusException("rango inválido");
        } catch (Throwable error) {
            // Rethrows the original exception unchanged, so checked IOExceptions keep their type
            // for isRetryable.
            throw rethrowUnchecked(error);
        }
    }

    /**
     * Relanza cualquier excepción, incluidas las comprobadas, sin declararla.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Because of erasure, the cast is not checked at run time and any Throwable passes
        // through. The return type exists only so callers can write "throw".
        throw (T) thrown;
    }

    /**
     * Limita a TLS 1.3 todo socket creado por HttpsURLConnection.
     */
    private static final class Tls13SocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;

        Tls13SocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        /**
         * Limita un socket a TLS 1.3 cuando el proveedor expone SSLSocket.
         *
         * @param socket socket base
         * @return mismo socket, ya protegido si corresponde
         */
        private Socket enableTls13(Socket socket) {
            // Non-SSL sockets are returned unchanged.
            if (socket instanceof SSLSocket) {
                ((SSLSocket)socket).setEnabledProtocols(new String[]{"TLSv1.3"});
            }

            return socket;
        }
        /**
         * Every createSocket overload must go through enableTls13. A new overload that skipped it
         * would allow other protocol versions.
         */
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return enableTls13(this.delegate.createSocket(socket, host, port, autoClose));
        }

        public String[] getDefaultCipherSuites() {
            return this.delegate.getDefaultCipherSuites();
        }

        public String[] getSupportedCipherSuites() {
            return this.delegate.getSupportedCipherSuites();
        }

        public Socket createSocket(String host, int port) throws IOException {
            return enableTls13(this.delegate.createSocket(host, port));
        }

        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableTls13(this.delegate.createSocket(host, port, localHost, localPort));
        }

        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTls13(this.delegate.createSocket(host, port));
        }

        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTls13(this.delegate.createSocket(address, port, localAddress, localPort));
        }

        public Socket createSocket() throws IOException {
            return enableTls13(this.delegate.createSocket());
        }
    }
}
