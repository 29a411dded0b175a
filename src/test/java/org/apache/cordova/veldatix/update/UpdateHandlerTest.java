/*
 * Runs UpdateHandler's checkUpdate and checkVersion against a StubServer. Its update folder holds
 * two random packages that differ in every 97th byte, plus a 2.json whose upgradetype each test
 * chooses. A check shows a dialog offering 2.0. Tapping yes either downloads the full package
 * through DownloadApkService or rebuilds it from the installed package with a patch. Either way an
 * install intent must point, through the file provider, at a file with the MD5 of 2.apk; other
 * tests cover a corrupted package, a failed check and a service restart.
 */
package org.apache.cordova.veldatix.update;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.veldatix.common_library_subpackage.DownloadApkService;
import com.veldatix.common_library_subpackage.PatchUtil;
import com.veldatix.common_library_subpackage.R;
import com.veldatix.ebagteacher.PluginCalls;

import org.apache.cordova.PluginResult;
import org.apache.cordova.laucher.MD5Utils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** checkUpdate against the replacement server, whose update/<package>/ folder holds versions 1 and 2. */
@RunWith(RobolectricTestRunner.class)
public class UpdateHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private File packages;
    private PluginCalls.Host host;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0, tmp.newFolder("data"));
        packages = new File(tmp.getRoot(), "data/update/com.veldatix.ebagteacher");
        packages.mkdirs();
        byte[] v1 = new byte[200000];
        new Random(1).nextBytes(v1);
        byte[] v2 = v1.clone();
        // Every 97th byte becomes 7, at most 2062 changes in 200000 bytes, so the two versions
        // stay close enough for a small patch.
        for (int i = 0; i < v2.length; i += 97) {
            v2[i] = 7;
        }
        Files.write(new File(packages, "1.apk").toPath(), v1);
        Files.write(new File(packages, "2.apk").toPath(), v2);
        host = PluginCalls.startHost();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void upgradeType(int type) throws Exception {
        // Written per test before the check, so each test picks full (0) or patch (1) delivery.
        Files.write(new File(packages, "2.json").toPath(), ("{\"version_name\":\"2.0\",\"upgradetype\":" + type + "}").getBytes());
    }

    /** Asks for an update and taps the dialog's "yes"; returns the answers to the page. */
    private List<PluginResult> checkUpdateAndAccept(Runnable beforeYes) throws Exception {
        List<PluginResult> answers = PluginCalls.exec(host, "UpdateHandler", "checkUpdate",
                "[\"" + server.getBaseUrl() + "/\",{\"user_id\":\"1\"},1]");
        // Up to 300 rounds, each bounded at 10 ms by PluginCalls.await, until the latest dialog is
        // the one with a version line.
        for (int i = 0; i < 300 && (ShadowDialog.getLatestDialog() == null
                || ShadowDialog.getLatestDialog().findViewById(R.id.tv_version) == null); i++) {
            PluginCalls.await(answers, 9, 10);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("最新版本:2.0", ((TextView) dialog.findViewById(R.id.tv_version)).getText().toString());
        // Runs after the offer is shown but before yes, so a test can change the served files at
        // that moment.
        beforeYes.run();
        dialog.findViewById(R.id.tvYes).performClick();
        return answers;
    }

    private Intent awaitInstall() throws Exception {
        // Polls up to 500 times, 10 ms apart; getNextStartedActivity then gives null if nothing
        // was started.
        for (int i = 0; i < 500 && shadowOf(host).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return shadowOf(host).getNextStartedActivity();
    }

    /**
     * Example: a content path of /root/tmp/a.apk becomes the file /tmp/a.apk.
     */
    private static File providerFile(Uri uri) {
        // the provider's root-path maps content://<authority>/root/<path> to /<path>
        return new File(uri.getPath().substring("/root".length()));
    }

    @Test
    public void aNewerFullPackageIsDownloadedCheckedAndOfferedForInstall() throws Exception {
        upgradeType(0);
        checkUpdateAndAccept(() -> { });
        // The handler only starts the service; the test builds it and delivers that intent itself
        // so the download actually runs.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(DownloadApkService.class, download).create().startCommand(0, 1);
        Intent install = awaitInstall();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.veldatix.ebagteacher.provider", install.getData().getAuthority());
        // A matching MD5 with the served 2.apk shows the whole package arrived.
        assertEquals(MD5Utils.getMD5(new File(packages, "2.apk")), MD5Utils.getMD5(providerFile(install.getData())));
    }

    @Test
    public void aPatchRebuildsTheNewPackageFromTheInstalledOne() throws Exception {
        upgradeType(1);
        File installed = new File(tmp.getRoot(), "installed.apk");
        Files.copy(new File(packages, "1.apk").toPath(), installed.toPath());
        // The handler reads the installed package from sourceDir, so pointing it at a copy of
        // 1.apk makes version 1 the base the patch applies to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.veldatix.ebagteacher").applicationInfo.sourceDir = installed.getPath();
        // Writes 1-2.patch beside the packages, the version 1 to 2 patch the server then offers.
        assertTrue(PatchUtil.diff(installed.getPath(), new File(packages, "2.apk").getPath(), new File(packages, "1-2.patch").getPath()));
        checkUpdateAndAccept(() -> { });
        File rebuilt = providerFile(awaitInstall().getData());
        assertEquals("patch2.apk", rebuilt.getName());
        assertEquals(MD5Utils.getMD5(new File(packages, "2.apk")), MD5Utils.getMD5(rebuilt));
        // The patch path must also finish the web page's activity.
        assertTrue(host.isFinishing());
    }

    @Test
    public void aPackageWhoseMd5DiffersIsRefused() throws Exception {
        upgradeType(1);
        List<PluginResult> answers = checkUpdateAndAccept(() -> {
            try {
                // 2.apk becomes three bytes after the offer, so what is fetched after yes fails
                // the MD5 check.
                Files.write(new File(packages, "2.apk").toPath(), new byte[]{1, 2, 3});
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        PluginCalls.await(answers, 2, 5000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.get(1).getStatus());
        assertEquals("md5校验失败，请重新下载", answers.get(1).getStrMessage());
        // A refused package must start no install activity.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void checkVersionTellsTheInstalledVersionAndThatANewerOneExists() throws Exception {
        upgradeType(0);
        List<PluginResult> answers = PluginCalls.exec(host, "UpdateHandler", "checkVersion",
                "[\"" + server.getBaseUrl() + "/\",{\"user_id\":\"1\"}]");
        PluginCalls.await(answers, 2, 5000);
        org.json.JSONObject version = new org.json.JSONObject(answers.get(1).getMessage());
        assertEquals(1, version.getInt("versionCode"));
        assertEquals("1.0.0", version.getString("versionName"));
        // hasNew is true because the server holds version 2 while the installed versionCode is 1.
        assertTrue(version.getBoolean("hasNew"));
    }

    @Test
    public void aCheckWithoutADomainAnswersItselfAndLeavesTheNextCheckFree() throws Exception {
        // An empty domain: the second answer is already an error.
        List<PluginResult> answers = PluginCalls.exec(host, "UpdateHandler", "checkUpdate", "[\"\",{\"user_id\":\"1\"},1]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.get(1).getStatus());
        assertEquals("检查更新失败!", answers.get(1).getStrMessage());
        upgradeType(0);
        // A full check afterwards must still reach the dialog, so the failed check must not block
        // the next one.
        checkUpdateAndAccept(() -> { });
    }

    @Test
    public void aRestartWithoutAnIntentStopsTheDownloadService() {
        DownloadApkService service = Robolectric.buildService(DownloadApkService.class).create().get();
        // A null intent, as a restart can deliver; the service must then stop itself.
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
