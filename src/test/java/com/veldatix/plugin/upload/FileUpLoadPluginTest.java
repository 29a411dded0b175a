/*
 * Tests the Cordova upload plugin through a PluginCalls host, with MyApplication as the
 * application so that a token can be set. A file in the host's cache directory is sent to a stub
 * server. The plugin answers with a stream of PluginResults: progress answers that keep the
 * callback, then a final one that does not and carries "complete". The tests check the progress
 * and completion answers, the uploaded bytes' MD5, and that two back-to-back uploads each end
 * separately.
 */
package com.veldatix.plugin.upload;

import com.veldatix.ebagteacher.PluginCalls;
import com.veldatix.youxueban.MyApplication;

import org.apache.cordova.PluginResult;
import org.apache.cordova.veldatix.aliupload.AliUpLoadHandlerTest;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class FileUpLoadPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void uploadFileSendsTheFileWithProgress() throws Exception {
        StubServer server = StubServer.start(0, tmp.newFolder());
        try {
            byte[] data = new byte[20000];
            // A fixed seed makes the 20,000 bytes the same on every run.
            new Random(1).nextBytes(data);
            PluginCalls.Host host = PluginCalls.startHost();
            Files.write(new File(host.getCacheDir(), "talk.mp3").toPath(), data);
            // The token is set before exec, so the upload starts with it already in place.
            MyApplication.getInstance().appData.setToken("jwt.page");

            // the page names the file by the File plugin's temporary file system
            JSONObject req = new JSONObject().put("serverUrl", server.getBaseUrl() + "/file/upload/audio/12")
                    .put("fileUrl", "cdvfile://localhost/temporary/talk.mp3").put("headerParam", "audio");
            // The plugin arguments are a JSON array holding one request object.
            List<PluginResult> answers = PluginCalls.exec(host, "FileUpLoadPlugin", "uploadFile", "[" + req + "]");
            PluginResult last = null;
            // Waits for one more answer at a time, up to 400 × 50 ms, until the latest answer no
            // longer keeps the callback, which marks the final answer.
            for (int i = 0; i < 400 && (last == null || last.getKeepCallback()); i++) {
                PluginCalls.await(answers, answers.size() + 1, 50);
                last = answers.isEmpty() ? null : answers.get(answers.size() - 1);
            }
            // The answer just before the final one is the last progress report.
            JSONObject progress = new JSONObject(answers.get(answers.size() - 2).getStrMessage());
            assertEquals("uploading", progress.getString("status"));
            JSONObject done = new JSONObject(last.getStrMessage());
            assertEquals("complete", done.getString("status"));
            // The server's reply comes back as a JSON string inside msg. Its data holds the stored
            // file's MD5 and the multimedia type taken from headerParam.
            JSONObject stored = new JSONObject(done.getString("msg")).getJSONObject("data");
            // The MD5 of the sent bytes must match the stored MD5, which shows the server received
            // the exact file.
            assertEquals(AliUpLoadHandlerTest.md5(data), stored.getString("md5"));
            assertEquals("audio", stored.getString("multimedia"));
            assertTrue(Long.parseLong(progress.getString("currentLength")) > 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void twoUploadsInARowEachEndWithTheirOwnCompleteAnswer() throws Exception {
        StubServer server = StubServer.start(0, tmp.newFolder());
        try {
            PluginCalls.Host host = PluginCalls.startHost();
            Files.write(new File(host.getCacheDir(), "talk.mp3").toPath(), new byte[20000]);
            MyApplication.getInstance().appData.setToken("jwt.page");
            String req = "[" + new JSONObject().put("serverUrl", server.getBaseUrl() + "/file/upload/audio/12")
                    .put("fileUrl", "cdvfile://localhost/temporary/talk.mp3").put("headerParam", "audio") + "]";
            // Both uploads are started before any answer is awaited. Each call gets its own answer
            // list, so each upload must finish on its own callback.
            List<PluginResult> first = PluginCalls.exec(host, "FileUpLoadPlugin", "uploadFile", req);
            List<PluginResult> second = PluginCalls.exec(host, "FileUpLoadPlugin", "uploadFile", req);
            for (List<PluginResult> answers : Arrays.asList(first, second)) {
                for (int i = 0; i < 100 && answers.get(answers.size() - 1).getKeepCallback(); i++) {
                    PluginCalls.await(answers, answers.size() + 1, 50);
                }
                PluginResult last = answers.get(answers.size() - 1);
                assertFalse(last.getKeepCallback());
                // getStatus returns an int, so it is compared with the ordinal of OK.
                assertEquals(PluginResult.Status.OK.ordinal(), last.getStatus());
                assertEquals("complete", new JSONObject(last.getStrMessage()).getString("status"));
            }
        } finally {
            server.stop();
        }
    }
}
