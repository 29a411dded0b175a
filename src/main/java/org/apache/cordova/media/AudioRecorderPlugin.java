/*
 * Cordova plugin that gives JavaScript startRecord and stopRecord. It drives the shared
 * AudioRecorder and acts as its listener. startRecord keeps the JS callback, asks for storage and
 * microphone permissions, and starts recording into a timestamped .mp3 in the external cache. It
 * then sends a kept "startRecord" result, followed by a kept "updateTime" result each second.
 * stopRecord swaps the held callback for its own, so the final JSON with the file name and paths,
 * or any later error, goes to whichever callback is held when recording ends. mCallbackContext,
 * maxDuration and lastJSAction are the state shared between execute and the recorder callbacks.
 */
package org.apache.cordova.media;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.veldatix.commonlibrary.base.utils.PermissionsUtils;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.file.FileUtils;
import org.apache.cordova.file.LocalFilesystemURL;
import org.apache.cordova.file.StorageSpaceUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class AudioRecorderPlugin extends CordovaPlugin implements AudioRecorder.RecordListener {
    /**
     * Sent as the error message when permission is refused but not refused permanently.
     */
    public static final int PERMISSION_DENIED_ERROR = 20;
    private final int AUDIO_CODE = 666;
    public static String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    private String recordTmpFilePath;
    private CallbackContext mCallbackContext;
    /**
     * Limit in whole seconds taken from startRecord's first argument; 0 means no limit.
     */
    private int maxDuration = 0;
    /**
     * Tells the final result whether recording ended on its own while the start call still held
     * the callback.
     */
    private String lastJSAction = "";


    @Override
    public void onSuccess(String filePath) {
        Activity activity = cordova.getActivity();
        if (activity == null) {return;}
        // The result is built and sent from the UI thread; if the activity is already gone,
        // nothing is sent.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyRecordSuccess(filePath);
            }
        });

    }

    @Override
    public void onError(String msg) {
        Log.e("1111", msg);
        notifyJsError(msg);
    }

    @Override
    public void updateTime(String time) {
        Log.e("1111", "milliseconds:" + time);
        notifyJsUpdateTime(time);
    }


    private void notifyJsError(String msg) {
        if (mCallbackContext == null) {return;}
        mCallbackContext.error(msg);
    }


    private void notifyJsUpdateTime(String time) {
        if (mCallbackContext == null) {return;}
        // 计算秒数 不足一秒部分舍去
        int millis = (int) (Long.parseLong(time) / 1000);

        JsonObject jsonObject = new JsonObject();

        try {
            jsonObject.addProperty("type", "updateTime");
            jsonObject.addProperty("value", String.valueOf(millis));
        } catch (Exception e) {
            e.printStackTrace();
        }

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject.toString());
        pluginResult.setKeepCallback(true);


        mCallbackContext.sendPluginResult(pluginResult);//一直保持active状态，直到error或success
        //录音是否超时了，超过指定的时间  自动停止
        if (millis > maxDuration && maxDuration > 0) {
            AudioRecorder.getInstance().stopRecord();
        }
    }


    private void notifyRecordSuccess(String filePath) {
        if (mCallbackContext == null) {return;}

        // The JSON is built on an IO thread because it resolves the file through the Cordova file
        // plugin, and it is sent back on the main thread. Exceptions inside are caught, so a
        // partly filled object can still be sent.
        Observable.create(new ObservableOnSubscribe<JsonObject>() {
            @Override
            public void subscribe(ObservableEmitter<JsonObject> emitter) throws Exception {
                JsonObject jsonObject = new JsonObject();

                try {
                    // Only an automatic stop leaves lastJSAction as "startRecord"; after an
                    // explicit stopRecord, the stop call gets the result without this type field.
                    if (lastJSAction.equals("startRecord")) {
                        jsonObject.addProperty("type", "stopRecord");
                    }

                    jsonObject.addProperty("resourceName", new File(filePath).getName());
                    String localPathStr = filePath;
                    if (!localPathStr.startsWith("file://")) {
                        localPathStr = "file://" + localPathStr;
                    }
                    jsonObject.addProperty("localPath", localPathStr);
                    Uri uri = Uri.parse(localPathStr);
                    LocalFilesystemURL localFilesystemURL = FileUtils.getFilePlugin().resolveNativeUri(uri);
                    jsonObject.addProperty("cordovaPath", localFilesystemURL.toString());
                    jsonObject.addProperty("url", localFilesystemURL.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                emitter.onNext(jsonObject);
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JsonObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(JsonObject value) {
                        // success carries no keepCallback, so this final result closes the JS
                        // callback.
                        mCallbackContext.success(value.toString());
                    }

                    @Override
                    public void onError(Throwable e) {
                        notifyJsError(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void notifyStartSuccess() {
        if (mCallbackContext == null) {return;}
        JsonObject jsonObject = new JsonObject();
        try {
            jsonObject.addProperty("type", "startRecord");
            jsonObject.addProperty("value", "success");
        } catch (Exception e) {
            e.printStackTrace();
        }

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject.toString());
        pluginResult.setKeepCallback(true);
        // Keeps the start callback open so that the later updateTime ticks can use it.
        mCallbackContext.sendPluginResult(pluginResult);//一直保持active状态，直到error或success
    }


    @Override
    public boolean execute(String action, JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
        Log.e("1111", "AudioRecorderPlugin:hashCode:" + this.hashCode());
        switch (action) {
            case "startRecord":
                //开始录音
                lastJSAction = "startRecord";
                if (args != null && args.length() > 0) {
                    // optInt yields 0 for a missing or non-numeric value, which turns the time
                    // limit off.
                    maxDuration = args.optInt(0);
                }
                this.mCallbackContext = callbackContext;
                execStartRecordI(callbackContext);
                return true;
            case "stopRecord":
                //停止录音,调用stop的时候 自己就保存，返回的回调里面会包含
                lastJSAction = "stopRecord";
                // NO_RESULT without keepCallback closes the start call's callback silently; from
                // now on, only the stop call hears the outcome.
                if (mCallbackContext != null) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                    mCallbackContext.sendPluginResult(pluginResult);
                }
                mCallbackContext = callbackContext;
                // The final file result arrives later through onSuccess, once the encoder reports
                // state 1.
                AudioRecorder.getInstance().stopRecord();
                return true;
        }
        // Any other action falls through to the base plugin implementation.
        return super.execute(action, args, callbackContext);
    }

    private void execStartRecordI(final CallbackContext callbackContext) {
        PermissionsUtils.requestPerissions(cordova.getActivity(), permissions, "为保证正常使用该功能，请前往系统设置开启存储权限", new PermissionsUtils.CallBack() {
            @Override
            public void onError(boolean isAlwaysDenied) {
                if (!isAlwaysDenied) {
                    // When refused permanently, the error has no message; otherwise it carries
                    // PERMISSION_DENIED_ERROR.
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR);
                    callbackContext.sendPluginResult(pluginResult);
                } else {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
                    callbackContext.sendPluginResult(pluginResult);
                }
            }

            @Override
            public void onSuccess() {
                execStartRecord(callbackContext);
            }
        });
    }


    private boolean execStartRecord(CallbackContext callbackContext) {
        // Refuses while the shared recorder still holds an encoder from an earlier recording.
        if (!AudioRecorder.getInstance().canRecordAudio()) {
            callbackContext.error("上次录音未关闭，无法录音");
            return true;
        }

        File cacheDir = cordova.getContext().getExternalCacheDir();
        if (cacheDir == null) {
            callbackContext.error("无法读写外部存储空间");
            return true;
        }

        if (!StorageSpaceUtils.canWriteDisk()) {
            callbackContext.error("磁盘空间不足,无法录音");
            return true;
        }

        File fileTmp = new File(cacheDir + File.separator + "recordtemp");
        fileTmp.mkdirs();
        // The path takes the form <external cache>/recordtemp/<current millis>.mp3, so each
        // recording gets a new file.
        recordTmpFilePath = fileTmp + File.separator + System.currentTimeMillis() + ".mp3";
        AudioRecorder.getInstance().startRecord(recordTmpFilePath, this);
        // Start is reported as soon as the recorder is asked to start; encoder failures arrive
        // afterwards as errors on the same callback.
        notifyStartSuccess();
        return true;
    }


    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any running recording and drops the shared recorder together with its listener
        // reference to this plugin.
        AudioRecorder.getInstance().reset();
    }
}
