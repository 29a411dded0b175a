package com.veldatix.common_library_subpackage;

/**
 * 回调器
 */
public abstract class FileDownloadCallback {
    /**
     * 当发生错误时执行
     *
     * @param e 下载错误的异常
     */
    public void onError(Exception e) {
    }

    /**
     * 在成功时执行
     */
    public abstract void onSuccess(String result);

    /**
     * Does nothing by default, like onError and onProgress. Only onSuccess must be overridden.
     */
    public void onPause(long progress, long rate) {
    }

    /**
     * 回调当前下载进度
     * @param progress 文件总长度
     * @param rate 已下载长度
     */
    public void onProgress(long progress, long rate) {
    }
}
