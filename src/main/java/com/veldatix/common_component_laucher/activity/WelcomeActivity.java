/*
 * Shows FirstLauncherFragment in fr_layout at start, makes sure the secondlaucher folder exists,
 * then waits on a timer before deciding what comes next. When the timer ends, the folder is listed
 * again. If it holds files, SecondLauncherFragment replaces the first fragment and takes over the
 * image pages and routing. If it is empty, the main screen is launched through the implicit intent
 * and this activity finishes. onDestroy cancels a pending timer.
 */
package com.veldatix.common_component_laucher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.veldatix.common_component_laucher.R;
import com.veldatix.common_component_laucher.fragment.FirstLauncherFragment;
import com.veldatix.common_component_laucher.fragment.SecondLauncherFragment;
import com.veldatix.common_component_laucher.utils.BuildHelper;

import java.io.File;

public class WelcomeActivity extends FragmentActivity {

    public static final int REQUEST_PERM = 123;
    private CountDownTimer countDownTimer;
    private String secondLaucherParentPath;
    private FirstLauncherFragment firstLauncherFragment;
    private SecondLauncherFragment secondFragment;
    private FragmentManager mFragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
            Log.e("startAc","startAc1");
         mFragmentManager = getSupportFragmentManager();
        secondFragment = new SecondLauncherFragment();
        firstLauncherFragment = new FirstLauncherFragment();
        // The first fragment is added before the timer starts, so something is on screen during
        // the wait.
        mFragmentManager.beginTransaction().setCustomAnimations(0, R.anim.welcome_fr_exit).add(R.id.fr_layout, firstLauncherFragment).commit();
          //创建本地启动页目录
        secondLaucherParentPath=getFilesDir().getAbsolutePath()+ File.separator +"secondlaucher";
        File parentFile=new File(secondLaucherParentPath);
        if(!parentFile.exists()){
            // Creating the folder here gives the later listFiles calls, here and in
            // SecondLauncherFragment, a directory to list.
            parentFile.mkdirs();
        }
        startActivity();
    }

    protected void startActivity() {
            Log.e("startAc","startAc2");
        File secondLaucherFile = new File(secondLaucherParentPath);
        File[] listFiles = secondLaucherFile.listFiles();
        // The wait is 500 ms with an empty folder and 1500 ms when it has files. For example, two
        // image files give a 1500 ms pause before the image pages appear.
        long time=500;
        if(listFiles.length>0){
            time=1500;
        }
        countDownTimer = new CountDownTimer(time, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                    //判断是否拥有启动页
                File secondLaucherFile = new File(secondLaucherParentPath);
                // The folder is re-listed at finish rather than reusing the earlier array, so the
                // choice follows its contents when the timer ends.
                File[] listFiles = secondLaucherFile.listFiles();
                // The replace uses commitAllowingStateLoss because this timer callback can fire
                // after the activity state has been saved, where a plain commit would throw.
                if (listFiles.length > 0) {
                    //有启动页  替换刚刚显示的fragment
                    mFragmentManager.beginTransaction().setCustomAnimations(R.anim.welcome_fr_enter, R.anim.welcome_fr_exit).replace(R.id.fr_layout, secondFragment).commitAllowingStateLoss();
                } else {
                            Log.e("startAc","startAc3");

                    //没有启动页  直接进入main页
                    Intent intent = new Intent();
                    intent.setAction("com.veldatix.main");
                    intent.addCategory((String) BuildHelper.getBuildConfigValue(WelcomeActivity.this, "APPLICATION_ID"));
                    if (getPackageManager().resolveActivity(intent, 0) != null) {

                        // Zero enter and exit animations for the launch.
                        ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeCustomAnimation(WelcomeActivity.this, 0, 0);
                        ActivityCompat.startActivity(WelcomeActivity.this, intent, activityOptionsCompat.toBundle());
                    }
                    // finish runs whether or not the intent resolved.
                    finish();
                }

            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps onFinish from committing a fragment transaction or starting the main
        // screen after the activity is gone.
        if (countDownTimer != null)
            countDownTimer.cancel();
    }
}
