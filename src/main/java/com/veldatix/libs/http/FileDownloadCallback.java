/*
 * Listener for FileDownloader: only onSuccess must be implemented, and the error, progress and
 * pause callbacks do nothing by default.
 */
package com.veldatix.libs.http;

public abstract class FileDownloadCallback {
	public void onError(Exception ex) {};
	public abstract void onSuccess(String filePath);
	public void onProgress(long total, long length) {}
	public void onPause(long total, long length) {}
}
