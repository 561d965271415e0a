/*
 * Shows the launcher's single status notification for the ready, no-space and paused download
 * states, and posts nothing while DownloadController reports that a screen is watching. Every
 * notice goes through postNotification, which reloads the saved language, makes sure both channels
 * exist and posts under one fixed id. Each new notice therefore replaces the previous one, and
 * cancelNotification clears it. Tapping opens LanzadorActivity, with a resume extra for paused and
 * no-space notices, while the pause and resume buttons broadcast their action to AccionesDescarga.
 */
package com.raltetia.shield.lanzador;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;

/**
 * Builds and cancels the system notifications shown when a download is ready,
 * paused or out of space while no screen is observing it.
 */
abstract class NotificationHelper {

    /**
     * The download channel is created with low importance and the alerts channel with default
     * importance.
     */
    private static final String CHANNEL_DOWNLOAD = "descarga";
    private static final String CHANNEL_ALERTS = "avisos";
    /**
     * All notices share this id, so posting one replaces whatever was shown before.
     */
    private static final int NOTIFICATION_ID = 7102;

    static PendingIntent buildPendingIntent(Context context, boolean resumeDownload) {
        Intent intent = new Intent(context, LanzadorActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (resumeDownload) {
            intent.putExtra("seguir", true);
        }
        // The two activity intents use request codes 0 and 1 and the broadcasts use 2 and 3, so
        // each is kept as a separate PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an
        // existing match.
        int requestCode = resumeDownload ? 1 : 0;
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static Notification.Action pauseAction(Context context) {
        return new Notification.Action.Builder(
                Icon.createWithResource(context, android.R.drawable.ic_media_pause),
                Strings.textOf(Strings.Message.PAUSAR),
                broadcastIntent(context, "com.raltetia.shield.lanzador.PAUSAR", 2))
                .build();
    }

    private static Notification.Action resumeAction(Context context) {
        return new Notification.Action.Builder(
                Icon.createWithResource(context, android.R.drawable.ic_media_play),
                Strings.textOf(Strings.Message.REANUDAR),
                broadcastIntent(context, "com.raltetia.shield.lanzador.REANUDAR", 3))
                .build();
    }

    /**
     * Posts the notice for a ready, paused or out-of-space state, unless a
     * screen is currently observing the download.
     */
    static void updateNotification(Context context, GameDownloader.ProgressEvent info, boolean useAlert) {
        // States other than the three below post nothing. A ready state uses the world-ready text
        // only when its detail is present and marked ready.
        if (info == null || DownloadController.isScreenWatching()) return;
        switch (info.state) {
            case LISTO: showReadyNotice(context, info.detail != null && info.detail.ready); break;
            case SIN_LUGAR: showNoSpaceNotice(context); break;
            case PAUSADO: showPausedNotice(context, useAlert); break;
        }
    }

    static void createChannels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_DOWNLOAD,
                Strings.textOf(Strings.Message.CANAL_DESCARGA), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ALERTS,
                Strings.textOf(Strings.Message.CANAL_AVISOS), NotificationManager.IMPORTANCE_DEFAULT));
    }

    static int getIconResId(Context context) {
        int resourceId = context.getResources().getIdentifier(
                "ic_notification", "drawable", context.getPackageName());
        // getIdentifier returns 0 when the package has no ic_notification drawable, so the system
        // download icon is used instead.
        return resourceId != 0 ? resourceId : android.R.drawable.stat_sys_download;
    }

    static void showReadyNotice(Context context, boolean worldReady) {
        postNotification(context, CHANNEL_ALERTS,
                worldReady ? Strings.Message.AVISO_MUNDO_LISTO : Strings.Message.AVISO_LISTO,
                buildPendingIntent(context, false), null);
    }

    static void showPausedNotice(Context context, boolean useAlert) {
        // With useAlert, the notice goes to the alerts channel with no button; otherwise it goes
        // to the quieter download channel with a resume button.
        if (useAlert) {
            postNotification(context, CHANNEL_ALERTS, Strings.Message.AVISO_PAUSADO,
                    buildPendingIntent(context, true), null);
        } else {
            postNotification(context, CHANNEL_DOWNLOAD, Strings.Message.AVISO_PAUSADO,
                    buildPendingIntent(context, true), resumeAction(context));
        }
    }

    private static void postNotification(Context context, String channelId,
                                          Strings.Message textKey, PendingIntent onTap, Notification.Action action) {
        // Loading the saved language here makes the text match the user's choice even in a process
        // where Strings has not been set up yet.
        Strings.loadLanguage(context.getFilesDir());
        createChannels(context);
        String message = Strings.textOf(textKey);
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setSmallIcon(getIconResId(context))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(onTap);
        if (action != null) {
            builder.addAction(action);
        }
        context.getSystemService(NotificationManager.class)
                .notify(NOTIFICATION_ID, builder.build());
    }

    static void cancelNotification(Context context) {
        context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
    }

    /**
     * The intent names AccionesDescarga explicitly, and the action string tells the receiver
     * whether to pause or resume.
     */
    private static PendingIntent broadcastIntent(Context context, String action, int requestCode) {
        return PendingIntent.getBroadcast(context, requestCode,
                new Intent(context, AccionesDescarga.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void showNoSpaceNotice(Context context) {
        postNotification(context, CHANNEL_ALERTS, Strings.Message.AVISO_SIN_LUGAR,
                buildPendingIntent(context, true), null);
    }
}
