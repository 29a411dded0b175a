/*
 * Robolectric tests of the splash screen, which looks for pictures under files/secondlaucher. With
 * none, the first launcher fragment shows and the main screen opens within 600 ms through an
 * implicit intent. With pictures, the second fragment takes over and shows a pager, a countdown,
 * and one dot per picture, and its last page has a start button. Leaving before the delay must
 * start nothing.
 */
package com.veldatix.common_component_laucher.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.veldatix.common_component_laucher.R;
import com.veldatix.common_component_laucher.fragment.FirstLauncherFragment;
import com.veldatix.common_component_laucher.fragment.SecondLauncherFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.veldatix.ebagteacher", WelcomeActivity.class.getName());

    @Before
    public void mainScreenResolves() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.veldatix.ebagteacher";
        info.activityInfo.name = "com.veldatix.ebagteacher.MainActivity";
        // Registers a target for the implicit intent the splash starts, whose action is
        // com.veldatix.main and whose category is the package name, so that the intent can resolve
        // under the test's package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.veldatix.main").addCategory("com.veldatix.ebagteacher"), info);
    }

    /**
     * Each call adds one file, and so one pager page, to the folder the splash looks in; the three
     * bytes are not a decodable image.
     */
    private static void picture(String name) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "secondlaucher");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(new byte[]{1, 2, 3});
        out.close();
    }

    /**
     * R.id.fr_layout is the container both splash fragments are placed in, so this returns
     * whichever one is current.
     */
    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fr_layout);
    }

    /**
     * The check goes by action and category, not by class name, because the main screen is reached
     * through an implicit intent; isFinishing shows that the splash closed itself after starting
     * it.
     */
    private static void assertOpensMain(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.veldatix.main", next.getAction());
        assertTrue(next.hasCategory("com.veldatix.ebagteacher"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutPicturesTheSplashLeadsToTheMainScreen() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        assertTrue(shown(activity) instanceof FirstLauncherFragment);
        assertTrue(shown(activity).getView().isShown());
        // Idling 400 ms and then 200 more brackets the splash delay: nothing has started at 400
        // ms, and the main screen has been started by 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertOpensMain(activity);
    }

    @Test
    public void aDownloadedPictureIsShownThenTheMainScreenOpens() throws Exception {
        picture("1.jpg");
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        // At 1600 ms the picture screen has replaced the splash and shows its countdown, but
        // nothing has started yet; 1100 ms more, 2700 in all, is enough for the main screen to
        // open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(shown(activity) instanceof SecondLauncherFragment);
        View page = shown(activity).getView();
        assertEquals(1, ((ViewPager) page.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_time).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertOpensMain(activity);
    }

    @Test
    public void severalPicturesGetDotsAndTheLastPageStartsTheMainScreen() throws Exception {
        picture("1.jpg");
        picture("2.jpg");
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        View page = shown(activity).getView();
        ViewGroup dots = page.findViewById(R.id.main_linear);
        // Two picture files give two dot views, and the first is selected on the first page.
        assertEquals(2, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isSelected());
        ViewPager pager = page.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        // Once the pager has moved to page 1 and the looper has run, the selection has followed to
        // the second dot.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dots.getChildAt(1).isSelected());
        // Pages are found by a tag equal to their position; the start button shows on page 1, the
        // last of two, and clicking it opens the main screen at once without waiting for a timer.
        View start = pager.findViewWithTag(1).findViewById(R.id.btn_start);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertOpensMain(activity);
    }

    @Test
    public void leavingTheSplashBeforeThePictureIsDueDoesNotCrash() throws Exception {
        picture("1.jpg");
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
        // Pausing, saving state and stopping before the delayed switch means the pending work runs
        // against a stopped activity; the test passes only if that neither throws nor starts the
        // main screen.
        controller.pause().saveInstanceState(new Bundle()).stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
