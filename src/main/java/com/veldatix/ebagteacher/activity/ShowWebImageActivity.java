/*
 * Splits the image_urls extra on commas into one page per url. Each page is a new GestureImageView
 * that the Universal Image Loader fills. The loader gets a default configuration here if the app
 * has not initialised it.
 */
package com.veldatix.ebagteacher.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.veldatix.ebagteacher.R;
import com.veldatix.ebagteacher.imagebrowser.gestureimage.GestureImageView;

/**
 * Full-screen pictures with paging and zoom (TeacherHandler/TeacherUtil "showImage",
 * "showImageMore"). Extras: image_urls (comma separated http:// or file:// urls), position (the
 * page to open on).
 */
public class ShowWebImageActivity extends Activity {

    private String[] urls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_web_image);
        String list = getIntent().getStringExtra("image_urls");
        // A missing extra gives zero pages, while an empty string gives one page with an empty
        // url, since "".split(",") has length 1.
        urls = list == null ? new String[0] : list.split(",");
        final ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        ViewPager pager = (ViewPager) findViewById(R.id.show_image_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is the view itself, returned from instantiateItem.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                GestureImageView view = new GestureImageView(ShowWebImageActivity.this);
                // Views are created as the pager asks for pages and removed in destroyItem, so
                // only the pages the pager keeps exist at one time.
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                imageLoader.displayImage(urls[position], view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Opens on the first page when no position is given.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }
}
