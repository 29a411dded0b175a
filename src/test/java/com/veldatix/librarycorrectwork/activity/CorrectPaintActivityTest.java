/*
 * Opens the correction-paint screen with the launch extras, including an upload URL pointing at a
 * stub server that stores into a temporary folder. The test presses save and drives the main
 * looper until the screen finishes. It then checks that the result is OK and carries back the
 * callBack name it was given.
 */
package com.veldatix.librarycorrectwork.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.veldatix.ebagteacher.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CorrectPaintActivityTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void openCorrectPaintGivesItsCallBackBackOnSave() throws Exception {
        // The server is started per test on a free port and stopped in finally, even when an
        // assertion fails.
        StubServer server = StubServer.start(0, dir.getRoot());
        try {
            // the intent of TeacherUtil.openCorrectPaint(userid, entity, position, uploadUrl, callBack)
            Intent intent = new Intent("com.veldatix.correctwork").addCategory("com.veldatix.ebagteacher")
                    .putExtra("userid", 5).putExtra("position", -1).putExtra("uploadUrl", server.getBaseUrl())
                    .putExtra("entity", "{\"Info\":{\"studentid\":\"7\"},\"ImgInfo\":[{\"position\":0,\"text\":\"x\"}]}")
                    .putExtra("callBack", "onCorrected");
            CorrectPaintActivity screen = Robolectric.buildActivity(CorrectPaintActivity.class, intent).setup().get();
            screen.findViewById(R.id.tv_save).performClick();
            // Up to 500 rounds of idle() plus a 20 ms sleep, so that work saving on other threads
            // can post its result and the screen can finish.
            for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            // The callBack extra passed in must come back unchanged in the result intent.
            assertEquals("onCorrected", shadowOf(screen).getResultIntent().getStringExtra("callBack"));
        } finally {
            server.stop();
        }
    }
}
