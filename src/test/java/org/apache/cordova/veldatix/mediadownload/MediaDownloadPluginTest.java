/*
 * Checks the file and cancel actions of MediaDownloadPlugin against a StubServer serving a 1 MiB
 * random file. A full download must report progress, end with a success answer and leave an
 * identical copy in external storage. A cancel sent during the download must end it with an error
 * and no saved file, and so must a file the server lacks. Each test polls the collected answers
 * until the last one no longer keeps the callback, which marks the plugin's final answer.
 */
package org.apache.cordova.veldatix.mediadownload;

import android.Manifest;
import android.os.Environment;

import com.veldatix.ebagteacher.PluginCalls;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.laucher.MD5Utils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloadPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private File served;
    private PluginCalls.Host host;
    /**
     * Where the arguments below should land: folderName under external storage, then fileName with
     * type as its extension.
     */
    private final File saved = new File(Environment.getExternalStorageDirectory(), "dl/movie.mp4");

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0, tmp.newFolder("data"));
        // The server's root is the data folder, so this file is served at /files/m/movie.mp4.
        served = new File(tmp.newFolder("data", "files", "m"), "movie.mp4");
        byte[] data = new byte[1 << 20];
        // Fixed seed, so the content is the same each run; the MD5 check later compares it with
        // the saved copy.
        new Random(2).nextBytes(data);
        Files.write(served.toPath(), data);
        // Granted so the plugin is allowed to write to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host = PluginCalls.startHost();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String args() {
        return "[{\"url\":\"" + server.getBaseUrl() + "/files/m/movie.mp4\",\"folderName\":\"dl\",\"type\":\"mp4\",\"fileName\":\"movie\"}]";
    }

    @Test
    public void fileDownloadsWithProgress() throws Exception {
        List<PluginResult> answers = PluginCalls.exec(host, "MediaDownloadPlugin", "file", args());
        // Up to 500 waits of 20 ms each, about ten seconds, ending early once the last answer is
        // final.
        for (int i = 0; i < 500 && (answers.isEmpty() || answers.get(answers.size() - 1).getKeepCallback()); i++) {
            PluginCalls.await(answers, answers.size() + 1, 20);
        }
        // The first answer may have a status other than OK; progress is then read from the second.
        PluginResult first = answers.get(answers.get(0).getStatus() == PluginResult.Status.OK.ordinal() ? 0 : 1);
        // getMessage gives the JSON-encoded message, here a quoted string; wrapping it in brackets
        // lets JSONArray unquote it before it is parsed as an object.
        JSONObject progress = new JSONObject(new JSONArray("[" + first.getMessage() + "]").getString(0));
        assertEquals("downloading", progress.getString("status"));
        assertEquals(String.valueOf(served.length()), progress.getString("totalLength"));
        PluginResult last = answers.get(answers.size() - 1);
        assertEquals(PluginResult.Status.OK.ordinal(), last.getStatus());
        assertEquals("下载成功", last.getStrMessage());
        assertEquals(MD5Utils.getMD5(served), MD5Utils.getMD5(saved));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // Copy-on-write lists, because results are added on the downloading thread while the test
        // thread reads them.
        final List<PluginResult> cancelled = new CopyOnWriteArrayList<>();
        final List<PluginResult> answers = new CopyOnWriteArrayList<>();
        // cancel as soon as the first progress arrives, from the downloading thread
        host.webView().getPluginManager().getPlugin("MediaDownloadPlugin").execute("file", new JSONArray(args()),
                new CallbackContext("download", host.webView()) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        answers.add(result);
                        // Only the second answer triggers the cancel, so it is sent exactly once.
                        if (answers.size() == 2) {
                            try {
                                cancelled.addAll(PluginCalls.exec(host, "MediaDownloadPlugin", "cancel", "[]"));
                            } catch (Exception e) {
                                throw new AssertionError(e);
                            }
                        }
                    }
                });
        for (int i = 0; i < 500 && (answers.isEmpty() || answers.get(answers.size() - 1).getKeepCallback()); i++) {
            PluginCalls.await(answers, answers.size() + 1, 20);
        }
        assertEquals("取消成功", cancelled.get(0).getStrMessage());
        PluginResult last = answers.get(answers.size() - 1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), last.getStatus());
        assertEquals("下载失败", last.getStrMessage());
        // The cap on answers means the download must stop soon after the cancel instead of
        // reporting to the end.
        assertTrue(answers.size() < 100);
        // Neither a partial nor a full file may remain after the cancel.
        assertFalse(saved.exists());
    }

    @Test
    public void fileAnswersAnErrorWhenTheServerHasNoSuchFile() throws Exception {
        // Same arguments, but a folder the server does not have.
        List<PluginResult> answers = PluginCalls.exec(host, "MediaDownloadPlugin", "file", args().replace("/files/m/", "/files/gone/"));
        for (int i = 0; i < 500 && (answers.isEmpty() || answers.get(answers.size() - 1).getKeepCallback()); i++) {
            PluginCalls.await(answers, answers.size() + 1, 20);
        }
        PluginResult last = answers.get(answers.size() - 1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), last.getStatus());
        assertEquals("下载失败", last.getStrMessage());
        assertFalse(saved.exists());
    }
}
