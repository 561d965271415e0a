/*
 * Wraps the system document picker and a content URI so the importer can read, measure, shrink and
 * delete the chosen file without handling providers itself. buildOpenIntent asks for an openable
 * tar or binary file with persistable read and write grants. open keeps the strongest grant the
 * provider will persist. openSaved rebuilds the source from the saved URI text, or gives null once
 * it can no longer be opened. Document answers the importer's questions by querying provider
 * columns or opening descriptors, and Channel gives positional reads and truncation over one
 * descriptor.
 */
package com.raltetia.shield.lanzador;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * El selector de archivos del sistema y el documento elegido, visto como el origen de una
 * importación ({@link FileImporter.ImportSource}).
 */
abstract class FileAccess {

    private static final int READ_WRITE =
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    static Intent buildOpenIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"application/x-tar", "application/octet-stream"})
                .addFlags(READ_WRITE | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    static boolean canOpen(Context context, Uri uri) {
        // The test is to open a descriptor and close it at once; any failure, including a lost
        // permission, gives false.
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r")) {
            return descriptor != null;
        } catch (IOException | RuntimeException unreadable) {
            return false;
        }
    }

    /** El documento recién elegido; guarda el permiso, de escritura si el proveedor lo da. */
    static FileImporter.ImportSource open(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        try {
            // The read-write grant is tried first because consume mode needs to write. A provider
            // that gave only read throws SecurityException, and the read grant is tried next.
            resolver.takePersistableUriPermission(uri, READ_WRITE);
        } catch (SecurityException readOnly) {
            try {
                resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException notPersistable) {
                // Vale mientras dure este proceso.
            }
        }
        // The application context is kept, so the source does not hold on to an activity.
        return new Document(context.getApplicationContext(), uri);
    }

    /** El documento guardado, o null si ya no se puede abrir. */
    static FileImporter.ImportSource openSaved(Context context, String id) {
        Uri uri = Uri.parse(id);
        return canOpen(context, uri) ? new Document(context.getApplicationContext(), uri) : null;
    }

    static void release(Context context, String id) {
        // The read-write grant is released first; if it was not held, the read-only one is tried.
        // The loop stops at the first release that succeeds.
        for (int mode : new int[] {READ_WRITE, Intent.FLAG_GRANT_READ_URI_PERMISSION}) {
            try {
                context.getContentResolver().releasePersistableUriPermission(Uri.parse(id), mode);
                return;
            } catch (SecurityException notHeld) {
                // Se prueba con el permiso de solo lectura.
            }
        }
    }

    private static final class Document implements FileImporter.ImportSource {
        private final Context context;
        private final Uri uri;

        Document(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        /** Una columna del documento, o null. */
        private String query(String column) {
            // Asks for one column and reads the first row as a string. No cursor, no row or any
            // runtime error gives null.
            try (Cursor cursor = context.getContentResolver().query(uri, new String[] {column}, null, null, null)) {
                return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
            } catch (RuntimeException unknown) {
                return null;
            }
        }

        @Override
        public String uri() {
            return uri.toString();
        }

        @Override
        public String displayName() {
            return query(OpenableColumns.DISPLAY_NAME);
        }

        @Override
        public boolean isVirtual() {
            // Only document URIs carry document flags, so any other URI is never virtual.
            if (!DocumentsContract.isDocumentUri(context, uri)) return false;
            String flags = query(DocumentsContract.Document.COLUMN_FLAGS);
            // COLUMN_FLAGS comes back as the flags number in text form. checkSource treats a
            // virtual document as cloud.
            return flags != null && (Long.parseLong(flags) & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
        }

        @Override
        public boolean canWrite() {
            // Writing is tested by really opening the document in rw mode.
            try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "rw")) {
                return descriptor != null;
            } catch (IOException | RuntimeException readOnly) {
                return false;
            }
        }

        @Override
        public String packageName() {
            // This is the package isCloudProvider checks. An unknown authority gives an empty
            // string, which matches none of its patterns.
            ProviderInfo provider = context.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
            return provider == null ? "" : provider.packageName;
        }

        @Override
        public long declaredSize() {
            String size = query(OpenableColumns.SIZE);
            // A missing size becomes -1, which checkSource counts as cloud unless it is resuming a
            // finished import.
            return size == null ? -1 : Long.parseLong(size);
        }

        @Override
        public FileImporter.SourceChannel openChannel(boolean writable) throws IOException {
            ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, writable ? "rw" : "r");
            // A null descriptor is turned into an IOException, so callers handle a single failure
            // path.
            if (descriptor == null) throw new IOException("el proveedor no abrió el archivo");
            return new Channel(descriptor, writable);
        }

        @Override
        public boolean isFileBacked() throws IOException {
            try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r")) {
                // A pipe or socket reports no size.
                return descriptor != null && descriptor.getStatSize() >= 0;
            }
        }

        @Override
        public boolean canRead() {
            return canOpen(context, uri);
        }

        @Override
        public void release() {
            FileAccess.release(context, uri.toString());
        }

        @Override
        public boolean delete() {
            try {
                // Document URIs are deleted through DocumentsContract. Other URIs use a plain
                // delete that counts as done when at least one row is removed. Any error gives
                // false.
                return DocumentsContract.isDocumentUri(context, uri)
                        ? DocumentsContract.deleteDocument(context.getContentResolver(), uri)
                        : context.getContentResolver().delete(uri, null, null) > 0;
            } catch (IOException | RuntimeException notDeleted) {
                return false;
            }
        }
    }

    /** Lectura en cualquier posición y, abierto para escribir, acortado. */
    private static final class Channel implements FileImporter.SourceChannel {
        private final ParcelFileDescriptor descriptor;
        private final FileChannel reader;
        private final FileChannel writer;

        /**
         * Both channels are built on the one descriptor, so reads and truncation act on the same
         * file; the writer exists only when opened for writing.
         */
        Channel(ParcelFileDescriptor descriptor, boolean writable) {
            this.descriptor = descriptor;
            this.reader = new FileInputStream(descriptor.getFileDescriptor()).getChannel();
            this.writer = writable ? new FileOutputStream(descriptor.getFileDescriptor()).getChannel() : null;
        }

        @Override
        public long length() throws IOException {
            return reader.size();
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int max) throws IOException {
            // A positional read moves no shared position, so chunks can be read in any order. It
            // can return fewer than max bytes.
            return reader.read(ByteBuffer.wrap(buffer, offset, max), position);
        }

        @Override
        public void truncate(long newLength) throws IOException {
            if (writer == null) throw new IOException("abierto solo para leer");
            // Truncating through the writer changes the provider's file itself, which is how
            // consume mode gives space back.
            writer.truncate(newLength);
        }

        @Override
        public void sync() {
            try {
                // force(true) also writes metadata such as the new length. A failure is dropped
                // here, and ImportSession.shrink checks the length afterwards.
                if (writer != null) writer.force(true);
            } catch (IOException ignored) {
            }
        }

        @Override
        public void close() throws IOException {
            descriptor.close();
        }
    }
}
