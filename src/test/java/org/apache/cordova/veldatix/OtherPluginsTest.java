/*
 * Calls several plugins the way the web page does, through PluginCalls with a fresh host activity
 * per test, and checks their effects through Robolectric shadows: the activity started, the popup
 * shown, the files listed or deleted, and the answers sent back. Each test first sets up what its
 * plugin needs, such as an installed package with a SEND filter, granted permissions, or files in
 * the cache and external storage. Two helpers write zero-filled files and find a WebView in a view
 * tree.
 */
package org.apache.cordova.veldatix;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.veldatix.ebagteacher.PluginCalls;

import org.apache.cordova.PluginResult;
import org.apache.cordova.veldatix.activity.WebActivity;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share, cache, file search, new web page and QR scan plugins, called as the web page calls them. */
@RunWith(RobolectricTestRunner.class)
public class OtherPluginsTest {

    /**
     * Creates the parent folders, then writes the given number of zero bytes; only the size
     * matters to the cache tests.
     */
    private static void write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void shareHandsThePageUrlToTheChosenApp() throws Exception {
        PluginCalls.Host host = PluginCalls.startHost();
        ShadowPackageManager packages = shadowOf(host.getPackageManager());
        // Installs a package and registers one of its activities for ACTION_SEND of any type, so
        // the share panel has an app to hand the text to. The started intent must target this
        // package.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        packages.installPackage(weChat);
        ComponentName shareScreen = new ComponentName("com.tencent.mm", "com.tencent.mm.ShareActivity");
        packages.addActivityIfNotPresent(shareScreen);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("*/*");
        packages.addIntentFilterForActivity(shareScreen, send);

        List<PluginResult> answers = PluginCalls.exec(host, "ShareHandler", "share",
                "[{\"title\":\"Lesson\",\"description\":\"d\",\"iconName\":\"\",\"shareContent\":\"http://127.0.0.1/lesson\"}]");
        // The plugin shows its choices in the latest PopupWindow; clicking the tv_weixin entry
        // picks the installed app.
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        panel.getContentView().findViewById(com.veldatix.common_library_share.R.id.tv_weixin).performClick();

        Intent shared = shadowOf(host).getNextStartedActivity();
        assertEquals("com.tencent.mm", shared.getPackage());
        assertEquals("http://127.0.0.1/lesson", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Lesson", shared.getStringExtra(Intent.EXTRA_TITLE));
        // The OK status is checked on the last answer in the list.
        assertEquals(PluginResult.Status.OK.ordinal(), answers.get(answers.size() - 1).getStatus());
    }

    @Test
    public void shareWithoutWeChatAnswersAnError() throws Exception {
        // With no such package installed and empty arguments, the first answer is already an
        // error.
        List<PluginResult> answers = PluginCalls.exec(PluginCalls.startHost(), "ShareHandler", "share", "[{}]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.get(0).getStatus());
    }

    @Test
    public void cacheSizeCountsTheCacheAndClearCacheEmptiesIt() throws Exception {
        PluginCalls.Host host = PluginCalls.startHost();
        write(new File(host.getCacheDir(), "a/page.bin"), 20 * 1024);
        write(new File(host.getExternalCacheDir(), "img.jpg"), 4 * 1024);
        // 20 KiB in the internal cache plus 4 KiB in the external cache gives the answer 24576,
        // their sum as a string.
        assertEquals(String.valueOf(24 * 1024),
                PluginCalls.exec(host, "CacheControlHandler", "getCacheSize", "[]").get(0).getStrMessage());

        List<PluginResult> answers = PluginCalls.exec(host, "CacheControlHandler", "clearCache", "[]");
        // clearCache answers twice. Its second answer is "0" once both files are gone.
        PluginCalls.await(answers, 2, 5000);
        assertEquals("0", answers.get(1).getStrMessage());
        assertFalse(new File(host.getCacheDir(), "a/page.bin").exists());
        assertFalse(new File(host.getExternalCacheDir(), "img.jpg").exists());
    }

    @Test
    public void cacheSizeUnderTenKilobytesIsZero() throws Exception {
        PluginCalls.Host host = PluginCalls.startHost();
        // 8000 bytes is under ten kilobytes, so the answer is "0" rather than 8000.
        write(new File(host.getCacheDir(), "small.bin"), 8000);
        assertEquals("0", PluginCalls.exec(host, "CacheControlHandler", "getCacheSize", "[]").get(0).getStrMessage());
    }

    @Test
    public void selectFileFindsTheFilesWithTheAskedSuffix() throws Exception {
        PluginCalls.Host host = PluginCalls.startHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File storage = Environment.getExternalStorageDirectory();
        // Two PDFs, one of them in a nested folder, and a JPG. The search must return exactly the
        // two PDFs, so it has to descend into subfolders and skip other suffixes.
        write(new File(storage, "docs/plan.pdf"), 10);
        write(new File(storage, "docs/old/notes.pdf"), 10);
        write(new File(storage, "docs/photo.jpg"), 10);

        List<PluginResult> answers = PluginCalls.exec(host, "SelectFilePlugin", "selectFile", "[{\"suffixArray\":[\".pdf\"]}]");
        PluginCalls.await(answers, 2, 10000);
        // The second answer is a JSON array of matches; the test checks only that the file names
        // appear, not the full paths or the order.
        JSONArray files = new JSONArray(answers.get(1).getStrMessage());
        assertEquals(2, files.length());
        assertTrue(files.toString().contains("plan.pdf"));
        assertTrue(files.toString().contains("notes.pdf"));
    }

    @Test
    public void startNewWebActivityOpensThePageInAWebView() throws Exception {
        PluginCalls.Host host = PluginCalls.startHost();
        // The arguments are the title and the URL; only the started intent is checked, not the
        // plugin's answer.
        PluginCalls.exec(host, "ForkActivityPlugin", "startNewWebActivity", "[\"Notice\",\"http://127.0.0.1/notice.html\"]");
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());

        // Building WebActivity from the captured intent runs its lifecycle, so its title and the
        // URL loaded into its WebView can be read.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        assertEquals("Notice", page.getTitle().toString());
        assertEquals("http://127.0.0.1/notice.html", shadowOf(findWebView(page.getWindow().getDecorView())).getLastLoadedUrl());
    }

    /**
     * Searches the view tree depth-first and returns the first WebView found, or null if there is
     * none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void scanQRCodeWithoutAScannerAnswersOpenError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With camera permission granted but no scanner to open, the first answer is the message
        // "open error".
        List<PluginResult> answers = PluginCalls.exec(PluginCalls.startHost(), "ZxingHandler", "scanQRCode", "[]");
        assertEquals("open error", answers.get(0).getStrMessage());
    }

    @Test
    public void playVideoWithoutTheInAppPlayerOpensTheSystemViewer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PluginCalls.Host host = PluginCalls.startHost();
        // Without the in-app player, the plugin starts an ACTION_VIEW intent for the URL and
        // answers "OK".
        List<PluginResult> answers = PluginCalls.exec(host, "VideoHandler", "playVideoByVlc", "[\"http://127.0.0.1/v.mp4\"]");
        Intent viewer = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("http://127.0.0.1/v.mp4", viewer.getDataString());
        assertEquals("OK", answers.get(0).getStrMessage());
    }

    @Test
    public void keyboardListenAnswersMinusOneWhileTheKeyboardIsHidden() throws Exception {
        PluginCalls.Host host = PluginCalls.startHost();
        List<PluginResult> answers = PluginCalls.exec(host, "KeyBoardListenHandler", "keyboardListen", "[]");
        // Dispatching a global layout by hand triggers the listener once. After a first NO_RESULT
        // answer, a hidden keyboard is reported as -1.
        host.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), answers.get(0).getStatus());
        assertEquals("-1", answers.get(1).getMessage());
    }
}
