/*
 * Lists the files in the app-private secondlaucher folder and hands them to
 * SecondViewPagerAdapter, which builds one image page per file. The file count picks one of three
 * paths in initViewPager. A single file starts a short timer. Several files build a row of
 * tappable dots, kept in step with the pager through currentChoosePosition. Zero files launch the
 * main screen at once. The main screen is reached through an implicit intent whose category is the
 * APPLICATION_ID value read via BuildHelper, and the activity finishes only when that intent
 * resolves to an activity.
 */
package com.veldatix.common_component_laucher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldatix.common_component_laucher.R;
import com.veldatix.common_component_laucher.adapter.SecondViewPagerAdapter;
import com.veldatix.common_component_laucher.utils.BuildHelper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the image files found in the "secondlaucher" folder under app storage, one per page, and
 * routes to the "com.veldatix.main" activity. With one image it moves on after a short timer. With
 * several images it shows indicator dots. With none it moves on at once.
 */
public class SecondWelcomeActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private SecondViewPagerAdapter secondViewPagerAdapter;
    /**
     * Index of the dot currently marked selected. It starts at 0 to match initPoint selecting the
     * first dot, so the first page change clears the right one.
     */
    private int currentChoosePosition = 0;
    private LinearLayout main_linear;
    private TextView tv_time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secondwelcome);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tv_time=(TextView)findViewById(R.id.tv_time);
        main_linear = (LinearLayout) findViewById(R.id.main_linear);
        String secondLaucherParentPath = getFilesDir().getAbsolutePath() + File.separator + "secondlaucher";
        File parentFile = new File(secondLaucherParentPath);
        // The listing order becomes the page order. Arrays.asList wraps the array as a fixed-size
        // list.
        List<File> fileList = Arrays.asList(parentFile.listFiles());

        initViewPager(fileList);
    }
    private void initViewPager(List<File> files) {
        secondViewPagerAdapter = new SecondViewPagerAdapter(SecondWelcomeActivity.this, files);
        viewPager.setAdapter(secondViewPagerAdapter);

        if (files.size() == 1) {
            tv_time.setVisibility(View.VISIBLE);
            // A 500 ms duration with a 500 ms interval leaves onTick with nothing to do, so only
            // onFinish acts, about half a second after start.
            CountDownTimer countDownTimer = new CountDownTimer(500, 500) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    Intent intent = new Intent();
                    intent.setAction("com.veldatix.main");
                    // The action plus this category must match a declared activity. If
                    // resolveActivity returns null, nothing starts and this screen stays open.
                    intent.addCategory((String) BuildHelper.getBuildConfigValue(SecondWelcomeActivity.this, "APPLICATION_ID"));
                    if (getPackageManager().resolveActivity(intent, 0) != null) {
                        startActivity(intent);
                        // Zero enter and exit animations, so the switch to the main screen has no
                        // transition.
                        overridePendingTransition(0, 0);
                        finish();
                    }

                }
            };
            countDownTimer.start();
        } else if (files.size() > 1) {
            main_linear.setVisibility(View.VISIBLE);
            initPoint(files.size());
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Deselect the old dot before selecting the new one. For example, swiping from
                    // page 0 to page 2 clears dot 0, selects dot 2 and stores 2. Dot indices equal
                    // page indices because initPoint adds one dot per file in order.
                    main_linear.getChildAt(currentChoosePosition).setSelected(false);
                    View view = main_linear.getChildAt(position);
                    // 当前位置
                    view.setSelected(true);
                    currentChoosePosition = position;
                }
                @Override
                public void onPageScrollStateChanged(int arg0) {

                }
            });
        } else {
            // With no files this takes the same intent path as the one-file timer, run immediately
            // with no delay.
            Intent intent = new Intent();
            intent.setAction("com.veldatix.main");
            intent.addCategory((String) BuildHelper.getBuildConfigValue(this, "APPLICATION_ID"));
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                startActivity(intent);
                overridePendingTransition(0,0);
                finish();
            }
        }
    }

    /**
     * Adds count dots to main_linear, each tagged with its index so a tap jumps the pager to that
     * page. Selection works by child index, so main_linear is expected to hold no other children.
     */
    private void initPoint(int count) {
        for (int i = 0; i < count; i++) {
            ImageView childView = new ImageView(this);
            // 设置默认点的背景
            childView.setImageDrawable(getResources().getDrawable(R.drawable.point_background));
            childView.setSelected(false);
            // 设置tag 用户点击事件根据tag设置viewpager的跳转坐标
            childView.setTag(i);
            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // 调转页面
                    viewPager.setCurrentItem((int) arg0.getTag());
                }
            });
            // 设置点的大小
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.point_size),
                    (int) getResources().getDimension(R.dimen.point_size));
            // Size and padding both come from dimension resources, truncated to whole pixels by
            // the int cast.
            childView.setPadding((int) getResources().getDimension(R.dimen.point_pading),
                    (int) getResources().getDimension(R.dimen.point_pading),
                    (int) getResources().getDimension(R.dimen.point_pading),
                    (int) getResources().getDimension(R.dimen.point_pading));
            // 添加点
            main_linear.addView(childView, params);
        }
        main_linear.getChildAt(0).setSelected(true); // 设置默认选中第一个点
    }

}
