/*
 * Launches the camera, gallery, preview and edit screens by putting a request parcelable in the
 * intent under one shared extra key, and builds result intents that carry a ResultParcelable under
 * that same key. Each open method uses startActivityForResult when it has an Activity and a
 * positive request code, and plain startActivity otherwise. The three-argument overloads pass
 * newStatck as true. The callback variant of createResultParcelable can compress images on one
 * shared background thread, then hands the intent back on the UI thread through CallBack.
 */
package com.veldatix.common_component_compileimage.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.veldatix.common_component_compileimage.activity.BrowseImageActivity;
import com.veldatix.common_component_compileimage.activity.CameraActivity;
import com.veldatix.common_component_compileimage.entity.ModelEntity;
import com.veldatix.common_component_compileimage.utils.BitmapUtil;
import com.veldatix.common_component_compileimage.view.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.alnerix.imaging.IMGEditActivity;
import me.alnerix.imaging.IMGGalleryActivity;

public class ImageRouter {

    /**
     * Requests and results both use this one key, so getResultParcelable finds a result only if it
     * was stored with this constant.
     */
    public static final String ROUTER_INTENT_KEY= "parcelable";

    /**
     * A single worker thread is shared by every createResultParcelable call, so queued compression
     * jobs run one at a time in the order they were submitted.
     */
    private static final ExecutorService executors = Executors.newSingleThreadExecutor();

