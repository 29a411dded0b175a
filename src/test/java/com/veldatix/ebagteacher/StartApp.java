/*
 * Starts the stub server on -Dstub.port or on a free port, with its data in target/stubdata, and
 * publishes its URL in the ebagteacher.server property. It then launches WelcomeActivity with the
 * package's real launch intent and lets 600 ms pass. Next it checks that the intent the splash
 * started resolves to MainActivity, and builds MainActivity from that intent. The finally block
 * clears the property and stops the server so that later tests in the same JVM are unaffected.
 */
package com.veldatix.ebagteacher;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.veldatix.common_component_laucher.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): runs the app as its host does, from the launcher intent
 * through WelcomeActivity into MainActivity, with the replacement server of stubs/ as the platform; prints what the
 * screen shows and the URL it loaded, and saves a picture of the screen as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Appends one line per view, depth first, with children indented two spaces under their parent
     * and (hidden) after any view that is not VISIBLE; a FrameLayout holding a gone TextView gives
     * FrameLayout, then TextView (hidden) one level in. The instanceof test in the loop condition
     * means non-groups have no children to visit.
     */
    private static void describe(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getSimpleName())
                .append(view.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
        }
    }

    @Test
    public void start() throws Exception {
        // Integer.getInteger gives 0 when stub.port is unset, and the server then binds any free
        // port.
        StubServer server = StubServer.start(Integer.getInteger("stub.port", 0), new File("target/stubdata"));
        System.setProperty("ebagteacher.server", server.getBaseUrl());
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
            // 600 ms covers the splash delay, by which time the splash has started its next
            // activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            Intent next = shadowOf(welcome).getNextStartedActivity();
            // The intent may be implicit, so it is resolved through the package manager to find
            // the activity it actually reaches.
            ResolveInfo target = welcome.getPackageManager().resolveActivity(next, 0);
            assertEquals(MainActivity.class.getName(), target.activityInfo.name);

            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View screen = main.getWindow().getDecorView();
            String url = shadowOf(MainActivityTest.findWebView(screen)).getLastLoadedUrl();
            StringBuilder views = new StringBuilder();
            describe(screen, "  ", views);
            System.out.println("Screen of " + main.getLocalClassName() + ":\n" + views + "Loaded URL: " + url);

            // The decor view is drawn into an ARGB_8888 bitmap of its own size and saved as PNG, a
            // lossless format for which the quality argument is ignored.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream png = new FileOutputStream("target/start-screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Picture of the screen: target/start-screen.png");
            // This check comes after the printing and the picture, so both are produced even when
            // the loaded URL is not the stub's root.
            assertEquals(server.getBaseUrl() + "/", url);
        } finally {
            System.clearProperty("ebagteacher.server");
            server.stop();
        }
    }
}
