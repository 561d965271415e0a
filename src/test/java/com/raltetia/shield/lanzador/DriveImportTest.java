/*
 * Drives the import of the world files from a picked tar through the launcher's screen and
 * service. Setup publishes a release and writes its tar into a Downloads provider, then flips one
 * byte of mundo-1 and publishes again, so the tar is stale in exactly one chunk. Tests pick a
 * document by feeding a result to the picker intent and answer the launcher's dialogs. They then
 * check that both world files match the served ones and that only the changed range was fetched.
 * The provider's writable flag decides whether the tar is consumed or copied and then offered for
 * deletion.
 */
package com.raltetia.shield.lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The world from a picked .tar, through the launcher's screen and service. */
@RunWith(RobolectricTestRunner.class)
public class DriveImportTest {
    private static final String WORLD0 = "WinterRemake/Content/Paks/mundo-0.pak";
    private static final String WORLD1 = "WinterRemake/Content/Paks/mundo-1.pak";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private LauncherDriver phone;
    private File game;

    /** The phone's Downloads as a document provider: "rw" only while writable. */
    public static class Downloads extends ContentProvider {
        /**
         * Static, so setup can configure the provider that Robolectric builds from the class.
         */
        static File dir;
        static boolean writable;

        private static File file(Uri uri) {
            return new File(dir, uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = file(uri);
            // A file that is not there yields no cursor at all.
            if (!file.isFile()) return null;
            MatrixCursor cursor = new MatrixCursor(projection);
            List<Object> row = new ArrayList<>();
            for (String column : projection) {
                // Only name and size are answered; any other requested column is null.
                row.add(OpenableColumns.DISPLAY_NAME.equals(column) ? file.getName()
                        : OpenableColumns.SIZE.equals(column) ? (Object) file.length() : null);
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Any mode containing w is refused while the folder is read-only, and a missing file
            // also throws.
            if (mode.contains("w") && !writable) throw new FileNotFoundException("solo lectura");
            if (!file(uri).isFile()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Reports one row deleted when the file was removed, otherwise zero.
            return file(uri).delete() ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            return "application/x-tar";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void publishReleaseAndItsTar() throws Exception {
        game = temp.newFolder("juego");
        // A fresh folder per test, so consumed or deleted tars never carry over between tests.
        Downloads.dir = temp.newFolder("Download");
        Downloads.writable = true;
        StubServer.gameFile(game, "WinterRemake/Content/Paks/base-0.pak", 200_000, 1);
        StubServer.gameFile(game, WORLD0, 300_000, 2);
        byte[] world1 = StubServer.gameFile(game, WORLD1, 100_000, 3);
        StubServer.gameFile(game, "WinterShield.apk", 20_000, 4);
        // With 16384 as --tam, byte 99999 of mundo-1 falls in the chunk that starts at 6 × 16384 =
        // 98304, the only range the tests expect to be fetched.
        StubServer.publish(game, "--tam", "16384", "--mundo", "mundo",
                "--tar", new File(Downloads.dir, "L2Android-Mundo-0.1.tar").getPath());
        // The served release differs from the file in the last chunk of mundo-1.
        world1[99_999] ^= 1;
        // The changed bytes are written before the second publish, so the served release has the
        // new content while the tar keeps the old.
        Files.write(new File(game, WORLD1).toPath(), world1);
        StubServer.publish(game, "--tam", "16384", "--mundo", "mundo");
        StubServer.start();
        // Registered under the authority that pick puts in its content uri.
        Robolectric.setupContentProvider(Downloads.class, "descargas.prueba");
        phone = new LauncherDriver(8_000_000_000L, false);
        phone.open();
        phone.waitForState(GameDownloader.DownloadState.ELEGIR_MODO, 20);
        phone.tap(Strings.textOf(Strings.Message.MODO_DRIVE));
        phone.waitForState(GameDownloader.DownloadState.ESPERANDO_ARCHIVO, 20);
        // Clearing the log here leaves only requests made by the import for assertWorldInstalled
        // to inspect.
        StubServer.clearLog();
    }

    @After
    public void closeDownload() {
        phone.close();
    }

    /** Picks {@code name} of Downloads in the system picker and waits for the launcher's answer. */
    private AlertDialog pick(String name) {
        phone.tap(Strings.textOf(Strings.Message.BOTON_ELEGIR_ARCHIVO));
        Intent picker = shadowOf(phone.screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // Reset so the wait below sees only a dialog raised by this pick.
        ShadowAlertDialog.reset();
        shadowOf(phone.screen.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://descargas.prueba/" + name)));
        phone.waitFor("la revisión del archivo", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 20);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private void assertWorldInstalled() throws Exception {
        for (String path : new String[] {WORLD0, WORLD1}) {
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(game, path).toPath()),
                    Files.readAllBytes(new File(phone.app.getFilesDir(), "UnrealGame/" + path).toPath())));
        }
        List<String> fetched = new ArrayList<>();
        // Only requests for world paths count, so fetches of the other files don't matter.
        for (String line : StubServer.log()) if (line.contains("/mundo-")) fetched.add(line);
        // Exactly one ranged request, answered with 206, for the last chunk of mundo-1.
        assertEquals("only the chunk the file lacked", List.of(
                "GET /" + WORLD1 + " bytes=98304-99999 206"), fetched);
    }

    @Test
    public void installsTheWorldFromTheFileConsumingIt() throws Exception {
        File tar = new File(Downloads.dir, "L2Android-Mundo-0.1.tar");
        AlertDialog dialog = pick(tar.getName());
        // A writable tar is announced as consumed by the import.
        assertEquals(Strings.textOf(Strings.Message.DRIVE_CONSUMIENDO), message(dialog));
        phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        phone.waitFor("el juego", () -> phone.nextStarted("com.epicgames.unreal.SplashActivity") != null, 60);
        assertWorldInstalled();
        assertFalse("the consumed file is removed", tar.exists());
    }

    @Test
    public void copiesTheWorldFromAReadOnlyFileThenOffersToDeleteIt() throws Exception {
        Downloads.writable = false;
        File tar = new File(Downloads.dir, "L2Android-Mundo-0.1.tar");
        long size = tar.length();
        AlertDialog dialog = pick(tar.getName());
        // The copy message takes an argument, so only its first 20 characters, formatted with an
        // empty argument, are compared.
        assertTrue(message(dialog), message(dialog).startsWith(Strings.format(Strings.Message.DRIVE_COPIANDO, "")
                .substring(0, 20)));
        phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // The delete offer is a second dialog, recognised as a latest dialog other than the copy
        // one.
        phone.waitFor("la oferta de borrar", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog
                && ShadowAlertDialog.getLatestAlertDialog() != null, 60);
        assertEquals(Strings.format(Strings.Message.DRIVE_BORRAR, tar.getName(), Strings.formatGigabytes(size)),
                message(ShadowAlertDialog.getLatestAlertDialog()));
        // Copying leaves the tar untouched, so its size is still the size before the pick.
        assertEquals(size, tar.length());
        phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Answering yes deletes the tar, and the game is started after that.
        phone.waitFor("el juego", () -> phone.nextStarted("com.epicgames.unreal.SplashActivity") != null, 20);
        assertFalse("Delete removes the file", tar.exists());
        assertWorldInstalled();
    }

    @Test
    public void keepLeavesTheFile() throws Exception {
        Downloads.writable = false;
        File tar = new File(Downloads.dir, "L2Android-Mundo-0.1.tar");
        AlertDialog dialog = pick(tar.getName());
        phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        phone.waitFor("la oferta de borrar", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog
                && ShadowAlertDialog.getLatestAlertDialog() != null, 60);
        phone.answerDialog(DialogInterface.BUTTON_NEGATIVE);
        // After the negative answer the game has already been started, so no wait is needed.
        assertTrue(phone.nextStarted("com.epicgames.unreal.SplashActivity") != null);
        assertTrue(tar.exists());
    }

    @Test
    public void eachUnusableFileSaysWhy() throws Exception {
        // Each file is unusable in its own way: zero length, a .crdownload name, 4096 zero bytes,
        // and a name with no file behind it. Each is paired with its expected message.
        Files.write(new File(Downloads.dir, "vacio.tar").toPath(), new byte[0]);
        Files.copy(new File(Downloads.dir, "L2Android-Mundo-0.1.tar").toPath(),
                new File(Downloads.dir, "L2Android-Mundo-0.1.tar.crdownload").toPath());
        Files.write(new File(Downloads.dir, "fotos.tar").toPath(), new byte[4096]);
        String[][] cases = {
            {"vacio.tar", Strings.textOf(Strings.Message.DRIVE_EN_LA_NUBE)},
            {"L2Android-Mundo-0.1.tar.crdownload", Strings.textOf(Strings.Message.DRIVE_INCOMPLETO)},
            {"fotos.tar", Strings.textOf(Strings.Message.DRIVE_NO_ES_MUNDO)},
            {"borrado.tar", Strings.textOf(Strings.Message.DRIVE_NO_ESTA)},
        };
        for (String[] pick : cases) {
            AlertDialog dialog = pick(pick[0]);
            // The file name is the assertion message, so a failure shows which case broke.
            assertEquals(pick[0], pick[1], message(dialog));
            phone.answerDialog(DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Test
    public void aStoppedImportResumesWhereItStopped() throws Exception {
        File tar = new File(Downloads.dir, "L2Android-Mundo-0.1.tar");
        long size = tar.length();
        // Runs FileImporter directly instead of through the screen, with its own ws and output
        // folders under the temporary root.
        FileImporter.ImportSource source = FileAccess.open(phone.app, Uri.parse("content://descargas.prueba/" + tar.getName()));
        File ws = new File(temp.getRoot(), "ws");
        File parts = new File(temp.getRoot(), "preparado");
        ManifestVerifier.Manifest release = StubServer.release();
        List<ManifestVerifier.ManifestFile> world = new ArrayList<>();
        for (ManifestVerifier.ManifestFile file : release.files) if (file.path.contains("mundo")) world.add(file);
        int[] chunks = {0};
        try {
            // The stop check becomes true after five progress callbacks, which ends the first run
            // with a pause that is caught below.
            FileImporter.runImport(FileImporter.checkSource(source, ws), world, 16384, parts, ws, true,
                    () -> chunks[0] >= 5, (downloaded, skipped) -> chunks[0]++);
        } catch (ResumableDownloader.DownloadPausedException paused) {
            // Stopped midway, as a pause does: the taken part of the file is already cut off.
        }
        // The tar is shortened as it is consumed: after the stop it is smaller, but not yet empty.
        assertTrue(tar.length() > 0 && tar.length() < size);
        FileImporter.CheckResult again = FileImporter.checkSource(source, ws);
        assertTrue(again.resume);
        FileImporter.ImportOutcome outcome = FileImporter.runImport(again, world, 16384, parts, ws, true, null, null);
        // Only the changed chunk is missing: 100000 − 98304 = 1696 bytes. The whole tar is
        // consumed by then.
        assertEquals("only the changed chunk is missing", 100_000 - 98_304, outcome.missing);
        assertEquals(0, tar.length());
    }
}
