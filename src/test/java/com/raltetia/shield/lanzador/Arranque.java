/*
 * Publishes a three-file release on StubServer, opens the launcher through LauncherDriver, and
 * drives it until it starts the game's splash activity, printing every message the launcher
 * showed. The only input it gives is choosing server mode when the mode choice appears. It asserts
 * nothing itself; success means the activity was started before waitFor gives up.
 */
package com.raltetia.shield.lanzador;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the launcher as a phone opens it, against the stand-in server, until it
 * opens the game. Run alone with {@code mvn -q test -Dtest=Arranque}.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
    @Test
    public void start() throws Exception {
        File game = new File(StubServer.ROOT, "juego");
        StubServer.gameFile(game, "WinterRemake/Content/Paks/base-0.pak", 3_000_000, 1);
        StubServer.gameFile(game, "WinterRemake/Content/Paks/mundo-0.pak", 6_000_000, 2);
        StubServer.gameFile(game, "WinterShield.apk", 200_000, 3);
        StubServer.publish(game, "--ver", "1", "--mundo", "mundo");
        StubServer.start();
        LauncherDriver phone = new LauncherDriver(16_000_000_000L, false);
        phone.open();
        // The printed count is kept in an array so the lambda can advance it.
        int[] printed = {0};
        android.content.Intent[] opened = new android.content.Intent[1];
        phone.waitFor("el juego", () -> {
            while (printed[0] < phone.seen.size()) System.out.println(phone.seen.get(printed[0]++));
            // Server mode is tapped only when the phone shows the mode choice, the controller has
            // a state and the button is on screen. On other polls the check does nothing.
            if (phone.state() == GameDownloader.DownloadState.ELEGIR_MODO && DownloadController.getState() != null
                    && phone.buttons().contains(Strings.textOf(Strings.Message.MODO_SERVIDORES))) {
                phone.tap(Strings.textOf(Strings.Message.MODO_SERVIDORES));
            }
            opened[0] = phone.nextStarted("com.epicgames.unreal.SplashActivity");
            return opened[0] != null;
        }, 120);
        while (printed[0] < phone.seen.size()) System.out.println(phone.seen.get(printed[0]++));
        System.out.println("juego abierto: " + opened[0]);
        StubServer.stop();
    }
}
