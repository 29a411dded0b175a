/*
 * Starts MainActivity with the launcher's intent against a StubServer and drives it the two ways a
 * page can: Cordova plugin calls through PluginCalls.exec on the CordovaWebView taken from
 * CordovaActivity, and the TeacherUtil object registered as a JavaScript interface on the WebView.
 * Most tests register a page callback name, cause an Android event (back key, activity result,
 * broadcast, url load), then read the last url the WebView loaded and expect
 * "javascript:name(...)". The server property must be set before the activity is built, because
 * setup runs its whole start-up. Teardown destroys the activity before clearing the property and
 * stopping the server.
 */
package com.veldatix.ebagteacher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.veldatix.ebagteacher.selectmedia.SelectMediaActivity;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen as the launcher opens it, with the replacement server as the platform. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView webView;

    /** The intent WelcomeActivity sends. */
    static Intent mainIntent() {
        // Action "com.veldatix.main", with the application id as both category and package, so
        // only this app's activity matches.
        return new Intent("com.veldatix.main").addCategory(BuildConfig.APPLICATION_ID)
                .setPackage(BuildConfig.APPLICATION_ID);
    }

    /**
     * Depth-first search in child order that returns the first WebView met, or null if the tree
     * holds none.
     */
    static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The instanceof test sits in the loop condition, so a plain View ends the loop before any
        // cast is made.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Before
    public void startMainScreen() throws Exception {
        server = StubServer.start(0, tmp.newFolder());
        System.setProperty("ebagteacher.server", server.getBaseUrl());
        // setup() takes the activity through create, start and resume, which already loads the
        // start page from the server set above.
        controller = Robolectric.buildActivity(MainActivity.class, mainIntent()).setup();
        main = controller.get();
        webView = findWebView(main.getWindow().getDecorView());
    }

    @After
    public void stop() {
        controller.destroy();
        System.clearProperty("ebagteacher.server");
        server.stop();
    }

    private String lastUrl() {
        // Callbacks reach the page as loadUrl calls posted to the main looper, so the looper is
        // idled first; otherwise the previous url would be read.
        shadowOf(main.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** MainActivity's Cordova web view, through which the page calls the plugins. */
    private CordovaWebView cordovaView() throws Exception {
        // appView is declared on CordovaActivity and not reachable from here, so reflection opens
        // it.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (CordovaWebView) appView.get(main);
    }

    @Test
    public void loadsTheStartPageOfTheSetting() {
        // The start page is the server root, with the trailing slash.
        assertEquals(server.getBaseUrl() + "/", lastUrl());
    }

    @Test
    public void machineInfoAnswersTheSameThroughThePluginAndTheJavaScriptBridge() throws Exception {
        // exec collects the PluginResults the plugin sends back; the first holds the machine info
        // as a JSON string.
        List<PluginResult> answers = PluginCalls.exec(cordovaView(), "TeacherHandler", "machine_info", "[]");
        TeacherUtil bridge = (TeacherUtil) shadowOf(webView).getJavascriptInterface("TeacherUtil");

        JSONObject info = new JSONObject(answers.get(0).getStrMessage());
        assertEquals(android.os.Build.MODEL, info.getString("machine_type"));
        // Both answers are parsed and serialised again, so the plugin and the bridge must give the
        // same keys and values.
        assertEquals(info.toString(), new JSONObject(bridge.machine_info()).toString());
        assertEquals("1.0.0", bridge.versionName());
    }

    @Test
    public void backKeyCallsThePagesCallback() {
        ((TeacherUtil) shadowOf(webView).getJavascriptInterface("TeacherUtil")).setBackKeyCallBack("onBack");
        // The back key reaches the registered callback, called with no arguments.
        main.onBackPressed();
        assertEquals("javascript:onBack()", lastUrl());
    }

    @Test
    public void aCancelledMediaPickerCallsThePagesErrorCallback() {
        ((TeacherUtil) shadowOf(webView).getJavascriptInterface("TeacherUtil")).selectMedia("onPicked", "onPickFailed");
        // selectMedia starts SelectMediaActivity; its intent is taken here so that a result can be
        // returned for it.
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectMediaActivity.class.getName(), picker.getComponent().getClassName());
        // A cancelled result with no data must reach the error callback, not the success one.
        shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:onPickFailed()", lastUrl());
    }

    @Test
    public void aLocalVideoUrlOpensAVideoViewer() {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "video://local/sdcard/lesson.mp4");
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // from Android 7 another app is handed a content:// Uri with a read grant, not the file's path
        assertEquals("content://com.veldatix.ebagteacher.fileprovider/root/sdcard/lesson.mp4", viewer.getDataString());
        assertEquals("video/*", viewer.getType());
        // The flag is checked by masking, since other flags may be set as well.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aScreensResultAnswersTheCallThatOpenedItThoughAnotherCallCameBetween() throws Exception {
        CordovaWebView view = cordovaView();
        // imgView opens a screen and is answered only when that screen returns; versionNow is
        // called while it is still open.
        List<PluginResult> viewer = PluginCalls.exec(view, "TeacherHandler", "imgView", "[0, \"[]\"]");
        Intent open = shadowOf(main).getNextStartedActivity();
        List<PluginResult> version = PluginCalls.exec(view, "TeacherHandler", "versionNow", "[]");
        // The returned json "[]" must reach the imgView call, and versionNow must have got exactly
        // one answer of its own, not the screen's.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("json", "[]"));

        assertEquals("[]", viewer.get(0).getStrMessage());
        assertEquals(1, version.size());
    }

    @Test
    public void tokenBroadcastsReachThePagesCallbacks() {
        TeacherUtil bridge = (TeacherUtil) shadowOf(webView).getJavascriptInterface("TeacherUtil");
        bridge.setJwtRefreshCallBack("onJwtRefresh");
        bridge.setJwtLogoutCallBack("onJwtLogout");
        // Both actions are sent through the application, so they reach receivers the activity
        // registered on its own context.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MainActivity.Refresh_Action));
        assertEquals("javascript:onJwtRefresh()", lastUrl());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MainActivity.Logout_Action));
        assertEquals("javascript:onJwtLogout()", lastUrl());
    }

    @Test
    public void theNetworkComingAndGoingReachesThePage() {
        ((TeacherUtil) shadowOf(webView).getJavascriptInterface("TeacherUtil")).setNetStateChange("onNet");
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network the shadow knows is marked disconnected, so the broadcast below finds no
        // connection and the page gets '0'.
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The expected text keeps the space inside the parentheses exactly as the activity builds
        // it.
        assertEquals("javascript:onNet( '0')", lastUrl());
        // Wi-Fi alone connected is enough for the next broadcast to report '1'.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("javascript:onNet( '1')", lastUrl());
    }
}
