/*
 * Lets JavaScript ask for local files by suffix and returns them as one JSON string. execute
 * stores the callback, sends a kept NO_RESULT and asks for storage permission. Once permission is
 * granted, loadAllFile runs a scan on an RxJava io thread: MediaStore queries for ".mp4" and
 * ".mp3", and a recursive walk of external storage for every other suffix. The combined list is
 * delivered on the main thread. All calls share callbackContext and lastDisposable, so a new
 * request disposes the previous scan, and a scan that finds a newer disposable returns without
 * emitting.
 */
package org.apache.cordova.veldatix.selectfile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import com.veldatix.commonlibrary.base.utils.PermissionsUtils;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.veldatix.selectfile.util.LocalResource;
import org.apache.cordova.veldatix.selectfile.util.LocalResourceUtils;
import org.apache.cordova.veldatix.selectfile.util.ResourceType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectFilePlugin extends CordovaPlugin {
    public static final String TAG = "SelectFilePlugin";

    //权限被拒绝时返回的错误码
    public static final int PERMISSION_DENIED_ERROR = 20;
    //权限组
    public static String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Replaced on every execute call, so the permission and scan callbacks answer whichever
     * request came last.
     */
    private CallbackContext callbackContext;
    /**
     * Disposable of the running scan, set in onSubscribe; comparing its hashCode tells an older
     * scan that a newer one has taken over.
     */
    private Disposable lastDisposable = null;
    /**
     * Compared with equals, so only the exact strings ".mp4" and ".mp3" go to the MediaStore
     * queries.
     */
    private String MP4 = ".mp4";
    private String MP3 = ".mp3";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Activity activity = cordova.getActivity();
        if (activity == null) {
            return false;
        }
        this.callbackContext = callbackContext;
        if (action.equals("selectFile")) {
            JSONObject suffixArray = args.optJSONObject(0);
            loadAllFileI(activity, suffixArray);
        }
        // The kept NO_RESULT holds the JavaScript callback open, so the later success or error
        // from the permission or scan step can still reach it. Any other action gets this same
        // reply and nothing more.
        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
        r.setKeepCallback(true);
        callbackContext.sendPluginResult(r);
        return true;
    }

    /**
     * Gates the scan on WRITE_EXTERNAL_STORAGE; a denial ends the JavaScript callback with an
     * error.
     */
    private void loadAllFileI(final Context context, final JSONObject suffixArray) {
        PermissionsUtils.requestPerissions(
                cordova.getActivity(),
                permissions,
                "为保证正常使用该功能，请前往系统设置开启存储权限",
                new PermissionsUtils.CallBack() {
                    @Override
                    public void onError(boolean hasForeverDenied) {
                        // A plain denial reports error code PERMISSION_DENIED_ERROR (20), and a
                        // permanent denial reports an error with no payload, so JavaScript can
                        // tell the two apart.
                        if (!hasForeverDenied) {
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                        } else {
                            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                        }
                    }

                    @Override
                    public void onSuccess() {
                        loadAllFile(context, suffixArray);
                    }
                });
    }

    /**
     * 过滤所有有效的资源文件
     *
     * @param context
     */
    private void loadAllFile(final Context context, final JSONObject suffixArray) {
        // Cancels the previous scan before starting a new one. A scan already inside a query
        // finishes that query and then stops at its next isDispose check.
        if (lastDisposable != null) {
            lastDisposable.dispose();
        }
        Observable.create(new ObservableOnSubscribe<List<LocalResource>>() {
            // True when no scan is recorded, or when the recorded disposable is not the one this
            // scan started with, meaning a newer request took over.
            private boolean isDispose(int hashCode) {
                return lastDisposable == null || lastDisposable.hashCode() != hashCode;
            }

            @Override
            public void subscribe(ObservableEmitter<List<LocalResource>> emitter) throws Exception {
                // Read on the io thread. subscribeOn calls onSubscribe on the calling thread
                // before scheduling this body, so lastDisposable already holds this scan's
                // disposable here unless another request has replaced it.
                int beforeHashCode = 0;
                if (lastDisposable != null) {
                    beforeHashCode = lastDisposable.hashCode();
                }
                List<LocalResource> list = new ArrayList<>();

                // The argument object must carry a "suffixArray" array. If the object or the array
                // is missing, the exception thrown while reading it reaches onError through
                // Observable.create.
                JSONArray array = suffixArray.optJSONArray("suffixArray");
                List<String> list1 = new ArrayList<>();
                boolean flag = false;
                for (int i = 0; i < array.length(); i++) {
                    // Example: [".mp4", ".pdf", ".jpg"] runs the video query, then leaves list1 =
                    // [".pdf", ".jpg"] with flag set for the directory walk below.
                    if (MP4.equals(array.getString(i))) {
                        List<LocalResource> videolist = LocalResourceUtils.buildCordovaResource(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ResourceType.VIDEO, array.getString(i));
                        // Returning without emitting leaves the JavaScript callback to the newer
                        // scan.
                        if (isDispose(beforeHashCode)) return;
                        list.addAll(videolist);
                    } else if (MP3.equals(array.getString(i))) {
                        List<LocalResource> audiolist = LocalResourceUtils.buildCordovaResource(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ResourceType.AUDIO, array.getString(i));
                        if (isDispose(beforeHashCode)) return;
                        list.addAll(audiolist);
                    } else {
                        list1.add(array.getString(i));
                        flag = true;
                    }
                }

                // Only the external storage root is walked, recursively. The filter lowercases
                // each path but not the suffixes, so suffixes must be lowercase to match.
                if (flag) {
                    String[] suffixArray = new String[list1.size()];
                    list1.toArray(suffixArray);
                    List<String> orderOfList = new ArrayList<>();
                    orderOfList.add(Environment.getExternalStorageDirectory().getAbsolutePath());
                    for (String parentDir : orderOfList) {
                        LocalResourceUtils.CategoryFileFilter orderOfImgFileFilter = new LocalResourceUtils.CategoryFileFilter(suffixArray);
                        File parentDirFile = new File(parentDir);
                        List<File> fileList = LocalResourceUtils.listFilesInDirWithFilter(parentDirFile, orderOfImgFileFilter, true);
                        // Null only when the root is not an existing directory.
                        if (fileList != null) {
                            List<LocalResource> listResourceOfDir = LocalResourceUtils.buildCordovaResource(fileList);
                            list.addAll(listResourceOfDir);
                        }
                    }
                }
                // Media results come first, in the order their suffixes appeared, followed by the
                // walked files.
                emitter.onNext(list);
                emitter.onComplete();
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<List<LocalResource>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Runs synchronously on the requesting thread before subscribeOn moves the
                        // scan to the io thread; the callbacks below arrive on the main thread
                        // through observeOn.
                        lastDisposable = d;
                    }

                    @Override
                    public void onNext(List<LocalResource> list) {
                        Gson gson = new Gson();
                        // Gson serializes the public fields of each LocalResource. success sends
                        // the string as the final result, which ends the kept callback.
                        callbackContext.success(gson.toJson(list));
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Exceptions thrown inside the scan body, JSON ones included, land here;
                        // getMessage may be null.
                        callbackContext.error(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
