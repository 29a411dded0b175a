/*
 * Downloads an APK update in a foreground service with a progress notification and reports the
 * result through a local broadcast. onCreate registers the cancel receiver and posts the
 * notification. onStartCommand reads the DownEntity from the intent and, when no task is running,
 * downloadFile empties the pkg temp folder and starts a DownloadApkTask. The task's listener
 * updates the notification's progress bar; on success, failure or checksum mismatch it sends a
 * "downAction" broadcast, clears the task and stops the service. onDestroy cancels any running
 * task, removes the foreground notification and unregisters the receiver, so stopping the service
 * by any path ends the download.
 */
package com.veldatix.common_library_subpackage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import com.veldatix.commonlibrary.base.utils.ToastUtil;

import java.io.File;

/**
 * 后台下载app的service
 */
public class DownloadApkService extends Service {
    /**
     * createNotificationChannel and the builder use the same channel ID; on Android 8.0 and later
     * a notification is only shown if its channel exists.
     */
    private static final String channelID = "downLoad_01";
    /**
     * The ID stays fixed, so each notify call replaces the same notification instead of adding a
     * new one.
     */
    private final int NOTIFICATION_ID = 111;
    /**
     * Action of the broadcast sent by the notification's cancel button and matched in
     * CancelReceiver.
     */
    private final String CANCEL_DOWNLOAD_ACTION = "close_notification_action";
    private final String INSTALL_APK = "install_apk";
    /**
     * Values sent as the "action" extra of the result broadcast.
     */
    private static final int SUCCESS = 1; //下载成功
    private static final int ERROR = 2; // 下载失败

