/*
 * Uploads local image files in the background while a loading dialog is shown. Each path is
 * compressed to at most 1920×1920 by BitmapUtil and uploaded synchronously through UpLoadUtils.
 * The temporary compressed copy is then removed and the result entities are passed to CallBack on
 * the UI thread. The activity is held only weakly: if it has gone, the work stops and null is
 * delivered. A null list means the work stopped early, and a one-item list whose entity reports
 * logout means the session ended partway through.
 */
package com.veldatix.common_component_compileimage.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.veldatix.common_component_compileimage.view.LoadingDialog;
import com.veldatix.common_library_aliupload.UpLoadUtils;
import com.veldatix.common_library_aliupload.entity.ResultEntity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.alnerix.imaging.core.file.IMGDecoder;
import me.alnerix.imaging.core.file.IMGFileDecoder;
import me.alnerix.imaging.core.util.IMGUtils;

public class UpLoadAsyncTask extends AsyncTask<String, Void, List<ResultEntity>> {
    private WeakReference<Activity> weakReference;
    private CallBack mCallBack;
    private LoadingDialog mLoadingDialog;
    private String mUserToken;
    private String mModule;
    private String mAuthUrl;
    private String userId;
    private String JWT;
    //需要的图片最大宽高
    private static final int MAX_WIDTH = 1920;
    private static final int MAX_HEIGHT = 1920;

    public UpLoadAsyncTask(Activity context, String authUrl, String jwt, String userToken, String module, String userId, CallBack callBack) {
        weakReference = new WeakReference<>(context);
        mCallBack = callBack;
        mLoadingDialog = new LoadingDialog();
        mAuthUrl = authUrl;
        JWT = jwt;
        this.userId = userId;
        mUserToken = userToken;
        mModule = module;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mLoadingDialog.show(weakReference.get(), "正在保存...", true, false);
    }

    @Override
    protected List<ResultEntity> doInBackground(String... filePaths) {
        // Returns null without uploading when the activity has already been collected.
        if (weakReference.get() != null)
            return uploadFile(filePaths);
        return null;
    }

    @Override
    protected void onPostExecute(List<ResultEntity> fileName) {
        super.onPostExecute(fileName);
        mLoadingDialog.dismiss();
        // fileName may be null, so callers must handle that as a failed or aborted batch.
        if (weakReference.get() != null && mCallBack != null)
            mCallBack.onDone(fileName);
    }

    @Override
    protected void onCancelled(List<ResultEntity> fileName) {
        super.onCancelled(fileName);
        // Cancelled only from the activities' onDestroy, so the callback does not run.
        mLoadingDialog.dismiss();
    }

    private List<ResultEntity> uploadFile(String... filePaths) {
        if (filePaths == null) {
            return null;
        }

        List<ResultEntity> mResultEntities = new ArrayList<>();
        for (String filePath : filePaths) {
            // Once the task is cancelled, the remaining paths are skipped and the entities
            // gathered so far are returned.
            if (!isCancelled()) {
                String compressPath = BitmapUtil.compressPic(filePath,MAX_WIDTH,MAX_HEIGHT);
                if (TextUtils.isEmpty(compressPath)) {
                    // Falls back to uploading the original file when compression yields no path.
                    compressPath = filePath;
                }
                Activity activity = weakReference.get();
                if (activity == null) {
                    return null;
                }
                // userId must parse as a long, because Long.valueOf throws NumberFormatException
                // otherwise.
                ResultEntity resultEntity = UpLoadUtils.syncUpLoadFiles(activity.getBaseContext(), mAuthUrl, JWT, mUserToken, mModule, Long.valueOf(userId), compressPath);
                // A null entity aborts the whole batch, and files that were already uploaded are
                // not reported.
                if (resultEntity == null) {
                    return null;
                } else if (resultEntity.isLogout()) {
                    List<ResultEntity> resultEntityList = new ArrayList<>();
                    resultEntityList.add(resultEntity);
                    return resultEntityList;
                }
                // Only the compressed copy is deleted. When the fallback was used, compressPath is
                // the caller's own file, so it is kept.
                if (!compressPath.equals(filePath)){
                    File file1=new File(compressPath);
                    file1.delete();
                }
                // Records the caller's original path, not the compressed one, so results can be
                // matched to the input.
                resultEntity.setLocalFilePath(filePath);
                mResultEntities.add(resultEntity);

            }
        }
        return mResultEntities;
    }
    /**
     * Decodes the image twice. The first pass reads only its bounds, a sample size is then chosen
     * from how far each side exceeds 1920, and the larger of the two sizes is used for the real
     * decode. For example, a width of 4000 rounds 2.08 down to 2 before passing it to
     * IMGUtils.inSampleSize. The bitmap is written next to the source under a name prefixed with
     * the current millisecond time. The method returns null if the path is empty or the decode
     * fails.
     */
    public String decoderImage(String path){
        File file=new File(path);
        Uri uri=Uri.fromFile(file);
        if (TextUtils.isEmpty(uri.getPath())) {
            return null;
        }
        IMGDecoder mDecoder = new IMGFileDecoder(uri);
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inSampleSize= 1;
        options.inJustDecodeBounds=true;
        mDecoder.decode(options);
        int maxWidthSize=1920;
        if (options.outWidth>maxWidthSize){
            options.inSampleSize=IMGUtils.inSampleSize(Math.round(options.outWidth*1.0f/maxWidthSize));
        }
        int maxHeightSize=1920;
        if (options.outHeight>maxHeightSize){
            options.inSampleSize=Math.max(options.inSampleSize,IMGUtils.inSampleSize(Math.round(options.outHeight*1.0f/maxHeightSize)));
        }
        options.inJustDecodeBounds=false;
        Bitmap bitmap=mDecoder.decode(options);
        if (bitmap==null)
            return null;
        String targetPath=file.getParentFile().getAbsolutePath()+ File.separator+System.currentTimeMillis()+file.getName();
        BitmapUtil.bmpToFile(bitmap,targetPath);
        return targetPath;
    }

    /**
     * onDone receives null when the batch was aborted or the activity was gone.
     */
    public interface CallBack {
        void onDone(List<ResultEntity> resultEntityList);
    }
}
