/*
 * Runs GameDownloader end to end against StubServer and checks its final state and the bytes it
 * leaves on disk. Each test publishes a release built from files written into a temporary game
 * folder, then installs it into a second temporary folder. run() builds a new downloader whose
 * listener records every ProgressEvent, so the last recorded event is the outcome of the run. The
 * server's request log shows which byte ranges were sent, so tests can prove that resumed,
 * repaired and updated installs skip data they already hold.
 */
package com.raltetia.shield.lanzador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The download and install engine, run from GameDownloader against the stand-in server. */
public class EngineTest {
    /**
     * Paths relative to both the game folder and files/UnrealGame, the two trees that
     * assertInstalled compares.
     */
    private static final String BASE = "WinterRemake/Content/Paks/base-0.pak";
    private static final String WORLD = "WinterRemake/Content/Paks/mundo-0.pak";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File game;
    private File files;
    private LauncherConfig config;
    /**
     * A CopyOnWriteArrayList, because the listener adds events while other threads stream over the
     * list, as the stopper thread in the offline test does.
     */
    private final List<GameDownloader.ProgressEvent> events = new CopyOnWriteArrayList<>();
    /**
     * Kept after run() returns so that the listener can cancel it and the verify test can restart
     * the same instance.
     */
    private GameDownloader downloader;
    /** Cancels the download at the first progress with bytes, when set. */
    private boolean cancelOnProgress;

    @Before
    public void publishRelease() throws Exception {
        game = temp.newFolder("juego");
        files = temp.newFolder("files");
        // BASE is 300,000 bytes. At the 16384-byte chunks published below that is 19 chunks: 18
        // full ones and a last one of 5,088 bytes, which is the count the resume test relies on.
        StubServer.gameFile(game, BASE, 300_000, 1);
        StubServer.gameFile(game, WORLD, 500_000, 2);
        StubServer.gameFile(game, "WinterRemake/Content/Paks/viejo.pak", 10_000, 3);
        StubServer.gameFile(game, "WinterShield.apk", 20_000, 4);
        // --tam 16384 is the chunk size that the resume test's expected Range values are built
        // from.
        StubServer.publish(game, "--ver", "1", "--tam", "16384", "--mundo", "mundo");
        StubServer.start();
        StubServer.clearLog();
        // Parses the config shipped in the main assets, so the engine runs with the same settings
        // the app ships with.
        config = LauncherConfig.parse(Files.readAllBytes(new File("src/main/assets/wslanzador.json").toPath()));
        // Mode "servidores" is written under files/ws, the same folder where the engine keeps its
        // partial-download journal.
        LauncherSettings.writeMode(new File(files, "ws"), "servidores");
    }

    /**
     * Each call builds a fresh GameDownloader, so only what is on disk carries over between runs.
     * The final event is read as soon as start() returns, so the test relies on start() finishing
     * the whole run first.
     */
    private GameDownloader.DownloadState run() {
        events.clear();
        downloader = new GameDownloader(config, files, new GameDownloader.Environment() {
            public long freeBytes(File dir) {
                // Reports far more free space than needed, so that only the /dev/full test can
                // reach the out-of-space state.
                return 8_000_000_000L;
            }

            public boolean isMetered() {
                return false;
            }

            public File obbDir() {
                return null;
            }

            public FileImporter.ImportSource sourceFor(String uri) {
                return null;
            }

            public boolean hasNetwork() {
                return true;
            }
        }, event -> {
            events.add(event);
            // Cancels only once some bytes have arrived, so the pause leaves finished data behind
            // for the resume test to check.
            if (cancelOnProgress && event.state == GameDownloader.DownloadState.DESCARGANDO && event.doneBytes > 0) {
                downloader.cancel();
            }
        });
        downloader.start();
        return events.get(events.size() - 1).state;
    }

    /**
     * Compares the published file byte for byte with its installed copy under files/UnrealGame.
     */
    private void assertInstalled(String path) throws Exception {
        assertArrayEquals(path, Files.readAllBytes(new File(game, path).toPath()),
                Files.readAllBytes(new File(files, "UnrealGame/" + path).toPath()));
    }

