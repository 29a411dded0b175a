package com.veldatix.ebagteacher;

import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: runs a plugin action the way cordova.js does, through the running activity's PluginManager. */
public final class PluginCalls {
    private PluginCalls() {
    }

    /** Cordova's own activity in the app's package (BuildHelper reads BuildConfig from the activity's package). */
    public static class Host extends CordovaActivity {
        /**
         * Exposes the protected appView so tests can reach the PluginManager of the running
         * activity.
         */
        public CordovaWebView webView() {
            return appView;
        }
    }

    public static Host startHost() {
        // the File plugin keeps the first instance in a static field: forget the one of an earlier test's app
        try {
            java.lang.reflect.Field filePlugin = org.apache.cordova.file.FileUtils.class.getDeclaredField("filePlugin");
            filePlugin.setAccessible(true);
            filePlugin.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // setup() runs the activity through create, start and resume before the page is loaded.
        Host activity = Robolectric.buildActivity(Host.class).setup().get();
        activity.loadUrl("file:///android_asset/www/index.html");
        return activity;
    }

    /** Calls service.action(args) on the activity's web view and returns the answers as they arrive. */
    public static List<PluginResult> exec(Host activity, String service, String action, String args) throws Exception {
        return exec(activity.webView(), service, action, args);
    }

    /** The same on the web view of any Cordova activity (MainActivity's, say). */
    public static List<PluginResult> exec(CordovaWebView webView, String service, String action, String args) throws Exception {
        // A copy-on-write list, because plugins may answer from their own threads while await
        // reads the size on the test thread.
        final List<PluginResult> results = new CopyOnWriteArrayList<>();
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
        // nanoTime keeps the callback id different for each call.
        CallbackContext callback = new CallbackContext("test" + System.nanoTime(), webView) {
            private boolean done;

            @Override
            public synchronized void sendPluginResult(PluginResult result) {
                if (!done) { // as Cordova's own: nothing after a final answer
                    done = !result.getKeepCallback();
                    results.add(result);
                }
            }
        };
        // false from execute means the plugin does not know the action; answering INVALID_ACTION
        // gives the caller a result instead of an empty list.
        if (!plugin.execute(action, args, callback)) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        // Returns at once; answers sent later are added to this same list, so wait for them with
        // await.
        return results;
    }

    /** Runs the main looper until the list holds n answers or the time is up. */
    public static List<PluginResult> await(List<PluginResult> results, int n, long millis) throws InterruptedException {
        // Returns when the time is up even with fewer than n answers, so callers must still check
        // the size.
        long end = System.currentTimeMillis() + millis;
        while (results.size() < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives plugin threads real time to run between runs of the main looper.
            Thread.sleep(10);
        }
        return results;
    }
}
