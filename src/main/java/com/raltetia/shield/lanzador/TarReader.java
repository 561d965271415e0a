/*
 * Indexes a POSIX ustar archive read through a ByteSource. read walks 512-byte headers from offset
 * 0, checks each header and its path against a fixed list of allowed members under L2Android/, and
 * records a TarEntry for each one. It stops at the first all-zero block and then requires that
 * only zero bytes follow. TarIndex keeps the entries in archive order with a lookup by name.
 * TarIndex.create applies the same path and layout checks to a stored table. readEntry and
 * readVersion read member contents from the source by offset, and every rejection is a
 * TarException that carries a short code.
 */
package com.raltetia.shield.lanzador;

import java.util.Map;

import lombok.SneakyThrows;

/**
 * Lector de paquetes tar ustar POSIX: sólo archivos regulares bajo
 * {@code L2Android/} que estén en el contrato; todo lo demás se rechaza.
 */
public abstract class TarReader {

    /** Un fallo explícito del paquete: el código acaba en el mensaje de error. */
    public static final class TarException extends java.io.IOException {
        /**
         * Short category such as "ruta", "formato" or "incompleto". It is also the first part of
         * the message, so code "ruta" with "ruta no segura" gives "ruta: ruta no segura".
         */
        public final String code;

        public TarException(String code, String message) {
            super((message == null) ? code : code + ": " + message);
            this.code = code;
        }
    }

    /** Acceso aleatorio de sólo lectura. */
    public interface ByteSource {
        long length() throws java.io.IOException;

        /** Lee en posición absoluta; devuelve los bytes leídos. */
        int readAt(long position, byte[] buffer, int offset, int max) throws java.io.IOException;
    }

    /** Un miembro regular: ruta sin el prefijo, posición del encabezado y datos. */
    public static final class TarEntry {
        /** Ruta relativa a {@code L2Android/}. */
        public final String name;
        public final long headerOffset;
        /**
         * In both read and create this is always headerOffset + 512.
         */
        public final long dataOffset;
        public final long size;

        TarEntry(String name, long headerOffset, long dataOffset, long size) {
            this.name = name;
            this.headerOffset = headerOffset;
            this.dataOffset = dataOffset;
            this.size = size;
        }

        public boolean isGameFile() {
            return name.startsWith("juego/");
        }

        public long endOffset() {
            return dataOffset + size;
        }

        /**
         * Only meaningful when isGameFile is true. validatePath guarantees that a "juego/" name
         * has at least one character after the six-character prefix.
         */
        public String gamePath() {
            return name.substring(6); // quita "juego/"
        }
    }

    /** Tabla de miembros con su posición. */
    public static final class TarIndex {
        public final java.util.List<TarEntry> entries;
        public final long archiveLength;
        /**
         * Names are unique because read and create both reject duplicates, so no entry overwrites
         * another here.
         */
        private final java.util.Map byName = new java.util.HashMap();

        TarIndex(long length, java.util.List list) {
            archiveLength = length;
            entries = java.util.Collections.unmodifiableList(list);
            for (java.util.Iterator iterator = list.iterator(); iterator.hasNext();) {
                TarEntry entry = (TarEntry) iterator.next();
                byName.put(entry.name, entry);
            }
        }

        public TarEntry find(String name) {
            return (TarEntry) byName.get(name);
        }

        /** Reconstruye una tabla guardada, aplicando de nuevo la validación entera. */
        static TarIndex create(long length, java.util.List entries) throws TarException {
            java.util.Set names = new java.util.HashSet();
            // Uses the unpadded end. A member of size 10 with data at 512 sets previousEnd to 522,
            // so the next header is accepted at 1024, the padded position read itself would use.
            long previousEnd = 0L;
            for (java.util.Iterator iterator = entries.iterator(); iterator.hasNext();) {
                TarEntry entry = (TarEntry) iterator.next();
                validatePath("L2Android/" + entry.name); // misma regla que al leer
                if (!names.add(entry.name)) {
                    throw new TarException("duplicado", null);
                }
                // En orden, sin solapes, datos justo tras el encabezado, dentro del archivo.
                if (entry.headerOffset < previousEnd
                        || entry.dataOffset != entry.headerOffset + 512
                        || entry.size < 0
                        || entry.endOffset() > length) {
                    throw new TarException("incompleto", "tabla guardada");
                }
                previousEnd = entry.dataOffset + entry.size;
            }
            // The table keeps its own copy, so later changes to the caller's list do not affect
            // it.
            return new TarIndex(length, new java.util.ArrayList(entries));
        }