    /** The byte ranges of {@code path} that the server sent. */
    private Set<String> fetched(String path) throws Exception {
        // Keeps only the 206 responses for exactly this path. The third space-separated field of a
        // log line is the range, for example "bytes=0-16383".
        Set<String> ranges = new HashSet<>();
        for (String line : StubServer.log()) {
            if (line.startsWith("GET /" + path + " ") && line.endsWith(" 206")) ranges.add(line.split(" ")[2]);
        }
        return ranges;
    }

    @Test
    public void freshInstallReachesReadyWithEveryFileInPlace() throws Exception {
        assertEquals(GameDownloader.DownloadState.LISTO, run());
        assertInstalled(BASE);
        assertInstalled(WORLD);
        assertInstalled("WinterRemake/Content/Paks/viejo.pak");
        assertFalse("the app's own APK is not installed into the game",
                new File(files, "UnrealGame/WinterShield.apk").exists());
    }

    @Test
    public void aStoppedDownloadFetchesOnlyWhatWasMissing() throws Exception {
        cancelOnProgress = true;
        // A cancelled run ends in PAUSADO.
        assertEquals(GameDownloader.DownloadState.PAUSADO, run());
        // The chunks that the journal records as done.
        byte[] map = JwtVerifier.decodeBase64Url(JsonParser.getString(JsonParser.asObject(JsonParser.parse(
                Files.readAllBytes(new File(files, "ws/preparado/" + BASE + ".parcial.json").toPath()), 16)), "mapa"));
        Set<String> done = new HashSet<>();
        for (int chunk = 0; chunk < 19; chunk++) {
            // Chunk n is bit n&7 of byte n>>3, counting from the low bit. For example, chunk 10 is
            // bit 2 of map[1].
            if ((map[chunk >> 3] >> (chunk & 7) & 1) != 0) {
                // The end of the range is capped at the file size, so the last chunk, 18, is
                // "bytes=294912-299999".
                done.add("bytes=" + chunk * 16384 + "-" + (Math.min(300_000, (chunk + 1) * 16384) - 1));
            }
        }
        StubServer.clearLog();
        cancelOnProgress = false;
        assertEquals(GameDownloader.DownloadState.LISTO, run());
        Set<String> second = fetched(BASE);
        assertFalse(done.isEmpty());
        for (String range : done) assertFalse("fetched again: " + range, second.contains(range));
        // Each of the 19 chunks was sent exactly once overall: the chunks marked done before the
        // pause plus the ranges fetched in the second run.
        assertEquals("every chunk of base-0.pak", 19, done.size() + second.size());
        assertInstalled(BASE);
    }

    @Test
    public void verifyFindsADamagedFileAndFetchesItAgain() throws Exception {
        assertEquals(GameDownloader.DownloadState.LISTO, run());
        // Overwrites three bytes inside the installed world file, so its content no longer matches
        // the release.
        try (RandomAccessFile damaged = new RandomAccessFile(new File(files, "UnrealGame/" + WORLD), "rw")) {
            damaged.seek(1000);
            damaged.write(new byte[] {1, 2, 3});
        }
        StubServer.clearLog();
        GameDownloader verifying = downloader;
        // Restarts the finished downloader with needsVerify set, instead of building a new one, so
        // this run checks the installed files.
        verifying.needsVerify = true;
        events.clear();
        verifying.start();
        assertEquals(GameDownloader.DownloadState.LISTO, events.get(events.size() - 1).state);
        assertTrue(events.stream().anyMatch(e -> e.message.startsWith("1 archivo(s) dañado(s)")));
        assertInstalled(WORLD);
        // Only the damaged file is fetched again; BASE gets no range request.
        assertTrue(fetched(BASE).isEmpty());
    }

    @Test
    public void aNewerReleaseReplacesChangedFilesAndRemovesDroppedOnes() throws Exception {
        assertEquals(GameDownloader.DownloadState.LISTO, run());
        // BASE is rewritten at 310,000 bytes and viejo.pak is deleted before the release is
        // republished with --seq 2.
        StubServer.gameFile(game, BASE, 310_000, 9);
        new File(game, "WinterRemake/Content/Paks/viejo.pak").delete();
        StubServer.publish(game, "--ver", "1", "--seq", "2", "--tam", "16384", "--mundo", "mundo");
        StubServer.clearLog();
        assertEquals(GameDownloader.DownloadState.LISTO, run());
        assertInstalled(BASE);
        assertFalse(new File(files, "UnrealGame/WinterRemake/Content/Paks/viejo.pak").exists());
        assertTrue("the unchanged world is not fetched again", fetched(WORLD).isEmpty());
    }

