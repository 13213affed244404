/*
 * Checks FileDownloader end to end by running it as a separate JVM in a temporary folder and
 * asserting on the files it leaves and the text it logs. The first test serves two small files
 * from a local HttpServer and writes a setup.csv that mixes good url,destination records with
 * broken ones, each broken record aimed at one expected skip message. The second test runs with no
 * setup.csv at all. Both go through run, which captures the process output.
 */
package io.valnevo.filedownloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class FileDownloaderTest {

    @Test
    void downloadsGoodRecordsAndSkipsTheRest(@TempDir Path folder) throws Exception {
        // Port 0 lets the OS pick a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String name : new String[] {"one", "two"}) {
            // Each context answers with its own name as the body, so the content of a downloaded
            // file shows which URL it came from.
            server.createContext("/" + name + ".txt", exchange -> {
                byte[] body = name.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Files.writeString(folder.resolve("kept.txt"), "old");
            // Records in order: two valid, one onto an existing file, one value, three values,
            // empty destination, malformed URL, and a path with no context, which the server
            // answers with 404.
            Files.writeString(folder.resolve("setup.csv"), String.join("\n",
                    base + "/one.txt,one.txt",
                    base + "/two.txt,deep/er/two.txt",
                    base + "/one.txt,kept.txt",
                    "lonely",
                    "a,b.txt,extra",
                    base + "/one.txt,",
                    "not a url,bad/x.txt",
                    base + "/none.txt,none.txt"));

            String log = run(folder);

            assertEquals("one", Files.readString(folder.resolve("one.txt")));
            assertEquals("two", Files.readString(folder.resolve("deep/er/two.txt")));
            assertEquals("old", Files.readString(folder.resolve("kept.txt")));
            assertTrue(log.contains("File [" + folder.resolve("kept.txt") + "] already exists, skipping."), log);
            assertTrue(log.contains("Record [lonely] has an incorrect amount of values"), log);
            // Values in the expected message are joined by comma and space, not as in the CSV.
            assertTrue(log.contains("Record [a, b.txt, extra] has an incorrect amount of values"), log);
            assertTrue(log.contains("Record [" + base + "/one.txt, ] has no destination value"), log);
            assertTrue(log.contains("Download url [not a url] is malformed, skipping."), log);
            // A malformed URL must be rejected before the destination's parent directories are
            // created.
            assertFalse(Files.exists(folder.resolve("bad")));
            assertTrue(log.contains("Could not download [" + base + "/none.txt], skipping."), log);
            assertTrue(log.strip().endsWith("Done."), log);
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void logsMissingSetupFile(@TempDir Path folder) throws Exception {
        // The folder is empty here, so setup.csv cannot be found.
        String log = run(folder);
        assertTrue(log.contains("Could not load \"setup.csv\""), log);
    }

    /** Starts FileDownloader.main as its own process in the folder and returns what it logs. */
    private static String run(Path folder) throws Exception {
        // Uses the test JVM's own java binary and classpath, runs in the folder so a relative
        // setup.csv resolves there, and merges stderr into stdout so one stream holds everything
        // logged.
        Process process = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                FileDownloader.class.getName())
                .directory(folder.toFile())
                .redirectErrorStream(true)
                .start();
        // All output is read before waitFor so the child never blocks on a full pipe.
        String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return log;
    }

}