    /**
     * Opens CameraActivity; for example an Activity with requestCode 5 gets a result back, while
     * requestCode 0 or an Application context only starts the screen and no result is delivered.
     */
    public static void openCamera(Context context, CameraParcelable parcelable, boolean newStatck, int requestCode) {
        Intent intent = new Intent();
        boolean isActivity = context instanceof Activity;
        if(!isActivity){
            // A non-Activity context has no task of its own, and Android requires NEW_TASK to
            // start an activity from it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setClass(context, CameraActivity.class);
        intent.putExtra(ROUTER_INTENT_KEY, parcelable);
        // With newStatck true, REORDER_TO_FRONT brings an existing instance of the screen forward
        // instead of stacking a second one.
        if(newStatck)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (isActivity && requestCode > 0) {
            ((Activity)context).startActivityForResult(intent, requestCode);
        }else{
            context.startActivity(intent);
        }
    }
    public static void openCamera(Context context, CameraParcelable parcelable, int requestCode) {
        openCamera(context,parcelable,true,requestCode);
    }

    /**
     * Opens IMGGalleryActivity with the same flag and result rules as openCamera.
     */
    public static void openGallery(Context context, GalleryParcelable parcelable, boolean newStatck, int requestCode) {
        Intent intent = new Intent();
        boolean isActivity = context instanceof Activity;
        if(!isActivity){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setClass(context, IMGGalleryActivity.class);
        intent.putExtra(ROUTER_INTENT_KEY, parcelable);
        if(newStatck)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (isActivity && requestCode > 0) {
            ((Activity)context).startActivityForResult(intent, requestCode);
        }else{
            context.startActivity(intent);
        }
    }
    public static void openGallery(Context context,GalleryParcelable parcelable,int requestCode){
        openGallery(context,parcelable,true,requestCode);
    }

    /**
     * A null or empty image list throws before any intent is built, so the preview screen never
     * starts without images; a null parcelable fails at this dereference.
     */
    public static void openPreviewImage(Context context, PreviewImageParcelable parcelable, boolean newStatck, int requestCode) {
        if(parcelable.modelEntities == null || parcelable.modelEntities.isEmpty()){
            throw new RuntimeException("have no images");
        }
        Intent intent = new Intent();
        boolean isActivity = context instanceof Activity;
        if(!isActivity){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setClass(context, BrowseImageActivity.class);
        intent.putExtra(ROUTER_INTENT_KEY, parcelable);
        if(newStatck)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (isActivity && requestCode > 0) {
            ((Activity)context).startActivityForResult(intent, requestCode);
        }else{
            context.startActivity(intent);
        }
    }
    public static void openPreviewImage(Context context,PreviewImageParcelable parcelable,int requestCode){
        openPreviewImage(context,parcelable,true,requestCode);
    }


    /**
     * The source path object must be non-null with a non-empty getPath(), and outPutImagePath must
     * be non-empty, or nothing is launched.
     */
    public static void openEditImage(Context context, EditImageParcelable parcelable, boolean newStatck, int requestCode) {
        if(parcelable.srcImagePath == null || TextUtils.isEmpty(parcelable.srcImagePath.getPath()) || TextUtils.isEmpty(parcelable.outPutImagePath)){
            throw new RuntimeException("can not get image path");
        }
        Intent intent = new Intent();
        boolean isActivity = context instanceof Activity;
        if(!isActivity){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setClass(context, IMGEditActivity.class);
        intent.putExtra(ROUTER_INTENT_KEY, parcelable);
        if(newStatck)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (isActivity && requestCode > 0) {
            ((Activity)context).startActivityForResult(intent, requestCode);
        }else{
            context.startActivity(intent);
        }
    }
    public static void openEditImage(Context context,EditImageParcelable parcelable,int requestCode){
        openEditImage(context,parcelable,true,requestCode);
    }


    /**
     * Returns null for a null intent, and also when the intent has no extra under the shared key.
     */
    public static ResultParcelable getResultParcelable(Intent intent){
        if(intent == null)
            return null;
        return intent.getParcelableExtra(ROUTER_INTENT_KEY);
    }

    //创建结果（不压缩图片）
    public static Intent createResultParcelable(ArrayList<ModelEntity> modleEntities){
        // Synchronous variant: the list is wrapped as given and no file is compressed.
        ResultParcelable parcelable = new ResultParcelable();
        parcelable.setModelEntities(modleEntities);
        Intent intent = new Intent();
        intent.putExtra(ROUTER_INTENT_KEY,parcelable);
        return intent;
    }
    //创建结果（在后台线程执行，zipImg=true 时压缩图片，完成后在主线程通过回调返回结果）
    public static void createResultParcelable(Activity activity,ArrayList<ModelEntity> modleEntities,boolean zipImg,CallBack callBack){
        // The dialog is shown before the work is queued and is dismissed only inside the UI-thread
        // callback below.
        LoadingDialog loadingDialog = new LoadingDialog();
        // The queued task holds the activity only weakly so it does not keep the activity alive,
        // which means every get() below may return null.
        WeakReference<Activity> contextWeakReference = new WeakReference<>(activity);
        loadingDialog.show(contextWeakReference.get(), true, false);

        executors.execute(new Runnable() {
            @Override
            public void run() {
                // Compression changes the entities in place, so the caller's list also sees the
                // new paths.
                if(zipImg){
                    for(ModelEntity entity : modleEntities){
                        // Once the activity has been collected, the remaining entities are skipped
                        // and keep their paths.
                        if(contextWeakReference.get() != null) {
                            // Only entities whose type is 1 are passed to compressPic; all others
                            // keep their output path unchanged.
                            if (entity.getType() == 1){
                                String path = BitmapUtil.compressPic(contextWeakReference.get(),entity.getOutPutFilePath(),1920,1920);
                                // An empty returned path leaves the original output path in place.
                                if(!TextUtils.isEmpty(path)){
                                    entity.setOutPutFilePath(path);
                                }
                            }
                        }
                    }
                }
                // The result wraps the same list object, whether or not compression ran.
                ResultParcelable parcelable = new ResultParcelable();
                parcelable.setModelEntities(modleEntities);
                Intent intent = new Intent();
                intent.putExtra(ROUTER_INTENT_KEY, parcelable);
                // Posting back needs a live activity; if it has been collected, the callback is
                // never called.
                if(contextWeakReference.get() != null) {
                    contextWeakReference.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            // With a null callBack the work still runs, but the built intent is
                            // discarded.
                            if(callBack != null) {
                                callBack.createResultParcelableOver(intent);
                            }
                        }
                    });
                }
            }
        });
    }


    /**
     * Receives the finished result intent on the UI thread.
     */
    public interface CallBack{
        public void createResultParcelableOver(Intent intent);
    }







}
