/*
 * Tests the image viewer, which receives comma-joined file URLs in image_urls and a zero-based
 * starting position. The viewer must build one page per URL, open on the given position, and show
 * that picture. The two pictures are told apart by width, 60 and 80 pixels, both 50 high.
 */
package com.veldatix.ebagteacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.veldatix.ebagteacher.Idle;
import com.veldatix.ebagteacher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ShowWebImageActivityTest {

    private static String picture(String name, int width) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(width, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return "file://" + f.getAbsolutePath();
    }

    @Test
    public void opensOnTheGivenPositionAndShowsThatPicture() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowWebImageActivity.class)
                .putExtra("image_urls", picture("a.png", 60) + "," + picture("b.png", 80))
                .putExtra("position", 1);
        Activity a = Robolectric.buildActivity(ShowWebImageActivity.class, intent).setup().visible().get();
        final ViewPager pager = (ViewPager) a.findViewById(R.id.show_image_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // The page on screen is the one whose left edge equals the pager's scroll offset; the
        // check repeats until its drawable is there and is 80 wide, which means picture b at
        // position 1.
        Idle.waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                ImageView page = (ImageView) pager.getChildAt(i);
                if (page.getLeft() == pager.getScrollX() && page.getDrawable() != null) {
                    return page.getDrawable().getIntrinsicWidth() == 80;
                }
            }
            return false;
        });
    }
}