        /** Bytes que ocupan los miembros {@code juego/}. */
        public long gameSize() {
            // Sums unpadded member sizes. The 512-byte alignment padding is not counted.
            long total = 0;
            for (java.util.Iterator iterator = entries.iterator(); iterator.hasNext();) {
                TarEntry entry = (TarEntry) iterator.next();
                if (entry.isGameFile()) {
                    total += entry.size;
                }
            }
            return total;
        }
    }

    // --- primitivas ---

    private static boolean isZeroed(byte[] buffer, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            if (buffer[i] != 0) return false;
        }
        return true;
    }

    private static boolean checksumValid(byte[] header) throws TarException {
        // The checksum field (bytes 148..155) counts as eight spaces, which is 256, in both sums.
        // Summing bytes as unsigned and as signed accepts either reading of bytes above 0x7F. For
        // an all-ASCII header the two sums are equal.
        long declared = parseOctal(header, 148, 8, "checksum");
        long unsigned = 0;
        long signed = 0;
        for (int i = 0; i < 512; i++) {
            unsigned += (i >= 148 && i < 156) ? 0x20 : (header[i] & 0xFF);
            signed += (i >= 148 && i < 156) ? 0x20 : header[i];
        }
        return declared == unsigned || declared == signed;
    }

    private static boolean isUstar(byte[] header) {
        // Magic "ustar" plus NUL at offset 257, then version "00". The GNU layout "ustar  "
        // followed by NUL does not match.
        byte[] magic = {'u', 's', 't', 'a', 'r', 0, '0', '0'};
        for (int i = 0; i < 8; i++) {
            if (header[257 + i] != magic[i]) return false;
        }
        return true;
    }

    // --- lectura ---

    /** Recorre el tar entero y devuelve su tabla; rechaza cualquier cosa fuera del formato. */
    @SneakyThrows
    public static TarIndex read(ByteSource source) throws java.io.IOException {
        long total = source.length();
        // 1024 bytes is the size of two 512-byte blocks. Anything smaller cannot hold a header and
        // an end block.
        if (total < 1024) {
            throw new TarException("formato", "demasiado chico para ser un tar");
        }
        java.util.List entries = new java.util.ArrayList();
        java.util.Set names = new java.util.HashSet();
        long offset = 0;
        byte[] header = new byte[512];
        boolean hasGame = false;

        while (true) {
            // Each pass needs a whole 512-byte header block. Reaching the end before a zero block
            // means the archive was cut short.
            if (offset + 512 > total) {
                throw new TarException("incompleto", "falta el fin del archivo");
            }
            readFully(source, offset, header, 512);
            // The first all-zero block ends the walk. Any second zero block and trailing padding
            // are checked by checkPadding.
            if (isZeroed(header, 0, 512)) {
                break; // bloque vacío: fin del archivo
            }
            // Checked before each further header, so the 4097th non-zero header fails.
            if (entries.size() >= 4096) {
                throw new TarException("formato", "demasiados miembros");
            }
            if (!isUstar(header)) {
                throw new TarException("formato", "no es ustar POSIX");
            }
            if (!checksumValid(header)) {
                throw new TarException("formato", "checksum del encabezado");
            }
            // Only '0' or NUL, both meaning a regular file, are accepted. A printable type is
            // shown as its character, and others are shown in decimal, so 0x01 gives "#1".
            int type = header[156] & 0xFF;
            if (type != '0' && type != 0) {
                throw new TarException("tipo", "no es un archivo común (tipo "
                        + ((type >= 0x20 && type < 0x7f) ? String.valueOf((char) type) : "#" + type) + ")");
            }
            // The 100-byte link-name field at 157 must be entirely zero for a regular file.
            if (!isZeroed(header, 157, 100)) {
                throw new TarException("formato", "enlace en un archivo común");
            }
            long size = parseOctal(header, 124, 12, "tamaño");
            String name = parseString(header, 0, 100, "nombre");
            String prefix = parseString(header, 345, 155, "prefijo");
            // The name is checked before the prefix is joined, so a directory-style name is caught
            // even when a prefix is present.
            if (name.isEmpty() || name.endsWith("/")) {
                throw new TarException("ruta", "nombre vacío o de directorio");
            }
            if (!prefix.isEmpty()) {
                // The prefix (offset 345, 155 bytes) and the name are joined with '/'. For
                // example, "L2Android/juego" and "a.bin" give "L2Android/juego/a.bin".
                name = prefix + "/" + name; // ustar (no GNU): prefijo + nombre
            }
            String path = validatePath(name);
            if (!names.add(path)) {
                throw new TarException("duplicado", null);
            }
            long dataOffset = offset + 512;
            // Rounds up to a whole block: 0 gives 0, 1 gives 512, 512 gives 512, and 513 gives
            // 1024. Sizes are below 8^11 because of the digit limit, so these sums cannot
            // overflow.
            long paddedSize = (size + 511) / 512 * 512;
            if (dataOffset + paddedSize > total) {
                throw new TarException("incompleto", "un miembro se sale del archivo");
            }
            entries.add(new TarEntry(path, offset, dataOffset, size));
            if (path.startsWith("juego/")) {
                hasGame = true;
            }
            offset = dataOffset + paddedSize;
        }

        checkPadding(source, offset + 512, total);
        // At least one "juego/" member is required. The metadata members alone are rejected.
        if (!hasGame) {
            throw new TarException("vacio", "no trae contenido del juego");
        }
        return new TarIndex(total, entries);
    }

    static void readFully(ByteSource source, long position, byte[] buffer, int length)
            throws java.io.IOException {
        int done = 0;
        while (done < length) {
            // readAt may return fewer bytes than asked, so the loop continues from where it
            // stopped. A return of 0 or less is treated as truncation.
            int read = source.readAt(position + done, buffer, done, length - done);
            if (read <= 0) throw new TarException("incompleto", "lectura corta");
            done += read;
        }
    }

    /** Lee el contenido completo de un miembro regular. */
    public static byte[] readEntry(ByteSource source, TarEntry entry, int maxSize)
            throws java.io.IOException {
        // Once size is at most maxSize, which is an int, the cast to int below cannot lose bits.
        if (entry.size > maxSize) {
            throw new TarException("formato", "miembro demasiado grande");
        }
        byte[] data = new byte[(int) entry.size];
        readFully(source, entry.dataOffset, data, data.length);
        return data;
    }

    /** Como {@link #readFully}, pero devuelve false ante una lectura corta. */
    static boolean tryReadFully(ByteSource source, long position, byte[] buffer, int length)
            throws java.io.IOException {
        int done = 0;
        while (done < length) {
            int read = source.readAt(position + done, buffer, done, length - done);
            if (read <= 0) return false;
            done += read;
        }
        return true;
    }

    // --- internos ---

    private static long parseOctal(byte[] buffer, int offset, int length, String field)
            throws TarException {
        int end = offset + length;
        // A set high bit in the first byte marks base-256 binary numbers, which are rejected
        // rather than read as octal.
        if ((buffer[offset] & 0x80) != 0) {
            throw new TarException("formato", field + " en base 256 (extensión GNU)");
        }
        // Skips leading spaces, then reads octal digits. For example, "00000001750" gives 1000,
        // since 512 + 448 + 40 = 1000. More than 11 digits is rejected, which caps values at
        // 8,589,934,591.
        int i = offset;
        while (i < end && buffer[i] == ' ') i++;
        long value = 0;
        int digits = 0;
        while (i < end && buffer[i] >= '0' && buffer[i] <= '7') {
            value = value * 8 + (buffer[i] - '0');
            i++;
            if (++digits > 11) {
                throw new TarException("formato", field + " con demasiados dígitos");
            }
        }
        if (digits == 0) {
            throw new TarException("formato", field + " ilegible");
        }
        // After the digits, only NUL or space may follow to the end of the field, so "17a" is
        // rejected.
        while (i < end) {
            if (buffer[i] != 0 && buffer[i] != ' ') {
                throw new TarException("formato", field + " con basura");
            }
            i++;
        }
        return value;
    }

    private static String parseString(byte[] buffer, int offset, int length, String field)
            throws TarException {
        // The text ends at the first NUL, or fills the whole field if there is none. Every byte
        // after that NUL must also be NUL.
        int textLength = 0;
        while (textLength < length && buffer[offset + textLength] != 0) textLength++;
        for (int i = textLength; i < length; i++) {
            if (buffer[offset + i] != 0) {
                throw new TarException("ruta", field + " con basura después del fin");
            }
        }
        for (int i = 0; i < textLength; i++) {
            int code = buffer[offset + i] & 0xff;
            // Only printable ASCII from 0x20 to 0x7E is allowed, so no control or multibyte
            // characters reach path checks.
            if (code < 0x20 || code > 0x7e) {
                throw new TarException("ruta", field + " con caracteres no permitidos");
            }
        }
        return new String(buffer, offset, textLength, java.nio.charset.StandardCharsets.US_ASCII);
    }

    /**
     * Nombre interno del miembro dado su nombre crudo; devuelve la ruta relativa
     * a {@code L2Android/}. Cualquier cosa fuera del contrato se rechaza.
     */
    static String validatePath(String name) throws TarException {
        // The raw name must start with "L2Android/". The rest must pass isSafePath and then be one
        // of four fixed metadata files or lie under "juego/" with a non-empty remainder.
        if (!name.startsWith("L2Android/")) {
            throw new TarException("ruta", "fuera de L2Android/");
        }
        String relative = name.substring("L2Android/".length());
        if (!ManifestVerifier.isSafePath(relative)) {
            throw new TarException("ruta", "ruta no segura");
        }
        if (!relative.equals("paquete.json")
                && !relative.equals("meta/manifiesto.jws")
                && !relative.equals("meta/lista.txt")
                && !relative.equals("meta/indice.json")
                && !(relative.startsWith("juego/") && relative.length() > 6)) {
            throw new TarException("ruta", "miembro que no está en el contrato");
        }
        return relative;
    }

    /** Después del fin del tar sólo caben ceros, a lo sumo 1 MiB. */
    private static void checkPadding(ByteSource source, long from, long total)
            throws java.io.IOException {
        long remaining = total - from;
        // At most 1 MiB of bytes may follow the end block.
        if (remaining > 1024 * 1024) {
            throw new TarException("formato", "demasiado relleno después del fin");
        }
        // Reads in pieces of at most 64 KiB. The buffer is at least 1 byte even when nothing
        // remains, in which case the loop does not run. For example, 1536 remaining bytes are read
        // in a single pass.
        int chunk = (int) Math.min(Math.max(remaining, 1), 65536);
        byte[] buffer = new byte[chunk];
        long position = from;
        while (position < total) {
            int length = (int) Math.min(chunk, total - position);
            readFully(source, position, buffer, length);
            if (!isZeroed(buffer, 0, length)) {
                throw new TarException("formato", "datos después del fin del archivo");
            }
            position += length;
        }
    }

    /** Lee sólo la versión del paquete. Devuelve -1 si no se pudo. */
    public static long readVersion(ByteSource source, TarIndex index) {
        // Any failure is turned into -1: a missing member, a member over 4096 bytes, bad JSON, or
        // a missing "ver". A negative version also gives -1.
        try {
            TarEntry entry = index.find("paquete.json");
            if (entry == null) return -1;
            byte[] data = readEntry(source, entry, 4096);
            Map manifest = JsonParser.asObject(JsonParser.parse(data, 64));
            long version = JsonParser.getLong(manifest, "ver");
            return version >= 0 ? version : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }
}