    private Notification mNotification;
    private NotificationManager mNotificationManager;
    private RemoteViews remoteViews;
    private ToastUtil mToastUtil;
    private Handler handler;
    /**
     * Set from each start intent. sendBroacast reads its upgradetype, so a result can only be
     * broadcast after a start command has been handled.
     */
    private CheckUpdateUtils.DownEntity mVersionEntity;
    private Context mContext;
    /**
     * Non-null while a download runs; onStartCommand uses it to ignore repeated starts.
     */
    private DownloadApkTask mDownloadApkTask;
    private LocalBroadcastManager localBroadcastManager;


    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound; returning null means it cannot be bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here covers every way the service stops, including the cancel button.
        if (mDownloadApkTask != null) {
            mDownloadApkTask.cancel(true);
        }
        stopForeground(true);
        unregisterReceiver(mCancelReceiver);
    }

    /**
     * 接收 取消下载 的广播
     */
    private CancelReceiver mCancelReceiver = new CancelReceiver();

    /**
     * 广播接收器
     */
    class CancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The cancel button's PendingIntent delivers this action. stopSelf leads to onDestroy,
            // which cancels the task, and an ERROR result with an empty path is broadcast, as for
            // a failed download.
            if (intent.getAction().equals(CANCEL_DOWNLOAD_ACTION)) {
                stopSelf();
                sendBroacast(ERROR,"");

            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Main-looper handler that the listener uses to move notification updates, toasts and
        // stopSelf onto the main thread.
        handler = new Handler(getMainLooper());
        IntentFilter filter = new IntentFilter();
        filter.addAction(CANCEL_DOWNLOAD_ACTION);
        if (Build.VERSION.SDK_INT >= 33) { // from Android 14 on (target 34) a receiver must say it is the app's own
            // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app, which is
            // where the cancel PendingIntent comes from.
            registerReceiver(mCancelReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mCancelReceiver, filter);
        }
        mToastUtil = new ToastUtil(this);
        // Must be fetched before initNotification, because createNotificationChannel skips
        // creating the channel when the manager is null.
        mNotificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        initNotification();

    }

    private void initNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();

        }
        //初始化Builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelID);

        //设置参数
        //小图标
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

        // This RemoteViews is kept in a field; updateNotification changes it later and posts the
        // same notification again.
        remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification);
        // An implicit intent with only an action; it reaches the receiver registered in onCreate.
        Intent closeIntent = new Intent(CANCEL_DOWNLOAD_ACTION);

        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent. Apps targeting Android
        // 12 and later must state FLAG_IMMUTABLE or FLAG_MUTABLE.
        PendingIntent pendClose = PendingIntent.getBroadcast(this, 1, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        remoteViews.setOnClickPendingIntent(R.id.cancel, pendClose);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //通过builder.setCustomContentView()方法设置自定义的RemoteView。
            builder.setCustomContentView(remoteViews);
        } else {
            builder.setContent(remoteViews);
        }
        mNotification = builder.build();
        // FLAG_NO_CLEAR stops "clear all" from removing the notification; it goes away through
        // stopForeground in onDestroy.
        mNotification.flags = mNotification.flags | Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        // Using the same ID as the notify call makes that notification the foreground one instead
        // of adding a second.
        startForeground(NOTIFICATION_ID, mNotification);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can restart a service with a null intent; without a DownEntity there is
        // nothing to download, so the service stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        mVersionEntity = intent.getParcelableExtra("DownEntity");

        // A second start while a task runs replaces mVersionEntity but does not restart the
        // download.
        if (mDownloadApkTask == null) {
            downloadFile();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void downloadFile() {
        // The name is the text after the last '/', so "dl/app/app-2.apk" gives "app-2.apk"; with
        // no '/', lastIndexOf returns -1 and the whole path is used.
        String apkName = mVersionEntity.full_file_path.substring(mVersionEntity.full_file_path.lastIndexOf("/") + 1);
        // Files go to <temp dir>/pkg/, the folder that also receives the merged APK from a diff
        // update.
        File desFile = new File(FileUtil.getTempDirectoryPath(mContext), "/pkg/" + apkName);
        if (!desFile.getParentFile().exists()) {
            desFile.getParentFile().mkdirs();
        } else {
            // An existing pkg folder is emptied first, so older APKs and patch results do not
            // build up.
            File[] existFiles = desFile.getParentFile().listFiles();
            for (File file : existFiles) {
                file.delete();
            }
        }
        if (mDownloadApkTask != null) mDownloadApkTask.cancel(true);
        mDownloadApkTask = new DownloadApkTask(mContext, desFile.getAbsolutePath(), new DownloadApkTask.DownloadApkListener() {
            @Override
            public void onProgressUpdate(final int progress) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateNotification(progress);
                    }
                });
            }

            @Override
            public void onApkReady(String path) {
                // The path is the task's current downloadPath, which is the merged APK rather than
                // desFile when a diff update succeeded.
                sendBroacast(SUCCESS, path);
                mDownloadApkTask = null;
                stopSelf();
            }

            @Override
            public void onDownloadStart() {

            }

            @Override
            public void onDownloadError() {
                sendBroacast(ERROR, "");
                // The broadcast goes out at once; the toast, clearing the task and stopping the
                // service are posted to the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mToastUtil.showToast("更新失败");
                        mDownloadApkTask = null;
                        stopSelf();
                    }
                });
            }

            @Override
            public void onMD5NotMatch() {
                sendBroacast(ERROR, "");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mToastUtil.showToast("md5校验失败，请重新下载");
                        mDownloadApkTask = null;
                        stopSelf();
                    }
                });

            }
        });
        mDownloadApkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mVersionEntity);

    }

    private void updateNotification(int progress) {
        // The maximum of 100 matches the percentage the task publishes; notifying again with the
        // same ID redraws the existing notification.
        remoteViews.setProgressBar(R.id.progress, 100, progress, false);
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }


    /**
     * 8.0 以上需要特殊处理
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // When the manager is null, no channel is created.
        if (mNotificationManager!=null) {
            // IMPORTANCE_LOW shows the notification without sound; once a channel is created, the
            // app cannot change its importance.
            NotificationChannel channel = new NotificationChannel(channelID, "channel", NotificationManager.IMPORTANCE_LOW);
            //锁屏时不显示
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setShowBadge(false);
            channel.setBypassDnd(false);
            channel.setDescription("down channel");
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{1, 1, 1, 1, 1, 1, 1, 1, 1});
            channel.setShowBadge(true);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);
        }
    }


    private void sendBroacast(int action, String flag) {
        //1 表示下载成功，2 表示下载失败
        Intent intent = new Intent();
        // Sent only inside the app through LocalBroadcastManager; receivers filter on "downAction"
        // and read "action", "flag" and "mustInstall".
        intent.setAction("downAction");

        intent.putExtra("action", action);
        intent.putExtra("flag", flag);
        // upgradetype 0 maps to mustInstall false and 1 to true; any other value leaves the extra
        // out, so receivers get their default.
        if (mVersionEntity.upgradetype == 0){
            intent.putExtra("mustInstall",false);
        }else  if (mVersionEntity.upgradetype == 1){
            intent.putExtra("mustInstall",true);
        }
        localBroadcastManager.sendBroadcast(intent);

    }
}
