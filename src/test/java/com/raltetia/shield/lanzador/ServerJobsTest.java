package com.raltetia.shield.lanzador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the screen against the stand-in server, as a player goes through them. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private static final String GAME = "com.epicgames.unreal.SplashActivity";
    private LauncherDriver phone;
    private File game;
    private byte[] base;
    private byte[] world;

    @Before
    public void publishRelease() throws Exception {
        game = temp.newFolder("juego");
        base = StubServer.gameFile(game, "WinterRemake/Content/Paks/base-0.pak", 300_000, 1);
        world = StubServer.gameFile(game, "WinterRemake/Content/Paks/mundo-0.pak", 500_000, 2);
        StubServer.gameFile(game, "WinterShield.apk", 20_000, 3);
        StubServer.publish(game, "--ver", "1", "--tam", "65536", "--mundo", "mundo");
        StubServer.start();
        StubServer.clearLog();
        phone = new LauncherDriver(8_000_000_000L, false);
    }

    @After
    public void closeDownload() {
        phone.close();
    }

    private File installed(String path) {
        return new File(phone.app.getFilesDir(), "UnrealGame/" + path);
    }

    @Test
    public void downloadsFromTheServersThenOpensTheGame() throws Exception {
        phone.open();
        phone.waitForState(GameDownloader.DownloadState.ELEGIR_MODO, 20);
        phone.tap(Strings.textOf(Strings.Message.MODO_SERVIDORES));
        Intent[] game = new Intent[1];
        phone.waitFor("el juego", () -> (game[0] = phone.nextStarted(GAME)) != null, 60);
        assertArrayEquals(base, Files.readAllBytes(installed("WinterRemake/Content/Paks/base-0.pak").toPath()));
        assertArrayEquals(world, Files.readAllBytes(installed("WinterRemake/Content/Paks/mundo-0.pak").toPath()));
        assertTrue(new File(phone.app.getFilesDir(), "ws/arranque").isFile());
    }
}
