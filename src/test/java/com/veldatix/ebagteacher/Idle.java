package com.veldatix.ebagteacher;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper until a screen's background work has answered (10 s at most). */
public class Idle {
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // 500 rounds of 20 ms give about 10 s. Idling runs what background threads posted to the
        // main looper, and the sleep gives those threads time to run.
        for (int i = 0; i < 500; i++) {
            if (done.call()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
