/*
 * Cordova plugin that answers three JavaScript actions: it downloads a list of ad images and keeps
 * a local folder in step with it, reports the status-bar height, and relays a "removeTopView"
 * message. For the download action, execute stores the callback and the paths in fields, starts a
 * thread-pool task and at once returns a kept NO_RESULT, so the later success or error reaches the
 * same JS call. The task runs getLaucherUrl to fetch and parse the list, then compareMd5 to sort
 * it and decide whether the files on disk can stay. When they cannot, downLoadLaucher writes fresh
 * images. The fields are written on the calling thread before the task starts and read by the
 * task.
 */
package org.apache.cordova.laucher;

import android.content.Context;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.request.GetRequest;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Response;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class LaucherHandler extends CordovaPlugin {

    private CallbackContext callbackContext;
    private String domain;
    private long userid;
    /**
     * Rebuilt on every download call as the "secondlaucher" folder under the app's internal files
     * directory; compareMd5 and downLoadLaucher both read it.
     */
    private String secondLaucherParentPath;


    /**
     * 获取状态栏高度(像素)
     */
    private static int getStatusBarHeight(Context context) {
        //获取status_bar_height资源的ID
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        //根据资源ID获取响应的尺寸值
        return context.getResources().getDimensionPixelSize(resourceId);
    }


    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("downLoadSecondLaucher")) {
            // Stored so the background download thread can answer the same JS call later; a newer
            // download call replaces it.
            this.callbackContext = callbackContext;
            domain = args.getString(0);
            // The user id arrives as text and is parsed here, so a non-numeric value throws
            // NumberFormatException before any request starts.
            userid = Long.valueOf(args.getString(1));
            secondLaucherParentPath = cordova.getContext().getFilesDir().getAbsolutePath() + File.separator + "secondlaucher";
            getLaucherUrl(domain, userid);
            // keepCallback leaves the JS callback open, so the background task can still deliver
            // its success or error.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
            return true;
        }

        if (action.equals("getStatusBarHeight")) {
            callbackContext.success(getStatusBarHeight(cordova.getActivity()));
            return true;
        }

        if (action.equals("removeTopView")) {
            // Broadcasts to the plugins through the plugin manager with an empty payload, then
            // reports success without waiting for any receiver.
            webView.getPluginManager().postMessage("removeTopView", "");
            callbackContext.success();
            return true;
        }

        return false;
    }

    private void getLaucherUrl(final String domain, final long userid) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // The domain is joined as given with the path and the query, so it must already
                // hold the scheme and host; userid 5 gives the query "userId=5&type=2".
                GetRequest<String> request = OkGo.<String>get(domain + "/ad/getAd/?userId=" + userid + "&type=2");
                try {
                    Response response = request.execute();
                    if (response.isSuccessful()) {
                        String body = response.body().string();
                        Gson gson = new Gson();
                        LaucherEntity entity = gson.fromJson(body, LaucherEntity.class);
                        // Only status 1 counts as a valid list; any other status, a non-2xx
                        // response or any exception (a null entity from an empty body included)
                        // ends in error("error").
                        if (entity.getStatus() == 1) {
                            compareMd5(entity.getRecordset());
                        } else {
                            callbackContext.error("error");
                        }
                    } else {
                        callbackContext.error("error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error("error");
                }
            }
        });
    }


    /**
     * Runs on the background thread. It either reuses the cached images, answering success, or
     * deletes them and downloads again; downLoadLaucher sends the answer in that case.
     */
    private void compareMd5(List<LaucherEntity.RecordsetBean> recordset) {
        //按desc从小到大排序
        Collections.sort(recordset, new Comparator<LaucherEntity.RecordsetBean>() {
            @Override
            public int compare(LaucherEntity.RecordsetBean o1, LaucherEntity.RecordsetBean o2) {
                // Ascending order of desc fixes the download order, and the MD5 loop below relies
                // on the same index order.
                return o1.getDesc() - o2.getDesc();
            }
        });
        File secondFileParentPath = new File(secondLaucherParentPath);
        if (!secondFileParentPath.exists()) {
            //说明了文件夹不存在 则直接下载
            secondFileParentPath.mkdirs();
            downLoadLaucher(recordset);
        } else {
            //文件夹已经存在 获取文件并对图片文件的md5值进行对比 只校验md5
            //不校验其他
            List<File> files = FileUtil.orderByDate(secondLaucherParentPath);
            // The folder exists but is empty, so there is nothing to compare and everything is
            // downloaded.
            if (files.size() > 0) {
                if (recordset.size() != files.size()) {
                    //数量不相等时 直接先删除所有文件再下载 不做文件之间md5值得对比
                    for (File file : files) {
                        file.delete();
                    }
                    downLoadLaucher(recordset);
                } else {
                    boolean is_need_redown = false;
                    //对比md5值，如果发现有一个md5值不相等，则全部 删除新下载
                    for (int i = 0; i < recordset.size(); i++) {
                        LaucherEntity.RecordsetBean bean = recordset.get(i);
                        // Pairs record i with file i, so the check only works if
                        // FileUtil.orderByDate lists the files in the order downLoadLaucher wrote
                        // them; the hashes are compared case-insensitively.
                        if (!bean.getAdMd5().equalsIgnoreCase(MD5Utils.getMD5(files.get(i)))) {
                            is_need_redown = true;
                            break;
                        }
                    }
                    // When every hash matches, nothing is downloaded and success is sent on the
                    // held callback.
                    if (is_need_redown) {
                        for (File file : files) {
                            file.delete();
                        }
                        downLoadLaucher(recordset);
                    } else {
                        callbackContext.success();
                    }
                }
            } else {
                downLoadLaucher(recordset);
            }
        }
    }


    /**
     * Downloads each record's adUrl one by one in sorted order. Each file is named after the
     * current millisecond plus ".jpg", so later downloads get larger names.
     */
    private void downLoadLaucher(List<LaucherEntity.RecordsetBean> recordset) {
        for (int i = 0; i < recordset.size(); i++) {
            try {
                Response response = OkGo.<String>get(recordset.get(i).getAdUrl()).execute();
                if (response.isSuccessful()) {
                    byte[] bytes = response.body().bytes();
                    String imageName = System.currentTimeMillis() + ".jpg";
                    FileUtil.byte2File(bytes, secondLaucherParentPath, imageName);
                } else {
                    callbackContext.error("error");
                    // Stops at the first failed response; images already written during this pass
                    // stay on disk.
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error("error");
                break;
            }
        }
        callbackContext.success();
    }
}
