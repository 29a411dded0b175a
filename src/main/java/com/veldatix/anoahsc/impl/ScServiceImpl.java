/*
 * Implements the screen-casting binder service on top of a PushThread that lives as long as this
 * object: start, pause, resume, retry, close, audio and watermark requests are all forwarded to
 * it. Status reports from the thread are cached for getStatus and sent to every registered remote
 * listener, and any listener whose call fails is dropped. Before a stream is opened, the hosting
 * Service is moved to the foreground with a notification, and outside a system process a
 * MediaProjection must already exist. Screenshots go either through a lazily built ScreenCapture,
 * which both synchronous methods share, or through the ScreenshotUtils singleton with an
 * asynchronous callback.
 */
package com.veldatix.anoahsc.impl;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.veldatix.anoahsc.PermissionRequestActivity;
import com.veldatix.anoahsc.PushThread;
import com.veldatix.anoahsc.ScreenCaptureConfig;
import com.veldatix.anoahsc.api.IVeldatixScListener;
import com.veldatix.anoahsc.api.IVeldatixScService;
import com.veldatix.anoahsc.api.IVeldatixScreenShotListener;
import com.veldatix.anoahsc.pushstream.R;
import com.veldatix.base.utils.log.Log;
import com.veldatix.screenshot.ScreenshotUtils;
import com.veldatix.streampublisher.ConfigureManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ScServiceImpl extends IVeldatixScService.Stub {
    private static final String LOG_TAG = "IVeldatixScServiceImpl";
    private String sps = null;
    /**
     * Guards listeners; the status callback, registerListener, unregisterListener and destroy all
     * take it.
     */
    private final Object lock = new Object();
    private final String channelId = "VELDATIX_SC";
    private String status = "";

    /**
     * Remote listeners, kept free of duplicates by binder identity in registerListener.
     */
    private ArrayList<IVeldatixScListener> listeners = new ArrayList<>();

    private ScreenshotUtils screenshotDispatcher;

    private NotificationManager notificationManager;
    private Notification notification;
    private PushThread captureThread;
    /**
     * Created by the first synchronous screenshot and reused by every later one.
     */
    private ScreenCapture capture;
    private Service service;

    public ScServiceImpl(Service service) {
        super();
        this.service = service;
        screenshotDispatcher = ScreenshotUtils.getInstance();
        // The thread is created and started here, so each request method forwards to a running
        // thread until destroy quits it.
        captureThread = new PushThread(service, new PushThread.StatusListener() {

            @Override
            public void onStatus(int status, String msg) {
                // Stored before the broadcast, so getStatus returns the latest message even when
                // no listener is registered.
                ScServiceImpl.this.status = msg;
                // broadcast
                synchronized (lock) {
                    // Failed listeners are collected and removed after the loop, because removing
                    // them inside the for-each would throw ConcurrentModificationException.
                    ArrayList<IVeldatixScListener> invalids = null;
                    for (IVeldatixScListener l : listeners) {
                        try {
                            l.onStatusChanged(status, msg);
                        } catch (RemoteException e) {
                            Log.w(LOG_TAG, e);
                            if (invalids == null) invalids = new ArrayList<>();
                            invalids.add(l);
                        }
                    }
                    if (invalids != null) {
                        listeners.removeAll(invalids);
                        // Casting stops only when this round removed the last listener; a list
                        // that was already empty before any failure leaves the stream running.
                        if (listeners.size() == 0) stopSC();
                    }
                }
            }
        });
        captureThread.start();
    }

    private void startCapture(String addr, int level, int audioMode, int waterMode, int screenMode,
                              String invokerName, int invokerPid) {
        Log.i(LOG_TAG, "addr=" + addr + ", level=" + level + ", audioMode=" + audioMode
                + ", waterMode=" + waterMode + ", screenMode=" + screenMode
                + ", invokerName=" + invokerName + ", invokerPid=" + invokerPid
                + "," + Thread.currentThread().getName());

        // A system-process caller skips the projection check and goes straight to the foreground
        // notification and the open request.
        if (isSystemProcess()) {
            startForegroundNotification();
            if (captureThread == null) return;
            Log.i(LOG_TAG, "mainThread isAlive=" + captureThread.isAlive());
        } else {
            // MediaProjection needs API 21, so older releases cannot capture from an app process.
            if (android.os.Build.VERSION.SDK_INT < 21) {
                Log.e(LOG_TAG, "NOT SUPPORTED!!!");
                return;
            }
            // Without a projection token, the request is handed to PermissionRequestActivity with
            // every argument as an intent extra, and this call returns without opening anything.
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
            if (ScreenCaptureConfig.getMediaProjection() == null) {
                Intent intent = new Intent();
                intent.setClass(service, PermissionRequestActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("addr", addr);
                intent.putExtra("level", level);
                intent.putExtra("audioMode", audioMode);
                intent.putExtra("waterMode", waterMode);
                intent.putExtra("screenMode", screenMode);
                intent.putExtra("invokerName", invokerName);
                intent.putExtra("invokerPid", invokerPid);
                service.startActivity(intent);
                return;
            }
            // The service is moved to the foreground before the open request is queued.
            startForegroundNotification();
            if (captureThread == null) return;
            Log.i(LOG_TAG, "mainThread isAlive=" + captureThread.isAlive());
        }

        captureThread.requestOpen(addr, level, audioMode, waterMode, screenMode,
                invokerName, invokerPid);
    }

    private void showNotification(String title, String text) {
        // Assigned here so that createNotificationChannel, called next, finds it non-null.
        notificationManager = (NotificationManager) service.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later a notification must name an existing channel, so the channel for
        // channelId is created before the builder is used.
        if (Build.VERSION.SDK_INT >= 26) {
            createNotificationChannel();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service.getApplicationContext(), channelId);
        if (Build.VERSION.SDK_INT < 26) {
            builder.setLargeIcon(BitmapFactory.decodeResource(service.getResources(),
                    R.drawable.ic_push_stream_notification));
        }
        builder.setSmallIcon(R.drawable.ic_push_stream_notification);
        builder.setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis());

        PendingIntent pi = null;
        builder.setContentIntent(pi);
        // Secret visibility hides the notification on a secure lock screen.
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET);
        notification = builder.build();
        notification.flags |= 0x20; //设置为不可被左右滑动来取消的通知。

        // Posts under id 0x102, the same id startForeground passes, so the foreground notification
        // takes the place of this one.
        notificationManager.notify(0x102, notification);
    }

    private boolean isSystemProcess() {
        // Android gives apps uids from 10000 upward, so a lower uid is treated as a system
        // process.
        return android.os.Process.myUid() < 10000;
    }

    private void startForegroundNotification() {
        // Below API 18 the service is promoted with a blank Notification instead of the built one.
        if (Build.VERSION.SDK_INT < 18) {
            service.startForeground(0x102, new Notification());
        } else {
            showNotification("\u4f18\u5b66\u6295\u5c4f\u670d\u52a1", "\u6b63\u5728\u8fd0\u884c");
            service.startForeground(0x102, notification);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        if (notificationManager != null) {
            // Creating a channel whose id already exists only updates its name and description, so
            // running this on every start is allowed.
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "\u4f18\u5b66\u6295\u5c4f\u670d\u52a1",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("\u4f18\u5b66\u6295\u5c4f\u670d\u52a1");
            //Whether notifications posted to this channel should display notification lights
            channel.enableLights(false);
            //Sets the notification light color for notifications posted to this channel,
            //if the device supports this feature.
            channel.setLightColor(0xffff0000);
            //Sets whether notifications posted to this channel should vibrate.
            channel.enableVibration(false);
            //Sets the vibration pattern for notifications posted to this channel.
            channel.setVibrationPattern(new long[]{0L, 0L, 0L});
            //Sets whether notifications posted to this channel can appear as badges
            channel.setShowBadge(false);
            channel.shouldShowLights();
            channel.setSound(null, null);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void destroy() {
        // Quits the push thread and empties the listener list, so later status reports reach no
        // one.
        if (captureThread != null) captureThread.quit();
        synchronized (lock) {
            listeners.clear();
        }
    }

    public void flush() {
        if (captureThread != null) captureThread.requestRetry();
    }

    @Override
    public boolean canSC() {
        return true;
    }

    @Override
    public long getBitrate() {
        return 0;
    }

    @Override
    public String getSPS() {
        if (sps == null) {
            sps = "sps";
        }
        return sps;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void initWaterIcon(String addr, String iconPath) {
        if (captureThread != null) {
            Log.i(LOG_TAG, "initWaterIcon=" + addr + ":::" + iconPath + "," + Thread.currentThread().getName());
            captureThread.setWatermarkInfo(addr, iconPath);
        }
    }

    @Override
    public boolean isSCRunning() {
        // Running means the thread reports an open stream, not merely that the thread is alive.
        return captureThread != null && captureThread.isOpen();
    }

    @Override
    public void pauseSC() {
        if (captureThread != null) captureThread.requestPause();
    }

    @Override
    public void registerListener(IVeldatixScListener l) {
        synchronized (lock) {
            // Binders are compared rather than listener objects, because each incoming call can
            // wrap the same remote callback in a new proxy; a listener that is already present is
            // not added again.
            for (IVeldatixScListener x : listeners) if (x.asBinder().equals(l.asBinder())) return;
            listeners.add(l);
        }
    }

    @Override
    public void resumeSC() {
        if (captureThread != null) captureThread.requestResume();
    }

    @Override
    public boolean screenShot(final String filename) throws RemoteException {
        // Builds the shared ScreenCapture on first use, in the same way as screenShotWithByte.
        if (capture == null) {
            ConfigureManager cMgr = new ConfigureManager(service);
            capture = new ScreenCapture(cMgr.getConfig(2, 0));
        }

        byte[] bytes = capture.takeScreenShot();
        // A failed capture is reported as false rather than as an exception.
        if (bytes == null) return false;

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filename); //  将要保存图片的路径
            fos.write(bytes);
            fos.flush();
        } catch (Exception e) {
            Log.w(e);
            // Any open or write failure, including a bad path, reaches the binder caller as a
            // RemoteException that carries the exception's text.
            throw new RemoteException(e.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.w(e);
                }
            }
        }
        return true;
    }

    @Override
    public void screenShot2(final IVeldatixScreenShotListener screenShotListener) {
        // Returns at once; the dispatcher calls onResult later, and its status and message are
        // forwarded unchanged to the remote listener.
        screenshotDispatcher.capture(service, new ScreenshotUtils.Callback2() {
            @Override
            public void onResult(int status, String msg) {
                if (screenShotListener != null) {
                    try {
                        screenShotListener.onScreenshot(status, msg);
                    } catch (RemoteException e) {
                        // A failed delivery is only logged, and the result is dropped.
                        Log.w(e);
                    }
                }
            }
        });
    }

    @Override
    public byte[] screenShotWithByte() {
        // Reuses the cached ScreenCapture when one exists, otherwise builds it as screenShot does;
        // the result is null when the capture fails.
        if (capture != null) return capture.takeScreenShot();

        ConfigureManager cMgr = new ConfigureManager(service);
        capture = new ScreenCapture(cMgr.getConfig(2, 0));

        return capture.takeScreenShot();
    }

    @Override
    public void setAudioMode(int mode) {
        if (captureThread != null) captureThread.requestAudioMode(mode);
    }

    @Override
    public void setWaterMode(int mode) {
        if (captureThread != null) captureThread.requestWatermarkMode(mode);
    }

    @Override
    public void startSC(String addr, int level) {
        // The shorter start variants pass 0 for the modes they lack, and no invoker name or pid.
        startCapture(addr, level, 0, 0, 0,
                null, 0);
    }

    @Override
    public void startSCWithAudio(String addr, int level, int audioMode, int screenMode) {
        startCapture(addr, level, audioMode, 0, screenMode,
                null, 0);
    }

    @Override
    public void startSCWithAudioAndWaterMark(String addr, int level, int audioMode, int waterMode, int screenMode) {
        startCapture(addr, level, audioMode, waterMode, screenMode,
                null, 0);
    }

    @Override
    public void startSCWithPackage(String addr, int level, int audioMode, int waterMode, int screenMode,
                                   String invokerName, int invokerPid) {
        startCapture(addr, level, audioMode, waterMode, screenMode, invokerName, invokerPid);
    }

    @Override
    public void stopSC() {
        // Leaves the foreground state and removes its notification before asking the thread to
        // close.
        service.stopForeground(true);
        if (captureThread != null) captureThread.requestClose();
    }

    @Override
    public void unregisterListener(IVeldatixScListener l) {
        synchronized (lock) {
            // Walks backwards so that removing an entry does not shift the entries still to be
            // checked; a null listener removes nothing.
            for (int i = listeners.size() - 1; l != null && i >= 0; i--) {
                if (listeners.get(i).asBinder().equals(l.asBinder())) listeners.remove(i);
            }
        }
    }
}
