/*
 * Runs a separate Java process built from stubs/servidor/ServidorStub.java. compile runs javac
 * once into target/servidor/clases; publish then runs the program with "publicar" to write a
 * release into target/servidor/publicado, and start runs it with "servir" to serve that directory.
 * The running process lives in the system properties rather than in a static field, so every
 * loaded copy of this class shares one server, and stop takes it back out and destroys it. Faults
 * and the request log pass through the files .fallo and .registro in the served directory. release
 * re-verifies the published manifest, list and index with the app's own verifiers.
 */
package com.raltetia.shield.lanzador;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Publishes releases with the stand-in server of {@code stubs/servidor} and serves them from a
 * process of its own on the port that {@code assets/wslanzador.json} names.
 */
final class StubServer {
    /**
     * Made absolute once, so every path passed to a child process or javac is absolute.
     */
    static final File ROOT = new File("target/servidor").getAbsoluteFile();
    static final File SERVED = new File(ROOT, "publicado");
    private static final File CLASSES = new File(ROOT, "clases");
    /** Robolectric loads this class again in its sandbox: the process is kept where every copy sees it. */
    private static final String SERVER = "lanzador.servidor.stub";

    private StubServer() {
    }

    /**
     * Uses the same JDK that runs the tests, found through java.home, with the compiled classes as
     * the only class path; the arguments follow the main class name.
     */
    private static List<String> java(String... arguments) {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", CLASSES.getPath(), "ServidorStub"));
        command.addAll(Arrays.asList(arguments));
        return command;
    }

    private static synchronized void compile() throws Exception {
        // The class-file check plus synchronized means javac runs once; a class file already
        // present is never rebuilt, even if the source has changed.
        if (new File(CLASSES, "ServidorStub.class").isFile()) return;
        CLASSES.mkdirs();
        Process javac = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/javac").getPath(),
                "-d", CLASSES.getPath(), "stubs/servidor/ServidorStub.java").inheritIO().start();
        // A non-zero javac exit fails the calling test; the compiler's own output goes to the test
        // console through inheritIO.
        assertEquals("javac ServidorStub", 0, javac.waitFor());
    }

    /** Publishes {@code gameDir} as the served release, with the stand-in's options. */
    static synchronized void publish(File gameDir, String... options) throws Exception {
        compile();
        List<String> command = java("publicar", gameDir.getPath(), SERVED.getPath());
        command.addAll(Arrays.asList(options));
        // Standard error is merged into standard output and read to the end before waitFor, so the
        // child cannot block on a full pipe; on failure the output becomes the assertion message.
        Process publish = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(publish.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, publish.waitFor());
    }

    static synchronized void start() throws Exception {
        // A live server is reused, while a dead process left in the properties is replaced.
        Process running = (Process) System.getProperties().get(SERVER);
        if (running != null && running.isAlive()) return;
        compile();
        SERVED.mkdirs();
        Process server = new ProcessBuilder(java("servir", SERVED.getPath(), "--puerto", "47443"))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the server prints its first line; anything other than an "escuchando" line,
        // including null when the process exits first, aborts start with an exception.
        String line = out.readLine();
        if (line == null || !line.startsWith("escuchando")) throw new IOException("el servidor no arrancó: " + line);
        System.getProperties().put(SERVER, server);
        // Keeps reading until end of stream so the server never stalls on a full output pipe; the
        // thread is a daemon so it cannot keep the JVM alive.
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // The server's own output is not needed.
                }
            } catch (IOException ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    static synchronized void stop() throws InterruptedException {
        // remove both fetches and clears the entry, so a second stop returns at once.
        Process server = (Process) System.getProperties().remove(SERVER);
        if (server == null) return;
        server.destroy();
        // Waiting for exit means the old process is gone before any later start launches a new
        // one.
        server.waitFor();
    }

    /** Fault for the next requests: "STATUS RETRY-AFTER-SECONDS [COUNT [PATH-PART]]". */
    static void fail(String fault) throws IOException {
        // Overwrites any previous fault; the ASCII text follows the format in the comment above.
        Files.write(new File(SERVED, ".fallo").toPath(), fault.getBytes(StandardCharsets.US_ASCII));
    }

    static void stopFailing() {
        // File.delete simply returns false when no fault is set, so calling this at any time is
        // harmless.
        new File(SERVED, ".fallo").delete();
    }

    /** The requests served since the last {@link #clearLog()}. */
    static List<String> log() {
        File log = new File(SERVED, ".registro");
        try {
            // A missing log reads as an empty list, and a read error is rethrown unchecked so
            // callers need no throws clause.
            return log.isFile() ? Files.readAllLines(log.toPath()) : Collections.emptyList();
        } catch (IOException unreadable) {
            throw new java.io.UncheckedIOException(unreadable);
        }
    }

    static void clearLog() {
        new File(SERVED, ".registro").delete();
    }

    /** The served release, as the app verifies it. */
    static ManifestVerifier.Manifest release() throws Exception {
        // Uses the app's bundled configuration and its public key, a last sequence of 0 so the
        // rollback check always passes, and the current time in seconds.
        LauncherConfig config = LauncherConfig.parse(Files.readAllBytes(new File("src/main/assets/wslanzador.json").toPath()));
        ManifestVerifier.Manifest manifest = ManifestVerifier.verifyManifest(
                new String(Files.readAllBytes(new File(SERVED, "manifiesto.jws").toPath()), StandardCharsets.US_ASCII).trim(),
                Files.readAllBytes(new File(SERVED, "lista.txt").toPath()), config, config.publicKey, 0,
                System.currentTimeMillis() / 1000);
        // The index is checked against the manifest just verified, so it must follow
        // verifyManifest.
        ManifestVerifier.verifyIndex(Files.readAllBytes(new File(SERVED, "indice.json").toPath()), manifest);
        return manifest;
    }

    /** Writes a file of {@code size} seeded pseudo-random bytes under {@code dir}. */
    static byte[] gameFile(File dir, String path, int size, long seed) throws IOException {
        byte[] data = new byte[size];
        // The same seed always gives the same bytes, and the returned array lets callers compare
        // against what the app later writes.
        new Random(seed).nextBytes(data);
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }
}
