/*
 * Fragment form of the image-page screen, placed by WelcomeActivity once the secondlaucher folder
 * has files. After its view exists, it lists that folder, feeds the files to
 * SecondViewPagerAdapter and branches on their count. One file starts a 1000 ms timer to the main
 * screen, several files build dots kept in step with the pager, and none launches the main screen
 * at once. Routing uses the implicit intent with the APPLICATION_ID category and finishes the host
 * activity, not just the fragment. The timer is kept in a field so onDestroy can cancel it.
 */
package com.veldatix.common_component_laucher.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldatix.common_component_laucher.R;
import com.veldatix.common_component_laucher.adapter.SecondViewPagerAdapter;
import com.veldatix.common_component_laucher.utils.BuildHelper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class SecondLauncherFragment extends Fragment {
    private ViewPager viewPager;
    private SecondViewPagerAdapter secondViewPagerAdapter;
    private int currentChoosePosition = 0;
    private LinearLayout main_linear;
    private TextView tv_time;
    /**
     * The host is captured in onAttach as an Activity, so the cast requires the host to be one.
     * Later code uses it for the files directory, the package manager and finish.
     */
    private Activity mContext;
    private CountDownTimer countDownTimer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the activity_secondwelcome layout, so the viewpager, tv_time and main_linear ids
        // match the activity version.
        return inflater.inflate(R.layout.activity_secondwelcome, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        tv_time = (TextView) view.findViewById(R.id.tv_time);
        main_linear = (LinearLayout) view.findViewById(R.id.main_linear);
        // This is the same folder WelcomeActivity created and checked. It is listed again here, so
        // the pages reflect its current contents.
        String secondLaucherParentPath = mContext.getFilesDir().getAbsolutePath() + File.separator + "secondlaucher";
        File parentFile = new File(secondLaucherParentPath);
        List<File> fileList = Arrays.asList(parentFile.listFiles());
        initViewPager(fileList);
    }

    private void initViewPager(List<File> files) {
        secondViewPagerAdapter = new SecondViewPagerAdapter(mContext, files);
        viewPager.setAdapter(secondViewPagerAdapter);
        if (files.size() == 1) {
            tv_time.setVisibility(View.VISIBLE);
            // 1000 ms with a 500 ms interval, and onTick is empty, so only onFinish acts, once,
            // about a second after start.
            countDownTimer = new CountDownTimer(1000, 500) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    Intent intent = new Intent();
                    intent.setAction("com.veldatix.main");
                    intent.addCategory((String) BuildHelper.getBuildConfigValue(mContext, "APPLICATION_ID"));
                    if (mContext.getPackageManager().resolveActivity(intent, 0) != null) {
                        // Launches from the fragment's context with no enter or exit animation.
                        ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeCustomAnimation(getContext(), 0, 0);
                        ActivityCompat.startActivity(getContext(), intent, activityOptionsCompat.toBundle());
                        // Finishing the host activity ends the whole welcome flow, taking this
                        // fragment with it.
                        mContext.finish();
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
                    // Dot index equals page index. For example, moving from page 1 to page 0
                    // clears dot 1, selects dot 0 and stores 0.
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
            // An empty folder takes the same launch as the timer path, but immediately.
            Intent intent = new Intent();
            intent.setAction("com.veldatix.main");
            intent.addCategory((String) BuildHelper.getBuildConfigValue(mContext, "APPLICATION_ID"));
            if (mContext.getPackageManager().resolveActivity(intent, 0) != null) {
                ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeCustomAnimation(getContext(), 0, 0);
                ActivityCompat.startActivity(getContext(), intent, activityOptionsCompat.toBundle());
                mContext.finish();
            }
        }
    }

    /**
     * Builds one dot per file in main_linear, tagged with its index so a tap jumps the pager
     * there. Child indices must line up with page indices for onPageSelected to mark the right
     * dot.
     */
    private void initPoint(int count) {
        for (int i = 0; i < count; i++) {
            ImageView childView = new ImageView(mContext);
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
            childView.setPadding((int) getResources().getDimension(R.dimen.point_pading),
                    (int) getResources().getDimension(R.dimen.point_pading),
                    (int) getResources().getDimension(R.dimen.point_pading),
                    (int) getResources().getDimension(R.dimen.point_pading));
            // 添加点
            main_linear.addView(childView, params);
        }
        main_linear.getChildAt(0).setSelected(true); // 设置默认选中第一个点
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending one-file timer from launching the main screen or finishing the host
        // after the fragment is destroyed.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }
}
