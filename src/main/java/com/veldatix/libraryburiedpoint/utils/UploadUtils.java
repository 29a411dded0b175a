/*
 * Uploads stored events from a dedicated background thread. upload and timeUpload cancel any
 * pending round, set intervalTime and post a fresh MyRunnable to that thread. A round reads all
 * rows, packs them into one JSON document and posts it as a form field. Every outcome releases the
 * in-flight flag and sends message 1, and the handler reposts the runnable after intervalTime when
 * it is positive, which forms the periodic loop. exit ends the thread and drops the singleton, so
 * the next getInstanse starts a new one.
 */
package com.veldatix.libraryburiedpoint.utils;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.veldatix.libraryburiedpoint.entity.BuriedPointEntity;
import com.veldatix.libraryburiedpoint.entity.UpBuriedPoint;
import com.veldatix.libraryburiedpoint.utils.okhttp.OkHttp;
import com.veldatix.libraryburiedpoint.utils.okhttp.OkHttpCallBack;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadUtils {
    private static UploadUtils uploadUtils;
    /**
     * Default endpoint; the request URL is HOST and API_SENT_PERMANENT joined as plain strings, so
     * setUpUrl values must fit together that way.
     */
    private String HOST = "http://stats.example";
    private String API_SENT_PERMANENT = "/api/?q=json/Statistic/saveStatistics&info=";
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * -1 means a single round; a positive value is the delay in milliseconds before the next
     * round.
     */
    private long intervalTime = -1;
    /**
     * False while a round is in flight; run() returns at once if it finds it false, so two rounds
     * never overlap.
     */
    private AtomicBoolean isCanUpPermanent = new AtomicBoolean(true);
    /**
     * Kept so that removeCallbacks can cancel the pending delayed post when the mode changes or on
     * exit.
     */
    private MyRunnable upRunnable;

    class MyRunnable implements Runnable {
        /**
         * Weak, so the runnable does not keep the Application alive. Once it is collected, run()
         * does nothing and sends no message 1, so a periodic loop ends.
         */
        private WeakReference<Application> weakReference;
        /**
         * Version name and device id are read once per runnable and then reused. Each new runnable
         * from upload or timeUpload reads them again.
         */
        private String verName;
        private String imei;

        public MyRunnable(Application application) {
            weakReference = new WeakReference<>(application);
        }

        @Override
        public void run() {
            if (weakReference.get() != null) {
                if (isCanUpPermanent.get()) {
                    isCanUpPermanent.set(false);
                    final List<BuriedPointEntity> buriedPointEntities = BuriedPointUtils.queryBuriedPoints();
                    UpBuriedPoint upBuriedPoint = null;
                    // With no stored rows upBuriedPoint stays null, and the else branch below only
                    // schedules the next round.
                    if (buriedPointEntities != null && buriedPointEntities.size() > 0) {
                        upBuriedPoint = new UpBuriedPoint();
                        upBuriedPoint.setUid("");
                        upBuriedPoint.setPlatform("Android");
                        if (TextUtils.isEmpty(verName))
                            verName = APKVersionCodeUtils.getVerName(weakReference.get());
                        upBuriedPoint.setVersion(verName);
                        // The device id is read only when READ_PHONE_STATE is granted; otherwise
                        // the value already held, possibly null, is sent.
                        if (TextUtils.isEmpty(imei) && ActivityCompat.checkSelfPermission(weakReference.get(),
                                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            TelephonyManager telephonyManager = (TelephonyManager) weakReference.get().getSystemService
                                    (Context
                                            .TELEPHONY_SERVICE);
                            imei = telephonyManager.getDeviceId();
                        }
                        upBuriedPoint.setImei(imei);
                        List<UpBuriedPoint.LogsBean> logsBeanList = new ArrayList<>();
                        for (BuriedPointEntity entity : buriedPointEntities) {
                            UpBuriedPoint.LogsBean logbean = new UpBuriedPoint.LogsBean();
                            logbean.setId(entity.getEventId());
                            logbean.setTime(entity.getEventTime());
                            logbean.setExtra(entity.getExtra());
                            // Rows saved with uid -1 hold null and are sent without a uid.
                            if (entity.getUserId() != null)
                                logbean.setUid(entity.getUserId());
                            logsBeanList.add(logbean);
                        }
                        upBuriedPoint.setLogs(logsBeanList);
                    }
                    if (upBuriedPoint != null) {
                        Gson gson = new Gson();
                        String json = gson.toJson(upBuriedPoint);
                        FormBody body = new FormBody.Builder().add("data", json).build();
                        OkHttp.sPostSync(HOST + API_SENT_PERMANENT, body, new
                                OkHttpCallBack() {
                                    @Override
                                    public void onResponse(String result) {
                                        LogUtils.e("RESULT", result);
                                        // The flag is released before the reply is parsed, so a
                                        // malformed reply cannot block later rounds.
                                        isCanUpPermanent.set(true);
                                        try {
                                            JSONObject jsonObject = new JSONObject(result);
                                            int status = -1;
                                            if (jsonObject.has("status"))
                                                status = jsonObject.getInt("status");
                                            // Rows are deleted only when the reply has status 1. A
                                            // missing status leaves -1, so the rows are kept and
                                            // sent again next round. Only the rows queried for
                                            // this round are deleted, so events added meanwhile
                                            // wait for the next round.
                                            if (status == 1) {
                                                BuriedPointUtils.deleteBuriedPoints(buriedPointEntities);
                                            }
                                            // Triggers the handler, which schedules the next round
                                            // in periodic mode.
                                            handler.obtainMessage(1).sendToTarget();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            isCanUpPermanent.set(true);
                                            handler.obtainMessage(1).sendToTarget();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Exception exception) {
                                        super.onFailure(exception);
                                        isCanUpPermanent.set(true);
                                        handler.obtainMessage(1).sendToTarget();
                                    }
                                });
                    } else {
                        // An empty table still schedules the next round, so periodic polling keeps
                        // running while nothing is pending.
                        isCanUpPermanent.set(true);
                        handler.obtainMessage(1).sendToTarget();
                    }
                }
            }
        }
    }

    private UploadUtils() {
        handlerThread = new HandlerThread("upburied");
        handlerThread.start();
        // Bound to the background looper, so runnables and message 1 run on "upburied" and not on
        // the main thread.
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    // The delay counts from the end of the previous round. With 60000, the next
                    // round starts one minute after the last reply or failure, not on a fixed
                    // clock.
                    if (intervalTime > 0) {
                        if (upRunnable != null)
                            handler.postDelayed(upRunnable, intervalTime);
                    }
                }
            }
        };
    }

    protected static UploadUtils getInstanse() {
        if (uploadUtils == null)
            uploadUtils = new UploadUtils();
        return uploadUtils;
    }

    //设置上传链接
    protected void setUpUrl(String host, String api) {
        HOST = host;
        API_SENT_PERMANENT = api;
    }

    //单次上传
    protected void upload(Application application) {
        // Cancels only a queued post. A round already running still sends message 1, which then
        // sees intervalTime -1 and does not repost.
        if (upRunnable != null)
            handler.removeCallbacks(upRunnable);
        intervalTime = -1;
        upRunnable = new MyRunnable(application);
        handler.post(upRunnable);
    }

    //定时上传
    protected void timeUpload(Application application, long intervalTime) {
        if (upRunnable != null)
            handler.removeCallbacks(upRunnable);
        // Takes effect for any round already running too, since the handler reads intervalTime
        // when that round's message 1 arrives.
        this.intervalTime = intervalTime;
        upRunnable = new MyRunnable(application);
        handler.post(upRunnable);
    }

    //退出
    protected void exit() {
        if (upRunnable != null)
            handler.removeCallbacks(upRunnable);
        // quitSafely, available from API 18, lets messages already due run before stopping; quit
        // drops all pending messages.
        if (Build.VERSION.SDK_INT >= 18) {
            handlerThread.quitSafely();
        } else {
            try {
                handlerThread.quit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The stopped thread cannot be restarted, so clearing the singleton makes the next
        // getInstanse build a new thread and handler.
        uploadUtils = null;
    }
}
