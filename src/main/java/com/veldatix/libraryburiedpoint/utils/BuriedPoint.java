/*
 * Entry point for the event-tracking library. The first getInstans call builds the singleton and
 * opens the event database through BuriedPointUtils.init. Later calls return that same instance
 * and ignore their argument. addAction stores an event, setUpUrl and setUploadWidthIntervalTime
 * configure and start uploading through UploadUtils, and exitUp stops it.
 */
package com.veldatix.libraryburiedpoint.utils;

import android.app.Application;
import android.text.TextUtils;

public class BuriedPoint {
    private static BuriedPoint buriedPoint;
    private Application context;

    private BuriedPoint(Application context) {
        this.context = context;
        BuriedPointUtils.init(context);
    }


    public static class Builder {
        long intervalTime = -1;
        boolean canUpload = false;
        String host;
        String api;

        public Builder setCanUpload(boolean canUpload) {
            this.canUpload = canUpload;
            return this;
        }

        public Builder setUploadIntervalTime(long intervalTime) {
            // Choosing an interval also switches uploading on, whatever setCanUpload set before.
            this.canUpload = true;
            this.intervalTime = intervalTime;
            return this;
        }

        public Builder setUpUrl(String host,String api) {
            this.host = host;
            this.api = api;
            return this;
        }
    }

    public static BuriedPoint getInstans(Application context){
        if(buriedPoint == null){
            // Only the Application passed on the first call is kept and used for later uploads.
            buriedPoint = new BuriedPoint(context);
        }
        return buriedPoint;
    }

    /**
     * 添加新的事件
     * @param uid
     * @param eventId
     */
    public void addAction(Long uid,String eventId){
        BuriedPointUtils.addDB(uid,eventId);
    }

    /**
     * 退出
     */
    public void exitUp(){
        UploadUtils.getInstanse().exit();
    }

    /**
     * 设置上传地址
     * @param host
     * @param api
     */
    public void setUpUrl(String host,String api){
        // An empty host or api is ignored, so the previous upload address stays in effect.
        if(!TextUtils.isEmpty(host) && !TextUtils.isEmpty(api))
             UploadUtils.getInstanse().setUpUrl(host,api);
    }

    /**
     * 设置上传时间事件
     * @param intervalTime 时间间隔
     */
    public void setUploadWidthIntervalTime(long intervalTime){
        // A positive interval, in milliseconds, repeats the upload after each round finishes. Zero
        // or a negative value runs a single upload.
        if(intervalTime > 0)
            UploadUtils.getInstanse().timeUpload(context,intervalTime);
        else
            UploadUtils.getInstanse().upload(context);
    }
}
