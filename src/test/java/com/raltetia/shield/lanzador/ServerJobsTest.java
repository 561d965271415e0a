/*
 * Runs the launcher screen and its download work end to end against StubServer, which serves a
 * release built from files written into a temporary folder. Before each test, release 1 is
 * published from a base pak, a world pak and an app package, the server is started with an empty
 * request log, and a fresh LauncherDriver is built. Tests then republish with other options, make
 * the server fail, or change the network and free space. They step through DownloadState values
 * with waitForState and with taps on button labels. Installed bytes under the app's files
 * directory are compared with the published ones. reopen imitates a new process by destroying the
 * activity and resetting static state.
 */
package com.raltetia.shield.lanzador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.provider.Settings;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the screen and the download service against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    /**
     * The class name of the game activity. An intent for it is the proof that the launcher handed
     * over to the game.
     */
    private static final String GAME = "com.epicgames.unreal.SplashActivity";
    /**
     * Paths are relative to the game folder. WORLD's file name begins with the world prefix that
     * every publish passes, so it is the part that can arrive after the base.
     */
    private static final String BASE = "WinterRemake/Content/Paks/base-0.pak";
    private static final String WORLD = "WinterRemake/Content/Paks/mundo-0.pak";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private LauncherDriver phone;
    private File game;

    @Before
    public void publishRelease() throws Exception {
        game = temp.newFolder("juego");
        // The two paks are 300,000 and 500,000 bytes, which are the 800,000 bytes of game that the
        // space test counts; the app package is 20,000 bytes.
        StubServer.gameFile(game, BASE, 300_000, 1);
        StubServer.gameFile(game, WORLD, 500_000, 2);
        StubServer.gameFile(game, "WinterShield.apk", 20_000, 3);
        publish("--ver", "1");
        StubServer.start();
        // The log is cleared after start, so tests that search StubServer.log see only the
        // launcher's requests.
        StubServer.clearLog();
        // 8,000,000,000 free bytes is far above the release plus its margin, so space runs out
        // only where a test lowers it.
        phone = new LauncherDriver(8_000_000_000L, false);
    }

    @After
    public void closeDownload() {
        StubServer.stopFailing();
        phone.close();
    }

    private void publish(String... options) throws Exception {
        // Appends the fixed pair --tam 65536 and --mundo mundo after the caller's options. For
        // example, publish("--ver", "1") hands six arguments to StubServer.publish.
        String[] all = new String[options.length + 4];
        System.arraycopy(options, 0, all, 0, options.length);
        System.arraycopy(new String[] {"--tam", "65536", "--mundo", "mundo"}, 0, all, options.length, 4);
        StubServer.publish(game, all);
    }

    private File installed(String path) {
        // Maps a published path to where the launcher installs it, below the game root folder
        // inside the app's files directory.
        return new File(phone.app.getFilesDir(), "UnrealGame/" + path);
    }

    private static String text(Strings.Message message) {
        return Strings.textOf(message);
    }

    /** Opens the launcher and asks for the world from the servers. */
    private void openWithServers() {
        phone.open();
        // ELEGIR_MODO is the state where the launcher asks how to get the game; the tap answers
        // with the servers option.
        phone.waitForState(GameDownloader.DownloadState.ELEGIR_MODO, 20);
        phone.tap(text(Strings.Message.MODO_SERVIDORES));
    }

    private void waitForGame() {
        // The game counts as started once an intent for GAME has been started. The wait gives up
        // after a limit of 60.
        phone.waitFor("el juego", () -> phone.nextStarted(GAME) != null, 60);
    }

    /** Installs the published release and lets the launcher open the game. */
    private void install() {
        openWithServers();
        waitForGame();
        // Closing the driver after the game opens leaves an installed release on disk for later
        // steps to reopen against.
        phone.close();
    }

    /** The app as a new process opens it again. */
    private void reopen() {
        phone.close();
        // The activity goes through pause, stop and destroy, and resetStatics clears shared static
        // state. The next open therefore starts from what is on disk alone.
        phone.screen.pause().stop().destroy();
        LauncherDriver.resetStatics();
        phone.open();
    }

    private Notification notification(int id) {
        // Reads a posted notification by id from the shadow manager. The waits below rely on it
        // being null until that id has been posted.
        return shadowOf(phone.app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void downloadsFromTheServersThenOpensTheGame() throws Exception {
        openWithServers();
        waitForGame();
        // seen records every state the screen showed, and it is printed if the check fails. At
        // least one DESCARGANDO entry must have offered Pause.
        assertTrue(phone.seen.toString(), phone.seen.stream().anyMatch(shown -> shown.startsWith("DESCARGANDO")
                && shown.contains(text(Strings.Message.PAUSAR))));
        // The last state shown before the game opens must be LISTO.
        assertTrue(phone.seen.get(phone.seen.size() - 1).startsWith("LISTO"));
        assertArrayEquals(Files.readAllBytes(new File(game, BASE).toPath()), Files.readAllBytes(installed(BASE).toPath()));
        assertArrayEquals(Files.readAllBytes(new File(game, WORLD).toPath()), Files.readAllBytes(installed(WORLD).toPath()));
        // The start marker file must exist once the launcher has opened the game.
        assertTrue(new File(phone.app.getFilesDir(), "ws/arranque").isFile());
    }

    @Test
    public void pausesAndResumesFromTheScreenAndTheNotification() throws Exception {
        // Requests for mundo get 503 answers for a while. This holds the world back after the base
        // is done, so Enter appears and there is a download left to pause.
        StubServer.fail("503 10 1000 mundo");
        openWithServers();
        phone.waitFor("la bajada del mundo", () -> phone.buttons().contains(text(Strings.Message.BOTON_ENTRAR)), 30);
        phone.tap(text(Strings.Message.PAUSAR));
        // Pausing from the screen must reach PAUSADO and swap the Pause button for Resume.
        phone.waitForState(GameDownloader.DownloadState.PAUSADO, 10);
        assertTrue(phone.buttons().contains(text(Strings.Message.REANUDAR)));
        phone.tap(text(Strings.Message.REANUDAR));
        phone.waitFor("la bajada del mundo", () -> DownloadController.isActive()
                && phone.buttons().contains(text(Strings.Message.BOTON_ENTRAR)), 30);
        // No screen watches: the notification's Pause and Resume steer the download.
        phone.screen.pause();
        // Id 7101 is the notification shown while the download runs; its first action pauses the
        // download.
        phone.waitFor("la notificación con Pausar", () -> notification(7101) != null, 10);
        notification(7101).actions[0].actionIntent.send();
        // send only delivers the PendingIntent, so the test waits for the work to settle before it
        // reads the state.
        phone.waitUntilIdle(10);
        assertEquals(GameDownloader.DownloadState.PAUSADO, phone.state());
        // The paused notice is posted under 7102, the same id later used for the world-ready and
        // missing-space notices. Tapping it reopens the screen with seguir set to true.
        Notification paused = notification(7102);
        assertEquals(text(Strings.Message.AVISO_PAUSADO), paused.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(paused.contentIntent).getSavedIntent().getBooleanExtra("seguir", false));
        // The server stops failing before Resume, so the world can finish.
        StubServer.stopFailing();
        paused.actions[0].actionIntent.send();
        // LISTO alone is not enough; the idle check also makes sure the final notice was posted
        // before it is read.
        phone.waitFor("el fin de la descarga", () -> phone.state() == GameDownloader.DownloadState.LISTO
                && phone.idle(), 30);
        assertEquals(text(Strings.Message.AVISO_MUNDO_LISTO),
                notification(7102).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertArrayEquals(Files.readAllBytes(new File(game, WORLD).toPath()), Files.readAllBytes(installed(WORLD).toPath()));
    }

    @Test
    public void waitsForTheNetworkAndRetries() throws Exception {
        // With the server stopped, no release can be fetched, so the launcher must wait in
        // ESPERANDO_RED and offer both Retry and Pause.
        StubServer.stop();
        phone.open();
        phone.waitForState(GameDownloader.DownloadState.ESPERANDO_RED, 30);
        assertTrue(phone.buttons().containsAll(java.util.Arrays.asList(
                text(Strings.Message.REINTENTAR), text(Strings.Message.PAUSAR))));
        StubServer.start();
        // Retry after the server is back reaches the mode choice without any change in network
        // state.
        phone.tap(text(Strings.Message.REINTENTAR));
        phone.waitForState(GameDownloader.DownloadState.ELEGIR_MODO, 10);
    }

    @Test
    public void asksBeforeALargeDownloadOnMobileData() throws Exception {
        // A 51,000,000-byte world on a network set as mobile data (the second flag true) must stop
        // at CONFIRMAR_DATOS before downloading.
        StubServer.gameFile(game, WORLD, 51_000_000, 5);
        publish("--ver", "1");
        phone.setNetwork(true, true);
        openWithServers();
        phone.waitForState(GameDownloader.DownloadState.CONFIRMAR_DATOS, 20);
        // Choosing to wait for WiFi downloads nothing and only shows the connect-to-WiFi status.
        phone.tap(text(Strings.Message.ESPERAR_WIFI));
        assertEquals(text(Strings.Message.CONECTAR_WIFI), phone.status());
        // On WiFi again the download starts; it waits when the phone falls back to mobile data.
        phone.setNetwork(true, false);
        StubServer.fail("503 2 1 mundo");
        phone.tap(text(Strings.Message.REINTENTAR));
        // Waits for a logged 503 on the world, so the switch back to mobile data happens while the
        // download is already running.
        phone.waitFor("el 503", () -> StubServer.log().stream().anyMatch(line -> line.endsWith(" 503")), 30);
        phone.setNetwork(true, true);
        phone.waitForState(GameDownloader.DownloadState.ESPERANDO_DATOS, 20);
        // Accepting mobile data lets the whole 51,000,000-byte world finish.
        phone.tap(text(Strings.Message.BAJAR_DATOS));
        waitForGame();
        assertEquals(51_000_000, installed(WORLD).length());
    }

    @Test
    public void saysHowMuchSpaceIsMissingAndDeletesTheOldVersion() throws Exception {
        // A 4,096-byte OBB in the app's OBB folder plays the old version. The Delete button's
        // label reports this size.
        File obb = new File(phone.app.getObbDir(), "main.5.com.raltetia.viejo.obb");
        obb.getParentFile().mkdirs();
        Files.write(obb.toPath(), new byte[4096]);
        // 10,000,000 free bytes is below the release plus its margin, so the launcher must stop in
        // SIN_LUGAR.
        phone.setFreeBytes(10_000_000);
        openWithServers();
        phone.waitForState(GameDownloader.DownloadState.SIN_LUGAR, 20);
        // 800,000 B of game and a 64 MiB margin, against 2,441 free blocks of 4 KiB.
        assertTrue(phone.status(), phone.status().contains(Strings.formatGigabytes(67_908_864 - 9_998_336)));
        phone.tap(text(Strings.Message.LIBERAR_ESPACIO));
        // Free space must open the system's manage-storage screen.
        assertNotNull(phone.nextStarted(android.os.storage.StorageManager.ACTION_MANAGE_STORAGE));
        // Space is raised before Delete, so the download can complete once the old version is
        // gone.
        phone.setFreeBytes(8_000_000_000L);
        // The button label embeds the OBB size of 4,096 bytes, formatted as the launcher formats
        // it. The confirm dialog is then answered positively.
        phone.tap(Strings.format(Strings.Message.BORRAR_VERSION, Strings.formatGigabytes(4096)));
        phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitForGame();
        assertFalse(obb.exists());
    }

    @Test
    public void verifiesTheFilesAfterAGameThatClosedOnStart() throws Exception {
        install();
        try (RandomAccessFile damaged = new RandomAccessFile(installed(BASE), "rw")) {
            // Overwrites the first three bytes of the installed base and leaves the file size
            // unchanged.
            damaged.write(new byte[] {9, 9, 9});
        }
        // Reopening as a new process is what runs the check on open.
        reopen();
        waitForGame();
        // The damage keeps the size, so only the verification that the start marker left by the
        // game asks for finds it.
        assertArrayEquals(Files.readAllBytes(new File(game, BASE).toPath()), Files.readAllBytes(installed(BASE).toPath()));
    }

    @Test
    public void refusedReleasesShowWhyAndPlayAnywayOnlyAboveTheMinimumBuild() throws Exception {
        // A release published with --otra-clave must end in ERROR with bad_sig in the status and
        // offer only Retry and Verify.
        publish("--ver", "1", "--otra-clave");
        phone.open();
        phone.waitForState(GameDownloader.DownloadState.ERROR, 20);
        assertTrue(phone.status(), phone.status().contains("(bad_sig)"));
        assertEquals(java.util.Arrays.asList(text(Strings.Message.REINTENTAR), text(Strings.Message.VERIFICAR)),
                phone.buttons());
        // Sequence 5 is accepted and installed, so the phone now holds 5 as the latest sequence it
        // took.
        publish("--ver", "1", "--seq", "5");
        reopen();
        phone.waitForState(GameDownloader.DownloadState.ELEGIR_MODO, 20);
        phone.tap(text(Strings.Message.MODO_SERVIDORES));
        waitForGame();
        // Sequence 4 is below the accepted 5. It is refused, but Play anyway is still offered
        // first.
        publish("--ver", "1", "--seq", "4");
        reopen();
        phone.waitForState(GameDownloader.DownloadState.ERROR, 30);
        assertEquals(Strings.localize("El servidor ofrece una versión más vieja que la que ya aceptó este "
                + "teléfono: no se usa."), phone.status());
        assertEquals(text(Strings.Message.JUGAR_IGUAL), phone.buttons().get(0));
        // Sequence 6 is published with --exp -1000. The game's state file then carries a token
        // with ver_min 2 that stays valid for an hour, and with it the refusal must hide Play
        // anyway.
        publish("--ver", "1", "--seq", "6", "--exp", "-1000");
        File state = new File(phone.app.getFilesDir(),
                "UnrealGame/WinterRemake/WinterRemake/Saved/WinterShield/state.json");
        state.getParentFile().mkdirs();
        // The claims go in base64url without padding, as the middle part of a three-part token; a
        // and b fill the outer parts.
        String claims = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
                ("{\"ver_min\":2,\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}").getBytes(StandardCharsets.UTF_8));
        Files.write(state.toPath(), ("{\"E\":\"a." + claims + ".b\"}").getBytes(StandardCharsets.UTF_8));
        reopen();
        phone.waitForState(GameDownloader.DownloadState.ERROR, 30);
        assertEquals(Strings.localize("El servidor publicó una versión con fecha que no coincide con la "
                + "del teléfono. Revisá la fecha y la hora."), phone.status());
        assertFalse(phone.buttons().contains(text(Strings.Message.JUGAR_IGUAL)));
    }

    @Test
    public void theGameStaysClosedUntilAPromotionCutMidwayCompletes() throws Exception {
        // The marker ws/promocion.txt stays on disk while a promotion has started but not
        // finished.
        File marker = new File(phone.app.getFilesDir(), "ws/promocion.txt");
        // A folder where the world goes stops its promotion after other files have moved.
        File blocker = new File(installed(WORLD), "carpeta");
        // A folder with a child at the world's installed path makes moving the world into place
        // fail.
        blocker.mkdirs();
        openWithServers();
        phone.waitForState(GameDownloader.DownloadState.ERROR, 30);
        assertTrue(marker.isFile());
        // launchGame is private, so it is called through reflection to show that no game starts
        // while the marker exists.
        ReflectionHelpers.callInstanceMethod(phone.screen.get(), "launchGame");
        assertEquals(null, phone.nextStarted(GAME));
        // Deleting the child folder and then the world path lets Retry finish the promotion and
        // remove the marker.
        blocker.delete();
        blocker.getParentFile().delete();
        phone.tap(text(Strings.Message.REINTENTAR));
        waitForGame();
        assertFalse(marker.exists());
    }

    @Test
    public void entersTheGameWhileTheWorldDownloads() throws Exception {
        StubServer.fail("503 10 1000 mundo");
        openWithServers();
        phone.waitFor("Entrar", () -> phone.buttons().contains(text(Strings.Message.BOTON_ENTRAR)), 30);
        // The base is installed and the world is not, yet Enter must still start the game.
        assertTrue(installed(BASE).isFile());
        assertFalse(installed(WORLD).exists());
        phone.tap(text(Strings.Message.BOTON_ENTRAR));
        assertNotNull(phone.nextStarted(GAME));
    }

    @Test
    public void postsTheNoticesWhileNoScreenWatches() throws Exception {
        phone.setFreeBytes(10_000_000);
        phone.open();
        phone.waitForState(GameDownloader.DownloadState.ELEGIR_MODO, 20);
        // Pausing before the tap means no screen is watching when the missing-space notice is due.
        phone.screen.pause();
        phone.tap(text(Strings.Message.MODO_SERVIDORES));
        phone.waitUntilIdle(20);
        Notification full = notification(7102);
        assertEquals(text(Strings.Message.AVISO_SIN_LUGAR), full.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notice must target LanzadorActivity with seguir set to true.
        Intent tap = shadowOf(full.contentIntent).getSavedIntent();
        assertEquals(LanzadorActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("seguir", false));
        phone.setFreeBytes(8_000_000_000L);
        // The saved intent is delivered as a new intent, then the screen resumes and pauses again.
        // The download continues with no screen watching, so the world-ready notice must be
        // posted.
        phone.screen.newIntent(tap).resume().pause();
        phone.waitUntilIdle(30);
        assertEquals(GameDownloader.DownloadState.LISTO, phone.state());
        assertEquals(text(Strings.Message.AVISO_MUNDO_LISTO),
                notification(7102).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void downloadsTheNewerAppAndInstallsItOnceChecked() throws Exception {
        install();
        // Version 2 makes the launcher download the app into ws/apk as WinterShield-2.apk and stop
        // in INSTALAR_APK, offering Install and Play anyway.
        publish("--ver", "2");
        reopen();
        phone.waitForState(GameDownloader.DownloadState.INSTALAR_APK, 30);
        java.util.List<String> installOrPlay = java.util.Arrays.asList(text(Strings.Message.INSTALAR), text(Strings.Message.JUGAR_IGUAL));
        assertEquals(installOrPlay, phone.buttons());
        File apk = new File(phone.app.getFilesDir(), "ws/apk/WinterShield-2.apk");
        assertArrayEquals(Files.readAllBytes(new File(game, "WinterShield.apk").toPath()), Files.readAllBytes(apk.toPath()));
        phone.tap(text(Strings.Message.INSTALAR));
        // With no archive info from the package manager, the downloaded file is rejected as not a
        // valid app.
        assertEquals(Strings.localize("El archivo bajado no es una app válida."), phone.status());
        // The file as the package manager reads it: this app, newer, signed with the same key.
        SigningInfo ours = Shadow.newInstanceOf(SigningInfo.class);
        // The installed app gets one signature and the downloaded archive a different one, so the
        // next tap must be refused over signing.
        shadowOf(ours).setSignatures(new Signature[] {new Signature("0102")});
        shadowOf(phone.app.getPackageManager()).getInternalMutablePackageInfo(phone.app.getPackageName()).signingInfo = ours;
        PackageInfo downloaded = new PackageInfo();
        downloaded.packageName = phone.app.getPackageName();
        downloaded.setLongVersionCode(2);
        downloaded.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(downloaded.signingInfo).setSignatures(new Signature[] {new Signature("0304")});
        shadowOf(phone.app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), downloaded);
        phone.tap(text(Strings.Message.INSTALAR));
        assertEquals(Strings.localize("La app bajada no está firmada por nosotros: no se instala."), phone.status());
        // With the signing info now shared, the next tap asks for permission to install unknown
        // apps and opens that settings screen.
        downloaded.signingInfo = ours;
        phone.tap(text(Strings.Message.INSTALAR));
        assertEquals(text(Strings.Message.PERMITIR_INSTALAR), phone.status());
        assertNotNull(phone.nextStarted(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
        // With that permission granted, a PackageInstaller session for this package is opened and
        // the status waits for the system's confirmation.
        shadowOf(phone.app.getPackageManager()).setCanRequestPackageInstalls(true);
        phone.tap(text(Strings.Message.INSTALAR));
        assertEquals(text(Strings.Message.CONFIRMAR_INSTALACION), phone.status());
        PackageInstaller installer = phone.app.getPackageManager().getPackageInstaller();
        assertEquals(phone.app.getPackageName(), installer.getAllSessions().get(0).getAppPackageName());
        // The system installer answers: the player cancelled, then the install failed.
        android.content.IntentSender answer = ReflectionHelpers.getField(Shadow.extract(
                installer.openSession(installer.getAllSessions().get(0).getSessionId())), "statusReceiver");
        // The status receiver is taken from the session shadow so the test can answer as the
        // system would; STATUS_FAILURE_ABORTED means the player cancelled.
        answer.sendIntent(phone.app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE_ABORTED), null, null);
        // Lets the delivered status be handled before the status line is read.
        phone.pump();
        assertEquals(Strings.localize("Instalación cancelada. Podés instalarla cuando quieras desde esta pantalla."),
                phone.status());
        assertEquals(installOrPlay, phone.buttons());
        answer.sendIntent(phone.app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE_INVALID), null, null);
        phone.pump();
        assertEquals(Strings.localize("No se pudo instalar la app nueva (código 4)."), phone.status());
        assertEquals(installOrPlay, phone.buttons());
        phone.tap(text(Strings.Message.JUGAR_IGUAL));
        assertNotNull(phone.nextStarted(GAME));
    }

    @Test
    public void theLanguageTabSwitchesTheTextsAndTheGameGetsIt() throws Exception {
        phone.open();
        phone.waitForState(GameDownloader.DownloadState.ELEGIR_MODO, 20);
        // Language 0 is set before reading labels so the taps find buttons by their current text.
        // After Spanish is chosen, the texts change and the game's settings file gets Idioma=1
        // under the options section.
        Strings.setLanguage(0);
        phone.tap(text(Strings.Message.SEC_IDIOMA));
        phone.tap(Strings.textOf(Strings.Message.IDIOMA_ES));
        assertEquals("¿Cómo querés bajar el juego?", phone.status());
        assertEquals("Desde nuestros servidores (recomendado)", phone.buttons().get(0));
        phone.tap("Desde nuestros servidores (recomendado)");
        waitForGame();
        String ini = new String(Files.readAllBytes(new File(phone.app.getFilesDir(),
                "UnrealGame/WinterRemake/WinterRemake/Saved/Config/Android/GameUserSettings.ini").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(ini, ini.contains("[/Script/WinterRemake.L2Options]") && ini.contains("Idioma=1"));
    }

    @Test
    public void showsTheBatteryTipOnXiaomiPhonesOnce() throws Exception {
        String maker = Build.MANUFACTURER;
        // Build fields are static and shared by later tests, so the manufacturer is replaced
        // through reflection and restored in finally.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        try {
            install();
            // A second release with a changed base makes the launcher run a second time after the
            // install, so the tip is checked across two launcher runs.
            StubServer.gameFile(game, BASE, 300_000, 7);
            publish("--ver", "1", "--seq", "2");
            reopen();
            waitForGame();
            int tips = 0;
            // ShadowDialog keeps every dialog shown in the test, so a count of one proves the tip
            // appeared only once.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && text(Strings.Message.CONSEJO_XIAOMI)
                        .equals(shadowOf((AlertDialog) dialog).getMessage().toString())) tips++;
            }
            assertEquals(1, tips);
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
    }
}
