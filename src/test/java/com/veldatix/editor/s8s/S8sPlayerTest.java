/*
 * Drives S8sPlayer with a PlayerUtil subclass whose status and position the test sets, and a
 * UiControl proxy that records each method name called on it. The player's worker thread calls the
 * proxy, so tests wait for a name to appear in calls. The tests cover starting again after pause
 * and stop, seeking while the old worker is still running, and loading another lesson while an
 * image fetch is blocked inside DBHelper.
 */
package com.veldatix.editor.s8s;

import android.app.Activity;
import android.os.Handler;

import com.veldatix.ebagteacher.Idle;
import com.veldatix.editor.UiControl;
import com.veldatix.editor.database.DBHelper;
import com.veldatix.editor.tool.PlayerUtil;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;

/** Replaying a recorded lesson: the worker that fires its events in time, and the images fetched before. */
@RunWith(RobolectricTestRunner.class)
public class S8sPlayerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    /**
     * Written by the player's worker thread and read by the test thread, hence a copy-on-write
     * list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final UiControl ui = (UiControl) Proxy.newProxyInstance(UiControl.class.getClassLoader(),
            new Class<?>[]{UiControl.class}, (proxy, method, args) -> {
                calls.add(method.getName());
                // Primitive return types get false or 0, because a null would fail to unbox; every
                // other type gets null.
                return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
            });

    /** The audio as S8sPlayer sees it: a status and a position the test sets. */
    private static class Audio extends PlayerUtil {
        /**
         * volatile because the test thread writes these while the player's thread reads them.
         */
        volatile int status, position;

        Audio(Activity activity) {
            super(activity, (Handler) null);
        }

        @Override
        public int getStatus() {
            return status;
        }

        @Override
        public int getProgress() {
            return position;
        }

        @Override
        public void setProgress(int position) {
            this.position = position;
        }
    }

    private static RecordData record(String content) {
        return new RecordData(0, content, 0, 60000, new JSONArray());
    }

    @Test
    public void playingAgainAfterAPauseAndAStopRunsTheClock() throws Exception {
        // audio that does not report yet, so the events go by the wall clock
        S8sPlayer player = new S8sPlayer(new Audio(activity), ui, null, activity, null);
        // A single type-4 line at 100 ms with event "pen"; firing it reaches the UI as
        // sendPenToolChange.
        player.readyPlayData(record("4,100,pen,0,0,0,0,0"), null);
        player.start();
        player.pause();
        player.stop();
        // After pause and then stop, a new start must run the clock again, which the awaited call
        // below shows.
        player.start();
        Idle.waitFor(() -> calls.contains("sendPenToolChange"));
        player.stop();
    }

    @Test
    public void aSeekWhileTheOldWorkerWaitsToEndKeepsPlaying() throws Exception {
        Audio audio = new Audio(activity);
        // Position 10000 is already past the only event at 5000 ms, so it fires at once.
        audio.status = 4;
        audio.position = 10000;
        S8sPlayer player = new S8sPlayer(audio, ui, null, activity, null);
        player.readyPlayData(record("4,5000,pen,0,0,0,0,0"), null);
        player.start();
        // the only event is past: the worker fires it and waits out its last second
        Idle.waitFor(() -> calls.contains("sendPenToolChange"));
        // Seeks while that worker is still waiting; after 1.5 s the player must still report
        // ST_PLAY.
        player.stop_forseek();
        player.start(0);
        Thread.sleep(1500);
        assertEquals(S8sPlayer.ST_PLAY, player.getPlayStatus());
        player.stop();
    }

    @Test
    public void loadingAnotherLessonWhileImagesAreFetchedLetsTheFetchFinish() throws Exception {
        final CountDownLatch held = new CountDownLatch(1);
        final List<String> asked = new CopyOnWriteArrayList<>();
        // Blocks every cache lookup on the latch and records the url asked, so the test holds the
        // image fetch at a known point.
        DBHelper db = new DBHelper(activity) {
            @Override
            public String getLacolPath(String url) {
                asked.add(url);
                try { held.await(); } catch (InterruptedException e) { }
                return "file:///cached.jpg";
            }
        };
        S8sPlayer player = new S8sPlayer(new Audio(activity), ui, null, activity, db);
        // Two type-6 image lines; the fetch asks for a.jpg first and stays blocked there.
        player.readyPlayData(record("6,0,{\"name\":\"http://h/a.jpg\"},0,0,0,0,0\n6,0,{\"name\":\"http://h/b.jpg\"},0,0,0,0,0"), null);
        Idle.waitFor(() -> asked.contains("http://h/a.jpg"));
        // Another lesson is loaded while the fetch is held; after the release, the fetch must
        // still go on to b.jpg.
        player.readyPlayData(record(""), null);
        held.countDown();
        Idle.waitFor(() -> asked.contains("http://h/b.jpg"));
    }
}
