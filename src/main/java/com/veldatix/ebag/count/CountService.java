/*
 * Runs a background service that sends locally queued statistics rows to the count server, per
 * user, in batches of 50. One UploadTask thread sleeps 10 seconds per cycle and runs an upload
 * pass on the first cycle and then every sixth. onStartCommand can make the next cycle run a pass
 * by resetting its counter. Rows come from a lazily created DBHelper shared by the task's helpers.
 * A batch is deleted only after the server reports success, so a failed upload leaves its rows
 * queued for a later pass.
 */
package com.veldatix.ebag.count;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.veldatix.device.DeviceInfo;
import com.veldatix.ebagteacher.Config;
import com.veldatix.libs.http.OkHttp;

import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountService extends Service {
    private Context context = null;
    private UploadTask uploadTask = null;
    private DBHelper dbHelper = null;
    //每次取50条数据
    private final static int per_data_size = 50;
    //每隔10秒检测一次
    private final static long sleep_time = 10*1000;
    //每检测6次上传一次
    private final static long interval_time = 6;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
        this.context = this;
        this.uploadTask = new UploadTask();
        this.uploadTask.startTask();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (this.uploadTask == null){
            this.uploadTask = new UploadTask();
            this.uploadTask.startTask();
        }else if (this.uploadTask.isRun()){
            this.uploadTask.upload();
        }else {
            this.uploadTask.startTask();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestroy() {
        // Clears the loop flag; the thread leaves its loop only after the current pass and sleep
        // finish.
        this.uploadTask.stopTask();
        super.onDestroy();
    }

    class UploadTask extends Thread {
        private boolean run = false;
        /**
         * Counts sleeps since the last pass; a pass runs when it is 0 or has reached
         * interval_time.
         */
        private int sleep_count = 0;

        public UploadTask() {
        }

        public void startTask() {
            this.run = true;
            this.sleep_count = 0;
            start();
        }

        public void stopTask() {
            this.run = false;
        }

        public boolean isRun(){
            return this.run;
        }

        public void upload() {
            this.sleep_count = 0;
        }

        public void run() {
            this.sleep_count = 0;
            while (run) {
                Log.e("", "UploadTask is run!");
                // Trace: a pass runs at count 0, then sleeps raise the count to 1..6; at 6 it is
                // reset and another pass runs, so passes are about 60 seconds apart plus the time
                // each pass takes.
                if (this.sleep_count == 0 || this.sleep_count >= interval_time) {
                    this.sleep_count = 0;
                    if (Config.isConnected(context)) {
                        int dataSize = getDataSize();
                        Log.e("", "dataSize:"+dataSize);
                        if (dataSize > 0) {
                            List<Integer> users = getUsers();
                            for (int uid : users) {
                                String data = getData(uid);
                                Log.e("","uid:"+uid+" data:"+data);
                                // Drains one user's queue: each successful post deletes that many
                                // of the user's oldest rows and fetches the next batch; an upload
                                // or delete failure drops this user until the next pass.
                                while (!data.isEmpty()) {
                                    if (upload(uid, data)) {
                                        if (deleteUploadedData(uid)) {
                                            data = getData(uid);
                                            Log.e("","delete ok,getData uid:"+uid+" data:"+data);
                                            try {
                                                // Waits one second between consecutive batches of
                                                // the same user.
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Log.e("","deleteUploadedDate false");
                                            break;
                                        }
                                    } else {
                                        Log.e("","upload false");
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                try {
                    // sleep is static, so this pauses the upload thread itself, not the new Thread
                    // object.
                    new Thread().sleep(sleep_time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.sleep_count++;
            }
        }

        //获取全部待上传的数据大小
        private int getDataSize() {
            if(dbHelper==null)dbHelper=new DBHelper(context);
            return dbHelper.getCount();
        }

        //获取有待上传数据的用户
        private List<Integer> getUsers() {
            if(dbHelper==null)dbHelper=new DBHelper(context);
            return dbHelper.getUsers();
        }

        //获取待上传的数据
        private String getData(int userid) {

            if(dbHelper==null)dbHelper=new DBHelper(context);
            // At most per_data_size rows as a JSON array string; the empty string, meaning nothing
            // is left, ends the drain loop.
            JSONArray json  = dbHelper.getContent(userid, per_data_size);
            if (json.length() != 0) {
                return json.toString();
            }
            return "";
        }

        private boolean upload(int uid, String data) {
            // Up to five attempts; any exception, a non-JSON response, a missing status or a
            // status other than 1 counts as a failed attempt.
            for (int c = 0; c < 5; c++) {
                OkHttp okhttp = new OkHttp();
                JSONArray logsArray;
                JSONObject params;
                try {
                    logsArray = new JSONArray(data);
                    params = new JSONObject();
                    params.put("logs",logsArray);
                    params.put("uid", uid);
                    params.put("platform", "android");
                    params.put("version", Config.getCurrVersionName(context));
                    // The imei field carries DeviceInfo's product id, which is either the device
                    // UUID or the value read from the system library.
                    params.put("imei", DeviceInfo.getProductID(context));
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                // The whole payload is sent as a single form field named data.
                FormBody formBody = new FormBody.Builder().add("data",params.toString()).build();
                Log.e("","upload data:"+params.toString());
                try {
                    String result = okhttp.postSync(Config.getCountDomain()+"/api/?q=json/Statistic/saveStatistics&info=", formBody);
                    Log.e("","result:"+result);
                    JSONObject jsonObject = new JSONObject(result);
                    int status = jsonObject.getInt("status");
                    if(status == 1){
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        //删除已经上传的数据
        private boolean deleteUploadedData(int userid) {
            if(dbHelper==null)dbHelper=new DBHelper(context);
            // Removes per_data_size of the user's lowest-id rows, matching the size of the batch
            // just posted.
            return dbHelper.deleteContent(userid, per_data_size);
        }
    }
}
