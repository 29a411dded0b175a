/*
 * Runs a camera live-streaming screen. Once camera permission is granted, it builds a
 * CameraPreview aimed at the server host and RTMP stream port, registers a broadcast that can
 * close the screen, and wires up the switch, close and start/stop buttons. Starting or stopping
 * sends an HTTP command to the server on a worker thread, and the main-thread handler tells the
 * preview to push or stop only when the reply carries a nonzero status. An orientation listener,
 * built on resume and disabled on pause, sorts the sensor angle into four bands, sets the
 * preview's rotation and animates the controls and status tip to stay upright.
 */
package com.veldatix.ebag.ui.live;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldatix.commonlibrary.base.utils.PermissionsUtils;
import com.veldatix.commonlibrary.base.utils.DisplayUtil;
import com.veldatix.ebagteacher.R;
import com.veldatix.libs.http.OkHttp;
import com.hjq.permissions.XXPermissions;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraLiveActivity extends FragmentActivity implements View.OnClickListener {
    private CameraPreview mPreview;
    /**
     * True until doResume builds and enables the orientation listener, and set true again by
     * doPause; the start-done handler also reads false as meaning the activity is resumed before
     * it takes the wake lock.
     */
    boolean needDoResume = true;
    private ImageView mSwitchCamera;
    private ImageView mClose;
    private ImageView mControl;
    private RelativeLayout mLoading;
    private RelativeLayout mRootView;
    private LinearLayout tipLayout;
    /**
     * Holds the three buttons plus the current tip; rotateAllView animates them all together, and
     * addTipLayout swaps the old tip out for the new one so the list never holds a detached tip.
     */
    private List<View> rotateViewList = new ArrayList<>();
    /**
     * Read from the launching intent in startInit; the host and server port build the command URL,
     * and the host and stream port build the RTMP address.
     */
    private String Server_Host;
    private String Server_Port;
    private String Stream_Port;

    public FrameLayout mCameraViewContainer;
    private PowerManager.WakeLock mWakeLock;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Message codes for mHandler: START and STOP come from a button click, and the DONE codes come
     * back from worker threads with arg1 set to 1 on success or 0 on failure.
     */
    private static final int MSG_START = 1;
    private static final int MSG_START_DONE = 2;
    private static final int MSG_STOP = 3;
    private static final int MSG_STOP_DONE = 4;
    private Toast mToast;
    private OrientationEventListener orientationEventListener;
    /**
     * Holds the last raw sensor angle (0 to 359) seen by the listener, kept so refreshOrientation
     * can replay it.
     */
    private int lastOrientation = 0;
    private Button lock;

    /**
     * 根据屏幕的旋转方向获取角度偏移
     *
     * @return 屏幕为ROTATION_270时返回180，其余返回90；取不到WindowManager时返回0
     */
    public int getOffset() {

        // rotateAllView subtracts this offset from the band angle; with 90 (any screen rotation
        // but 270) each view ends at minus the device angle, and with 180 every angle shifts by a
        // further 90 degrees.
        WindowManager cwm = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (cwm == null) {
            return 0;
        }
        int ret = cwm.getDefaultDisplay().getRotation();
        if (ret == Surface.ROTATION_270) {
            //右横屏
            return 180;
        }
        return 90;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Debug.debugLog("");
        super.onCreate(savedInstanceState);
        // Only the layout is set here; the preview, receiver, views and wake lock are built in
        // startInit once onResume gets the camera permission.
        setContentView(R.layout.activity_cameralive_old);
    }

    private void startInit() {
        if (mPreview != null) { // set up once: a later resume reuses the preview and the receiver
            return;
        }
        Intent intent = getIntent();
        if (intent != null) {
            Server_Host = intent.getStringExtra("server_ip");
            Server_Port = intent.getStringExtra("server_port");
            Stream_Port = intent.getStringExtra("stream_port");
            if (TextUtils.isEmpty(Stream_Port)) { // 默认为61935
                Stream_Port = "61935";
            }
            // finish only schedules the close, so the rest of the method still runs with the
            // values read above.
            if (Server_Host == null || Server_Port == null) {
                showToast("服务器地址为空，无法启动直播");
                finish();
            }
        }

        // The metrics are only logged.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        Debug.debugError("screen w:" + metrics.widthPixels + " h:" + metrics.heightPixels);
        // The preview gets the stream port, not the command port, since the RTMP push goes to that
        // port.
        mPreview = new CameraPreview(this, Server_Host, Stream_Port);
        mCameraViewContainer = (FrameLayout) findViewById(R.id.camera_preview);
        mCameraViewContainer.addView(mPreview);
        // Lets another component close the screen: a broadcast with the close action exits the
        // preview and finishes, but only once the preview exists.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mPreview != null) {
                    mPreview.exit();
                    finish();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.veldatix.ebagteacher.closecameralive");
        if (Build.VERSION.SDK_INT >= 33) { // from Android 14 on (target 34) a receiver must say it is the app's own
            registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, intentFilter);
        }
        if (mPreview != null) {
            mPreview.startPreview();
        }

        // initView must run before any rotation, because addTipLayout adds to mRootView and the
        // listener created later in doResume calls rotateAllView.
        initView();

        // The screen-on wake lock is tagged with the class name; it is created here but only
        // acquired while streaming and resumed, in doResume and on MSG_START_DONE.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass()
                .getName());
    }


    @Override
    public void onBackPressed() {
        // While pushStatus is true the back key is swallowed, so the user must stop the stream
        // first, which also brings the close button back.
        if (mPreview != null && mPreview.pushStatus) {
            showToast("正在直播中，请先停止直播再退出");
            return;
        }
        super.onBackPressed();
    }

    private void initView() {
        mLoading = (RelativeLayout) findViewById(R.id.cameralive_loading);
        mLoading.setVisibility(View.GONE);
        // onClick has no case for the loading overlay, but setting a listener makes it clickable,
        // so it takes the touches while it covers the controls.
        mLoading.setOnClickListener(this);

        mSwitchCamera = (ImageView) findViewById(R.id.cameralive_btn_switch_camera);
        rotateViewList.add(mSwitchCamera);
        mClose = (ImageView) findViewById(R.id.cameralive_btn_close);
        rotateViewList.add(mClose);
        mControl = (ImageView) findViewById(R.id.cameralive_btn_control);
        rotateViewList.add(mControl);
        mRootView = (RelativeLayout) findViewById(R.id.root);

        mSwitchCamera.setOnClickListener(this);
        mClose.setOnClickListener(this);
        mControl.setOnClickListener(this);
    }

    /**
     * 刷新提示文字
     */
    private void refreshTipLayout() {
        // Before the first rotation no tip exists, so there is nothing to update.
        if (tipLayout == null) {
            return;
        }
        // Walks the image and text children that addTipLayout created and switches both between
        // the live and ready look according to mPreview.pushStatus.
        for (int i = 0; i < tipLayout.getChildCount(); i++) {
            View view = tipLayout.getChildAt(i);
            if (mPreview.pushStatus) {
                if (view instanceof TextView) {
                    ((TextView) view).setText("正在直播");
                } else if (view instanceof ImageView) {
                    view.setBackgroundResource(R.drawable.push_stream_start);

                }
            } else {
                if (view instanceof TextView) {
                    ((TextView) view).setText("准备就绪");
                } else if (view instanceof ImageView) {
                    view.setBackgroundResource(R.drawable.push_stream_ready);
                }
            }
        }
    }

    /**
     * 按旋转角度重新添加直播状态提示
     */
    private void addTipLayout(int rotation) {
        // The height is fixed at 40 dp, and the rules pin the tip to the edge matching the view
        // angle; for example, angle 270 centres it on the left edge.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, DisplayUtil.dip2px(this, 40));
        switch (rotation) {
            case 0:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                break;
            case 90:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                break;
            case 180:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                break;
            case 270:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                break;
            default:
                // Any other angle gets params without rules, which leaves the tip at the top left
                // of the root.
                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, DisplayUtil.dip2px(this, 40));
                break;
        }
        // The previous tip leaves both the root and the rotation list before the new one is built,
        // so only one tip is ever shown and animated.
        if (tipLayout != null) {
            rotateViewList.remove(tipLayout);
            mRootView.removeView(tipLayout);
        }
        tipLayout = new LinearLayout(this);
        tipLayout.setBackgroundColor(Color.TRANSPARENT);
        //设置Horizontal
        tipLayout.setOrientation(LinearLayout.HORIZONTAL);
        //设置居中
        tipLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        TextView textView = new TextView(this);
        ImageView imageView = new ImageView(this);
        // The new tip starts in the current push state, so a rotation during a stream keeps
        // showing it as live.
        if (mPreview.pushStatus) {
            textView.setText("正在直播");
            imageView.setBackgroundResource(R.drawable.push_stream_start);
        } else {
            textView.setText("准备就绪");
            imageView.setBackgroundResource(R.drawable.push_stream_ready);
        }
        textView.setPadding(DisplayUtil.dip2px(this, 8), 0, 0, 0);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.camera_text_size));
        tipLayout.addView(imageView);
        tipLayout.addView(textView);
        mRootView.addView(tipLayout, layoutParams);
        // Because the new tip joins rotateViewList here, it is animated in the same pass that
        // built it.
        rotateViewList.add(tipLayout);
    }


    public void refreshOrientation() {
        // 用上一次的orientation重新触发一次方向回调
        if (orientationEventListener != null) {
            // Replaying the last angle recomputes mPreview.mRotation from the current
            // cameraPosition, for example after switchCamera; rotateAllView skips the view
            // animation when the band is unchanged.
            orientationEventListener.onOrientationChanged(lastOrientation);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Every resume asks for the camera permission, and only the success callback builds the
        // screen; a cancel or a denial finishes the activity, with a toast for a denial.
        PermissionsUtils.requestPerissions(this, new String[]{Manifest.permission.CAMERA}, "为保证正常使用该功能，请前往系统设置开启相机权限", new PermissionsUtils.CallBack() {
            @Override
            public void onError(boolean isCancel) {
                if (!isCancel) {
                    Toast.makeText(CameraLiveActivity.this, "申请权限失败", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    finish();
                }

            }

            @Override
            public void onSuccess() {
                // startInit must run first because doResume reads mPreview; repeat calls do
                // nothing, since startInit returns once the preview exists and doResume checks
                // needDoResume.
                startInit();
                doResume();
            }
        });

    }

    private void doResume() {
        try {
            // Skips when the listener already exists, so a second success callback or the
            // onActivityResult path does not create another listener.
            if (needDoResume) {
                Debug.debugLog();
                // A resume during an active stream takes the wake lock back, matching the release
                // in doPause.
                if (mPreview != null && mPreview.pushStatus) {
                    mWakeLock.acquire();
                }

                orientationEventListener = new OrientationEventListener(this) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        if (orientation == ORIENTATION_UNKNOWN) {
                            return;
                        }
                        try {
                            if (mPreview == null) {
                                return;
                            }
                            // The angle is stored before the band checks, so refreshOrientation
                            // replays even an angle that falls between bands.
                            lastOrientation = orientation;
                            // The bands are 60 degrees wide with 30-degree gaps between them, so
                            // an angle in a gap, such as 45, changes nothing and the layout does
                            // not flip back and forth near a boundary.
                            if (orientation > 330 || orientation < 30) {
                                if (mPreview.cameraPosition == 1) {
                                    mPreview.mRotation = mPreview.correctRotation(0);
                                } else {
                                    mPreview.mRotation = mPreview.correctRotation(0);
                                }
                                rotateAllView(0);
                            } else if (orientation > 60 && orientation < 120) {
                                // The side angles are swapped for any cameraPosition other than 1:
                                // device angle 90 gives correctRotation(90) for position 1 and
                                // correctRotation(270) otherwise, while 0 and 180 pass the same
                                // value either way.
                                if (mPreview.cameraPosition == 1) {
                                    mPreview.mRotation = mPreview.correctRotation(90);
                                } else {
                                    mPreview.mRotation = mPreview.correctRotation(270);
                                }
                                rotateAllView(90);
                            } else if (orientation > 150 && orientation < 210) {
                                if (mPreview.cameraPosition == 1) {
                                    mPreview.mRotation = mPreview.correctRotation(180);
                                } else {
                                    mPreview.mRotation = mPreview.correctRotation(180);
                                }
                                rotateAllView(180);
                            } else if (orientation > 240 && orientation < 300) {
                                if (mPreview.cameraPosition == 1) {
                                    mPreview.mRotation = mPreview.correctRotation(270);
                                } else {
                                    mPreview.mRotation = mPreview.correctRotation(90);
                                }
                                rotateAllView(270);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                orientationEventListener.enable();

                needDoResume = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int previousOrientationForCamera = -1;
    private float mFromAngle = -1;

    /**
     * 将按钮和提示随屏幕方向旋转
     *
     * @param orientation 屏幕顺时针旋转的角度(0/90/180/270)
     */
    public void rotateAllView(int orientation) {
        // The listener fires many times within one band; only a change of band rebuilds the tip
        // and animates.
        if (previousOrientationForCamera == orientation) {
            return;
        }
        int offset = getOffset();

        previousOrientationForCamera = orientation;
        // mFromAngle is -1 before the first call, so the start angle comes from the offset; after
        // that it holds the previous band (0, 90, 180 or 270), which the inner switches key on.
        float fromAngle = mFromAngle == -1 ? (offset - 90) : mFromAngle;
        float toAngle = 0;
        // Each case sets toAngle to an angle equal, modulo 360, to offset minus 90 minus the new
        // band, and picks a start angle equal to the old pose so the turn is at most 180 degrees;
        // with offset 90, going from band 270 to band 0 turns the views from 90 to 0.
        switch (orientation) {

            case 0:
                // A previous band with no case here leaves toAngle at 0 and fromAngle unchanged;
                // on the first call with offset 90 and band 0 that gives a 0 to 0 animation.
                switch ((int) fromAngle) {
                    case 90:
                        toAngle = offset - 90;
                        fromAngle = offset - 180;
                        break;
                    case 180:
                        toAngle = offset - 90;
                        fromAngle = offset - 270;
                        break;
                    case 270:
                        toAngle = offset - 90;
                        fromAngle = offset;
                        break;
                }
                break;
            case 90:
                switch ((int) fromAngle) {
                    case 0:
                        toAngle = offset - 180;
                        fromAngle = offset - 90;
                        break;
                    case 180:
                        toAngle = offset - 180;
                        fromAngle = offset - 270;
                        break;
                    case 270:
                        toAngle = offset - 180;
                        fromAngle = offset;
                        break;
                }
                break;

            case 180:
                switch ((int) fromAngle) {
                    case 0:
                        toAngle = offset - 270;
                        fromAngle = offset - 90;
                        break;
                    case 90:
                        toAngle = offset - 270;
                        fromAngle = offset - 180;
                        break;
                    case 270:
                        toAngle = offset - 270;
                        fromAngle = offset - 360;
                        break;
                }
                break;
            case 270:
                switch ((int) fromAngle) {
                    case 0:
                        toAngle = offset;
                        fromAngle = offset - 90;
                        break;
                    case 90:
                        toAngle = offset;
                        fromAngle = offset - 180;
                        break;
                    case 180:
                        toAngle = offset;
                        fromAngle = offset + 90;
                        break;
                }
                break;
        }

        // The band is stored rather than the computed angle, and the next call keys its inner
        // switch on it.
        mFromAngle = orientation;
        Log.e("11111111","fromAngle:" + fromAngle + "  toAngle:" + toAngle);

        // The end angle is folded into 0 to 359 to pick the tip's edge; with offset 90 and band
        // 90, toAngle -90 becomes 270, so the tip goes to the left edge.
        addTipLayout((int) ((toAngle + 360) % 360));

        for (View view : rotateViewList) {
            // Every view in the list, including the tip just added, turns from fromAngle to
            // toAngle over 300 ms.
            ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(view, "rotation",
                    fromAngle, toAngle);
            rotationAnim.setDuration(300);
            rotationAnim.start();
        }
    }

    @Override
    protected void onPause() {
        Debug.debugLog();
        super.onPause();
        doPause();
    }

    private void doPause() {
        try {
            // Releasing the lock and disabling the listener while paused stops both from acting in
            // the background, and setting needDoResume to true makes the next doResume build a new
            // listener.
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            orientationEventListener.disable();
            needDoResume = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // If startInit never ran, the receiver was never registered, and the try keeps the
            // resulting exception out of onDestroy.
            unregisterReceiver(mBroadcastReceiver);
            if (mPreview != null) {
                mPreview.exit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            Debug.debugLog();
            // mPreview stays null until the permission is granted, and the try absorbs a
            // configuration change before then.
            mPreview.onConfigChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cameralive_btn_control:
                if (!mPreview.pushStatus) {
                    // Removing any queued message of the same kind first leaves at most one
                    // pending start or stop request.
                    mHandler.removeMessages(MSG_START);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_START));
                } else {
                    mHandler.removeMessages(MSG_STOP);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP));
                }
                break;
            case R.id.cameralive_btn_close:
                // This button is hidden during a stream, so this path runs only while not pushing.
                mPreview.exit();
                finish();
                break;
            case R.id.cameralive_btn_switch_camera:
                mPreview.switchCamera();
                break;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text on screen instead of queueing behind
     * the old one.
     */
    private void showToast(String msg) {
        if (mToast == null) {
            mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
            mToast.show();
        } else {
            mToast.setText(msg);
            mToast.setDuration(Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    /**
     * The handler is created on the main thread, so its messages run there; the worker threads
     * send the DONE messages back here to touch the views and the preview.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                    mLoading.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            // The start command nests the RTMP address (host, stream port, path
                            // /live/stream) as the content of an outer command with cmd_id 55 and
                            // source 2; the whole JSON is URL-encoded into the info parameter of a
                            // GET to the command port.
                            String streamUrl = "{\"cmd\":0,\"stream_url\":\"rtmp://"
                                    + Server_Host + ":" + Stream_Port + "/live/stream\"}";
                            String cmd = "{\"cmd_id\":55,\"source\":2,\"content\":" + streamUrl + "}";

                            String url = "http://" + Server_Host + ":" + Server_Port
                                    + "/sendopcmd?type=1&info=" + URLEncoder.encode(cmd);
                            OkHttp okHttp = new OkHttp();
                            String result = "";
                            try {
                                // getSync blocks, which is why this runs on its own thread; a
                                // thrown error leaves result empty and so status 0.
                                result = okHttp.getSync(url);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // status ends as 0 or 1: a reply of {"status":3} gives 1, while
                            // {"status":0}, a reply without status, or text that is not JSON gives
                            // 0.
                            int status = 0;
                            if (!result.equals("")) {
                                JSONObject json = null;
                                try {
                                    json = new JSONObject(result);
                                    status = json.optInt("status", 0);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (json != null && status != 0) {
                                    status = 1;
                                }
                            }
                            Message msg = new Message();
                            msg.what = MSG_START_DONE;
                            msg.arg1 = status;
                            mHandler.sendMessage(msg);
                        }
                    }.start();
                    break;
                case MSG_START_DONE:
                    if (msg.arg1 == 0) {
                        mLoading.setVisibility(View.GONE);
                        showToast("启动直播失败");
                    } else {
                        // The preview starts pushing only after the server accepts the command,
                        // and hiding close means the stream must be stopped before leaving.
                        mPreview.startPush();
                        mClose.setVisibility(View.GONE);
                        mControl.setImageResource(R.drawable.cameralive_stop);
                        mLoading.setVisibility(View.GONE);
                        showToast("开始直播");
                        refreshTipLayout();
                        // The lock is taken here only while the activity is resumed; if the
                        // activity is paused, doResume takes it on the next resume.
                        if (!needDoResume && !mWakeLock.isHeld()) {
                            mWakeLock.acquire();
                        }
                    }
                    break;
                case MSG_STOP:
                    mLoading.setVisibility(View.VISIBLE);
                    new Thread() {
                        @Override
                        public void run() {
                            // The stop command uses cmd 1 with an empty stream_url in the same
                            // envelope, and its reply is judged the same way as for start.
                            String streamUrl = "{\"cmd\":1,\"stream_url\":\"\"}";
                            String cmd = "{\"cmd_id\":55,\"source\":2,\"content\":" + streamUrl + "}";

                            String url = "http://" + Server_Host + ":" + Server_Port
                                    + "/sendopcmd?type=1&info=" + URLEncoder.encode(cmd);
                            OkHttp okHttp = new OkHttp();
                            String result = "";
                            try {
                                result = okHttp.getSync(url);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            int status = 0;
                            if (!result.equals("")) {
                                JSONObject json = null;
                                try {
                                    json = new JSONObject(result);
                                    status = json.optInt("status", 0);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (json != null && status != 0) {
                                    status = 1;
                                }
                            }
                            Message msg = new Message();
                            msg.what = MSG_STOP_DONE;
                            msg.arg1 = status;
                            mHandler.sendMessage(msg);
                        }
                    }.start();
                    break;
                case MSG_STOP_DONE:
                    if (msg.arg1 == 0) {
                        mLoading.setVisibility(View.GONE);
                        showToast("停止直播失败");
                    } else {
                        // stopPush runs only on a success reply; on failure the stream keeps going
                        // and the button still shows stop.
                        mPreview.stopPush();
                        mClose.setVisibility(View.VISIBLE);
                        mSwitchCamera.setVisibility(View.VISIBLE);
                        mControl.setImageResource(R.drawable.cameralive_start);
                        mLoading.setVisibility(View.GONE);
                        showToast("直播已停止");
                        refreshTipLayout();
                        if (mWakeLock.isHeld()) {
                            mWakeLock.release();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return with this request code the camera permission is checked again with
        // XXPermissions, and a grant follows the same setup path as the onSuccess callback in
        // onResume.
        if (requestCode == 1025) {
            if (!XXPermissions.isGrantedPermission(this, Manifest.permission.CAMERA)) {
                Toast.makeText(this, "申请权限失败", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                startInit();
                doResume();
            }
        }
    }
}