    /**
     * The timeout ends the test if the run never returns.
     */
    @Test(timeout = 60_000)
    public void aStorageThatFillsUpWhileWritingEndsWithoutSpace() throws Exception {
        // The chunk map is written through this temporary file; Linux's /dev/full answers ENOSPC.
        File map = new File(files, "ws/preparado/" + BASE + ".parcial.json.tmp");
        map.getParentFile().mkdirs();
        Files.createSymbolicLink(map.toPath(), new File("/dev/full").toPath());
        // The failed write must end the run in SIN_LUGAR, with a message asking the user to free
        // space and retry.
        assertEquals(GameDownloader.DownloadState.SIN_LUGAR, run());
        assertEquals("Se llenó el almacenamiento. Liberá espacio y tocá Reintentar.",
                events.get(events.size() - 1).message);
    }

    @Test
    public void aServerAskingToWaitIsWaitedOut() throws Exception {
        StubServer.fail("503 2 1");
        long start = System.nanoTime();
        assertEquals(GameDownloader.DownloadState.LISTO, run());
        // Converts the elapsed nanoseconds to milliseconds. The run must have spent at least 2000
        // ms before it completed.
        assertTrue((System.nanoTime() - start) / 1_000_000 >= 2000);
        assertTrue(StubServer.log().get(0).endsWith(" 503"));
        assertInstalled(WORLD);
    }

    @Test
    public void anAppNewerThanThePublishedReleasePlaysOnlyWhatIsInstalled() throws Exception {
        // A release marked --ver 0 is older than the app's version 1, so a fresh install stops in
        // ERROR.
        StubServer.publish(game, "--ver", "0", "--seq", "3", "--tam", "16384", "--mundo", "mundo");
        assertEquals(GameDownloader.DownloadState.ERROR, run());
        assertEquals("Esta app (versión 1) es más nueva que la publicada (0). Esperá a que se publique y "
                + "volvé a abrirla.", events.get(events.size() - 1).message);
        StubServer.publish(game, "--ver", "1", "--seq", "3", "--tam", "16384", "--mundo", "mundo");
        assertEquals(GameDownloader.DownloadState.LISTO, run());
        // Once a matching release is installed, the same older publication no longer blocks play.
        // The run ends LISTO with a notice instead.
        StubServer.publish(game, "--ver", "0", "--seq", "3", "--tam", "16384", "--mundo", "mundo");
        assertEquals(GameDownloader.DownloadState.LISTO, run());
        assertTrue(events.get(events.size() - 1).message.startsWith("El servidor todavía no publicó"));
    }

    @Test
    public void withoutTheServerACompleteInstallPlaysAndAnIncompleteOneWaits() throws Exception {
        assertEquals(GameDownloader.DownloadState.LISTO, run());
        // With the server stopped, a complete install still ends LISTO, with a message about
        // having no connection.
        StubServer.stop();
        try {
            assertEquals(GameDownloader.DownloadState.LISTO, run());
            assertTrue(events.get(events.size() - 1).message.startsWith("Sin conexión"));
            // Deleting a file makes the install incomplete, so the next run waits for the network
            // instead of finishing.
            new File(files, "UnrealGame/" + WORLD).delete();
            // run() blocks until the engine stops, so a second thread spins until ESPERANDO_RED
            // appears and then cancels, which ends the wait in PAUSADO.
            Thread stopper = new Thread(() -> {
                while (events.stream().noneMatch(e -> e.state == GameDownloader.DownloadState.ESPERANDO_RED)) {
                    Thread.yield();
                }
                downloader.cancel();
            });
            stopper.start();
            assertEquals(GameDownloader.DownloadState.PAUSADO, run());
            stopper.join();
        } finally {
            StubServer.start();
        }
    }
}
