/*
 * Turns the download notification's and screen's actions into calls on DownloadController or
 * DescargaServicio, and handles the system installer's result for the INSTALAR action that
 * Apk.install registers. Pause, data and retry only change controller state. Resume starts the
 * foreground service again with metered data, verify and delete-old off; it allows drive only when
 * LauncherSettings finds a chosen source in the ws file under the app's files folder. For the
 * installer result, a pending confirmation is started, success is left alone, and any other status
 * goes back to the controller as a message for the screen.
 */
package com.raltetia.shield.lanzador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;

/**
 * Recibe, en el proceso de la descarga, las órdenes de la notificación y de la pantalla, y el
 * resultado del instalador del sistema.
 */
public final class AccionesDescarga extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // String.valueOf turns a null action into the text "null", which matches no case and falls
        // to default instead of making the switch throw.
        switch (String.valueOf(intent.getAction())) {
            case "com.raltetia.shield.lanzador.PAUSAR":
                DownloadController.pauseActive();
                break;
            case "com.raltetia.shield.lanzador.REANUDAR":
                // As the screen's Resume does: an imported source resumes the import.
                DescargaServicio.resume(context, false, false, false,
                        LauncherSettings.readChosenUri(new File(context.getFilesDir(), "ws")) != null);
                break;
            case "com.raltetia.shield.lanzador.DATOS":
                DownloadController.markDataRequested();
                break;
            case "com.raltetia.shield.lanzador.REINTENTAR":
                DownloadController.retryActive();
                break;
            case Apk.INSTALAR:
                // The installer asks the player to confirm through its own screen.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
                    // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                    // activity.
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (status != PackageInstaller.STATUS_SUCCESS) {
                    // Cancelled or failed: the screen offers Install again.
                    DownloadController.onInstallResult(context, status == PackageInstaller.STATUS_FAILURE_ABORTED
                            ? "Instalación cancelada. Podés instalarla cuando quieras desde esta pantalla."
                            : "No se pudo instalar la app nueva (código " + status + ").");
                }
                break;
            default:
                break;
        }
    }
}
