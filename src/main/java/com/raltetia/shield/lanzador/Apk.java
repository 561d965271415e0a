/*
 * Checks a downloaded archive of this same app and hands it to the system installer. check must
 * pass before install. It parses the archive and requires the same package name, a strictly higher
 * long version code and the same set of content signers as the installed copy. Every refusal comes
 * back as a message rather than an exception. canInstall and requestInstallPermission cover the
 * unknown-sources setting. install streams the file into a full-install session and commits it
 * with a broadcast back to AccionesDescarga, which handles confirmation and failure statuses.
 */
package com.raltetia.shield.lanzador;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

/** Revisa e instala la versión nueva de esta app que bajó el lanzador. */
abstract class Apk {

    /** El resultado del instalador del sistema llega a {@link AccionesDescarga} con esta acción. */
    static final String INSTALAR = "com.raltetia.shield.lanzador.INSTALAR";

    /** null si la app bajada se puede instalar; si no, el motivo. */
    static String check(Context context, File file) {
        try {
            PackageManager manager = context.getPackageManager();
            // Android 9 to 12 read an archive's signers only with GET_SIGNATURES too.
            PackageInfo downloaded = manager.getPackageArchiveInfo(file.getPath(),
                    PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
            // getPackageArchiveInfo gives null when the file cannot be parsed as a package.
            if (downloaded == null) return "El archivo bajado no es una app válida.";
            if (!context.getPackageName().equals(downloaded.packageName)) {
                return "La app bajada es de otro paquete: no se instala.";
            }
            PackageInfo installed = manager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES);
            // Equal version codes are refused too: an archive with version code 12 over an
            // installed 12 gets the not-newer message.
            if (downloaded.getLongVersionCode() <= installed.getLongVersionCode()) {
                return "La app bajada no es más nueva que la instalada.";
            }
            // Signers are compared as sets, so their order and repeats do not matter. A missing
            // signingInfo on either side gets the not-signed message.
            if (installed.signingInfo == null || downloaded.signingInfo == null
                    || !signers(installed).equals(signers(downloaded))) {
                return "La app bajada no está firmada por nosotros: no se instala.";
            }
            return null;
        } catch (Exception unchecked) {
            // Any exception, for example from reading the installed package, becomes this generic
            // message, so callers only ever get null or a text.
            return "No se pudo revisar la app bajada.";
        }
    }

    private static HashSet<Signature> signers(PackageInfo info) {
        Signature[] signatures = info.signingInfo.getApkContentsSigners();
        // A null signer array counts as an empty set.
        return new HashSet<>(Arrays.asList(signatures == null ? new Signature[0] : signatures));
    }

    static boolean canInstall(Context context) {
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /** Abre el ajuste «Instalar apps desconocidas» de esta app. */
    static void requestInstallPermission(Context context) {
        context.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + context.getPackageName())));
    }

    /** Le pasa el archivo al instalador del sistema, que pide confirmar. */
    static void install(Context context, File file) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        // The session is closed by try-with-resources. The inner block closes the write stream
        // before commit, so every byte is written and synced by then.
        try (PackageInstaller.Session session = installer.openSession(installer.createSession(params))) {
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = session.openWrite("app.apk", 0, file.length())) {
                byte[] buffer = new byte[1 << 16];
                // Copies in 64 KB blocks (1 << 16) until the file's end.
                for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
                session.fsync(out);
            }
            // FLAG_MUTABLE lets the installer add its status and confirmation intent extras to
            // this broadcast. FLAG_UPDATE_CURRENT makes every install reuse the same pending
            // intent with the latest extras.
            session.commit(PendingIntent.getBroadcast(context, 4,
                    new Intent(context, AccionesDescarga.class).setAction(INSTALAR),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        }
    }
}
