/*
 * Checks the upgrade flow end to end against a local stub server. The test publishes a 100000-byte
 * package and its JSON metadata in the server's data folder, points the app at the server through
 * a system property, and runs the upgrade check with a main-looper Handler that records a copy of
 * each message. The second recorded message carries the package description. Its apk_path is then
 * downloaded with FileDownloader, and its file_md5 must equal the MD5 of the saved file. The await
 * helper idles the main looper between polls so that queued main-thread work can run.
 */
package com.veldatix.plugin.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.veldatix.ebagteacher.Config;
import com.veldatix.libs.http.FileDownloadCallback;
import com.veldatix.libs.http.FileDownloader;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApkUpgradeUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds), idling the Robolectric main looper
     * each round so posted messages get delivered. It returns quietly on timeout and leaves the
     * following assertions to fail.
     */
    private static void await(List<?> list, int n) throws InterruptedException {
        for (int i = 0; i < 500 && list.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The upgrade check answers the dialog message (3) with a package that downloads and matches its MD5. */
    @Test
    public void aForcedUpgradeIsOfferedAndItsPackageDownloads() throws Exception {
        StubServer server = StubServer.start(0, tmp.newFolder("data"));
        // The package and its metadata share the stem 2 and sit in the served folder
        // update/com.veldatix.ebagteacher.
        File packages = tmp.newFolder("data", "update", "com.veldatix.ebagteacher");
        Files.write(new File(packages, "2.apk").toPath(), new byte[100000]);
        Files.write(new File(packages, "2.json").toPath(), "{\"version_name\":\"2.0\",\"is_force\":1}".getBytes());
        // The property is cleared in the finally block so that later tests in the same JVM don't
        // reach a stopped server.
        System.setProperty("ebagteacher.server", server.getBaseUrl());
        try {
            final List<Message> messages = new CopyOnWriteArrayList<>();
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Message.obtain(msg) makes a copy because the looper recycles the original
                    // after handleMessage returns.
                    messages.add(Message.obtain(msg));
                }
            };
            // The check runs with the version string 7 and the flag true, and its results reach
            // the test only through the handler.
            new ApkUpgradeUtil(RuntimeEnvironment.getApplication(), handler).checkUpgrade("7", true);
            await(messages, 2);
            // Two messages are expected in order: what 1, then what 3. The second has an arg1 of
            // 1, the same value as is_force in the metadata, and its obj is the JSONObject
            // describing the package.
            assertEquals(1, messages.get(0).what);
            assertEquals(3, messages.get(1).what);
            assertEquals(1, messages.get(1).arg1);
            JSONObject apk = (JSONObject) messages.get(1).obj;

            final List<String> done = new CopyOnWriteArrayList<>();
            String dir = Config.getDownloadDir(RuntimeEnvironment.getApplication());
            new FileDownloader(apk.getString("apk_path"), dir, new FileDownloadCallback() {
                @Override
                public void onSuccess(String filePath) {
                    done.add(filePath);
                }
            }).start();
            await(done, 1);
            // The MD5 the server reported must equal ApkUpgradeUtil.md5sum of the downloaded file,
            // which shows the 100000 bytes arrived intact.
            assertEquals(apk.getString("file_md5"), ApkUpgradeUtil.md5sum(done.get(0)));
        } finally {
            System.clearProperty("ebagteacher.server");
            server.stop();
        }
    }
}
