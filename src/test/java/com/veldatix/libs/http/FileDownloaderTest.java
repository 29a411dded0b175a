/*
 * Tests that a paused FileDownloader keeps its partial data in "<name>.tmp" and later resumes with
 * a Range request. The JDK HttpServer serves a 200,000-byte payload, answering "Range: bytes=N-"
 * with 206 and the remaining bytes. The callback pauses on the first progress report and records
 * the pause, error and success events. After a second start, the events, the last Range header and
 * the finished file must all match.
 */
package com.veldatix.libs.http;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private HttpServer server;

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void pausedDownloadResumesFromTheTmpFile() throws Exception {
        final byte[] apk = new byte[200_000];
        // Filling with i*31 cut to a byte makes the content depend on position, so a resume at the
        // wrong offset breaks the array comparison. Example: i=9 gives 279, stored as 23.
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
        // The server handler and the download callbacks run on other threads while the test reads
        // these lists, so the lists are copy-on-write.
        final List<String> ranges = new CopyOnWriteArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> { // serves "Range: bytes=N-" as 206
            String range = exchange.getRequestHeaders().getFirst("Range");
            // String.valueOf records the first request's missing header as "null".
            ranges.add(String.valueOf(range));
            // Removing every non-digit turns "bytes=65536-" into 65536. This reads only the
            // open-ended "N-" form.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk, from, apk.length - from);
            }
        });
        server.start();
        // The query part does not appear in the saved name: the success event and the file are
        // both "app.apk".
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk?v=2";
        final List<String> events = new CopyOnWriteArrayList<>();
        // The one-element array lets the anonymous callback reach the downloader that is created
        // in the same statement.
        final FileDownloader[] downloader = new FileDownloader[1];
        downloader[0] = new FileDownloader(url, dir.getRoot().getPath(), new FileDownloadCallback() {
            @Override
            public void onSuccess(String filePath) {
                events.add("success " + new File(filePath).getName());
            }

            @Override
            public void onProgress(long total, long length) {
                // Pauses only while no event has been recorded yet. Once the pause event exists,
                // the resumed run downloads to the end.
                if (events.isEmpty()) downloader[0].pause(); // the user pauses the first run
            }

            @Override
            public void onPause(long total, long length) {
                // Records whether the reported total equals the full payload size; the test
                // expects true.
                events.add("pause " + (total == apk.length));
            }

            @Override
            public void onError(Exception ex) {
                events.add("error " + ex.getMessage());
            }
        });
        File tmp = new File(dir.getRoot(), "app.apk.tmp");
        downloader[0].start();
        // First waits for the two events of the paused run, then for isbDownloading to turn false,
        // so the .tmp length has settled before it is read.
        for (int i = 0; i < 500 && events.size() < 2; i++) Thread.sleep(10);
        for (int i = 0; i < 500 && downloader[0].isbDownloading(); i++) Thread.sleep(10);
        long kept = tmp.length();
        assertTrue(kept > 0 && kept < apk.length);

        downloader[0].start(); // resumes from the .tmp file
        for (int i = 0; i < 500 && events.size() < 3; i++) Thread.sleep(10);
        assertEquals(Arrays.asList("pause true", "error Pause", "success app.apk"), events);
        // The last request must ask for bytes from exactly the kept length, so no byte is fetched
        // twice or skipped.
        assertEquals("bytes=" + kept + "-", ranges.get(ranges.size() - 1));
        assertArrayEquals(apk, Files.readAllBytes(new File(dir.getRoot(), "app.apk").toPath()));
    }
}
