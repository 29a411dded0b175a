/*
 * Downloads an update APK on a background thread, either whole or as a diff merged into a full
 * APK, and checks it by MD5. doInBackground picks the path from has_diff. Each path runs
 * FileDownloader.getFileSync with a callback that stores its outcome in status or diffStatus, and
 * the method returns that field. onProgressUpdate forwards percentages to the listener at most
 * about every 500 ms, and onPostExecute maps the final code to onApkReady, onDownloadError or
 * onMD5NotMatch. downloadPath is shared state: it starts as the file to download into and is
 * switched to the merged APK after a successful diff.
 */
package com.veldatix.common_library_subpackage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.veldatix.commonlibrary.base.utils.MD5Utils;

import java.io.File;
import java.io.IOException;

public class DownloadApkTask extends AsyncTask<CheckUpdateUtils.DownEntity, Integer, Integer> {
    interface DownloadApkListener {
        void onDownloadStart();

        void onProgressUpdate(int progress);

        void onApkReady(String path);

        void onDownloadError();

        void onMD5NotMatch();
    }

    private static final int SUCCESS = 1; //下载成功
    private static final int ERROR = 2; // 下载失败
    private static final int MD5_NOT_MATCH = 3; // 文件 md5校验失败
    private DownloadApkListener downloadApkListener;
    private String downloadPath;
    private Context mContext;

    /**
     * Outcome codes written by the download callbacks; both start at ERROR, so a run whose
     * callbacks never set them reports failure.
     */
    int status = ERROR;
    int diffStatus = ERROR;
    private long currentTime = 0;
    private long previousTime = 0;
    /**
     * Time of the last progress value forwarded to the listener; the initial 0 lets the first
     * update through.
     */
    private long lastTime = 0;

