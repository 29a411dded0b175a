/*
 * Scroller that ignores any duration the ViewPager asks for. It always animates page changes over
 * scrollDuration milliseconds on a decelerating curve. initViewPagerScroll installs it by
 * reflection into the pager's private mScroller field.
 */
package com.veldatix.librarycorrectwork.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Page-turn scroller with a fixed duration, put into a ViewPager in place of its own.
 */
public class ViewPagerScroller extends Scroller {

    private int scrollDuration = 500;

    public ViewPagerScroller(Context context) {
        super(context, new DecelerateInterpolator());
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The requested duration is discarded in favour of scrollDuration.
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }

    public void initViewPagerScroll(ViewPager viewPager) {
        try {
            // Relies on ViewPager having a field named mScroller. If the lookup or set fails, the
            // error is printed and the pager keeps its own scroller.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(viewPager, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