    public DownloadApkTask(Context context,String downloadPath, DownloadApkListener downloadApkListener) {
        this.downloadPath = downloadPath;
        this.downloadApkListener = downloadApkListener;
        this.mContext = context;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.e("onProgressUpdate","" + values[0]);
        // Allows at most one listener call per 500 ms: with updates at 100, 400 and 700 ms after
        // the last forwarded one, only the one at 700 ms passes.
        if (System.currentTimeMillis() - lastTime > 500) {//距离上一次调用超过500ms
            if (downloadApkListener != null) {
                downloadApkListener.onProgressUpdate(values[0]);
            }
            lastTime = System.currentTimeMillis();
        } else {
            // A value of 100 always passes, so the listener sees completion even inside the 500 ms
            // window.
            if (values[0]==100){
                if (downloadApkListener != null) {
                    downloadApkListener.onProgressUpdate(values[0]);
                }
                lastTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the main thread after doInBackground; without a listener the result is dropped.
        if (downloadApkListener == null) return;
        if (result.equals(SUCCESS)) {
            downloadApkListener.onApkReady(downloadPath);
        } else if (result.equals(ERROR)) {
            downloadApkListener.onDownloadError();
        } else {
            // Any code other than SUCCESS or ERROR, which here can only be MD5_NOT_MATCH.
            downloadApkListener.onMD5NotMatch();
        }
    }

    @Override
    protected void onCancelled(Integer result) {
        super.onCancelled(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }



    @Override
    protected Integer doInBackground(CheckUpdateUtils.DownEntity... downEntities) {

        int fileStatus = ERROR;

        CheckUpdateUtils.DownEntity downEntity = downEntities[0];
        try {
            // has_diff 0 means a full download; any other value takes the diff path, which can
            // itself fall back to a full download.
            if (downEntity.has_diff == 0) {
                fileStatus = downLoadFull(downEntity);
            } else {
                fileStatus = downLoadDiff(downEntity);
            }
        } catch (IOException e) {
            e.printStackTrace();
            fileStatus = ERROR;
            return fileStatus;
        }

        return fileStatus;
    }


    private int downLoadFull(final CheckUpdateUtils.DownEntity downEntity) throws IOException {
        if (downloadApkListener != null) {
            // Called on the background thread, not the main thread.
            downloadApkListener.onDownloadStart();
        }
        final File file = new File(downloadPath);
        FileDownloader downLoader = new FileDownloader();

        // The folder and file name come from downloadPath, so the file lands at the path the
        // service built.
        downLoader.getFileSync(downEntity.full_file_path, file.getParentFile().getAbsolutePath(), file.getName(), new FileDownloadCallback() {
            @Override
            public void onSuccess(String result) {
                // The whole file is hashed after the download and compared with full_file_code,
                // ignoring case.
                if (downEntity.full_file_code.equalsIgnoreCase(MD5Utils.getMD5(file))) {
                    status = SUCCESS;
                } else {
                    status = MD5_NOT_MATCH;
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                status = ERROR;
            }

            @Override
            public void onProgress(long progress, long rate) {
                Log.e("Thread",Thread.currentThread().getName());
                super.onProgress(progress, rate);
                // progress is the total length and rate the bytes received, so 5,000,000 of
                // 20,000,000 gives 25; multiplying before dividing keeps the percentage from
                // truncating to 0.
                int currentProgress = (int) ((rate * 100) / progress);
                // publishProgress passes the value to onProgressUpdate on the main thread.
                publishProgress(currentProgress);
            }
        });
        // Returns whatever the callbacks set during getFileSync; if none did, status keeps its
        // initial ERROR.
        return status;

    }


    private int downLoadDiff(final CheckUpdateUtils.DownEntity downEntity) {
        if (downloadApkListener != null) {
            downloadApkListener.onDownloadStart();
        }
        final File file = new File(downloadPath);
        FileDownloader downLoader = new FileDownloader();
        // The diff file is downloaded into downloadPath, where a full APK would otherwise go.
        downLoader.getFileSync(downEntity.diff_file_path, file.getParentFile().getAbsolutePath(), file.getName(), new FileDownloadCallback() {
            @Override
            public void onSuccess(String result) {
                // The diff must match diff_file_code before it is merged; otherwise a full
                // download into the same path is started.
                if (downEntity.diff_file_code.equalsIgnoreCase(MD5Utils.getMD5(file))) {
                    final File apkFile = new File(downloadPath);
                    // The merged output goes next to it as "patch" plus the name, for example
                    // pkg/patchapp-2.apk.
                    final File newApkFile = new File(FileUtil.getTempDirectoryPath(mContext), "/pkg/patch" + apkFile.getName());
                    // 用差分包合并出新的apk
                    boolean mergeResult = PatchUtil.make(mContext, mContext.getPackageName(), newApkFile.getAbsolutePath(), downloadPath);
                    // If the merge fails, the full APK is downloaded instead, and diffStatus
                    // carries the result of that full download.
                    if (!mergeResult) {
                        try {
                            diffStatus = downLoadFull(downEntity);
                        } catch (IOException e) {
                            e.printStackTrace();
                            diffStatus = ERROR;
                        }
                    } else {
                        File resultFile = new File(newApkFile.getAbsolutePath());
                        // The merged APK must match full_file_code, the same hash a full download
                        // is checked against.
                        if (downEntity.full_file_code.equalsIgnoreCase(MD5Utils.getMD5(resultFile))) {
                            // onPostExecute reads this field, so onApkReady reports the merged
                            // file instead of the diff.
                            downloadPath = newApkFile.getAbsolutePath();//记录合并后的apk路径
                            diffStatus = SUCCESS;
                            Log.e("diffStatus","差分合并成功");
                        } else {
                            try {
                                diffStatus = downLoadFull(downEntity);
                            } catch (IOException e) {
                                e.printStackTrace();
                                diffStatus = ERROR;
                            }
                        }
                    }
                } else {
                    try {
                        diffStatus = downLoadFull(downEntity);
                    } catch (IOException e) {
                        e.printStackTrace();
                        diffStatus = ERROR;
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                diffStatus = ERROR;
            }

            @Override
            public void onProgress(long progress, long rate) {
                super.onProgress(progress, rate);
                // The same percentage as in the full path; during a fallback full download,
                // progress is published by that path's own callback.
                int currentProgress = (int) ((rate * 100) / progress);

                publishProgress(currentProgress);
            }
        });
        return diffStatus;
    }

}
