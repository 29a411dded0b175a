/*
 * Downloads one URL into a directory on a background thread and can resume from a partial file.
 * getFileSync reports success at once if the target file already exists. Otherwise it makes one
 * request only to read the content length, then requests the rest with a Range header that starts
 * at the size of the .tmp file and appends the body to that file. When the body ends, the .tmp
 * file is renamed to the final name. pause sets a flag that the copy loop checks after each
 * buffer, and all callbacks run on the download thread.
 */
package com.veldatix.libs.http;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

/**
 * 文件下载
 *
 */
public class FileDownloader {
	public  String fileName;
	private String fileUrl;        //文件路径
	private String destDir;      //存放路径
	private FileDownloadCallback callback;
	private OkHttpClient okHttpClient;
	private boolean bDownloading = false;
	
	private boolean bPause;

	public FileDownloader(String fileUrl, String destDir, FileDownloadCallback callback) {
		this.fileUrl = fileUrl;
		this.fileName = getFileNameFromUrl(fileUrl);
		this.destDir = destDir;
		this.callback = callback;
	}

	private String getFileNameFromUrl(String url) {
		// Takes the text after the last slash; for example, a URL ending in /app.apk?v=2 gives
		// app.apk?v=2.
		String fileName = fileUrl.substring(url.lastIndexOf("/") + 1);
		// 移除url参数防止文件类型识别出错
		if (fileName.indexOf("apk?") != -1) {
			// Cuts at the last "apk?" and keeps "apk", so app.apk?v=2 becomes app.apk; any other
			// query string stays in the name.
			fileName = fileName.substring(0, fileName.lastIndexOf("apk?") + "apk".length());
		}
		return fileName;
	}
	
	public void start() {
		// A second start while the flag is set does nothing, and the flag is set before the thread
		// starts.
		if (bDownloading) {
			return;
		}
		bDownloading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				bDownloading = true;
				// Resetting the pause flag lets a later start resume after a pause.
				bPause = false;
				getFileSync(fileUrl, destDir, fileName, callback);
				bDownloading = false;
			}
		}).start();
	}
	
	public void pause() {
		bPause = true;
	}
	
	
	public boolean isbDownloading() {
		return bDownloading;
	}
	
	/**
	 * @param url
	 *            下载连接
	 * @param destFileDir
	 *            下载的文件储存目录
	 * @param destFileName
	 *            下载文件名称
	 * @param listener
	 *            下载监听类
	 */
	public void getFileSync(final String url, final String destFileDir, final String destFileName, final FileDownloadCallback listener) {


		if (url == null || url.length() <= 0) {
			if (listener != null) {
				listener.onError(new Exception("EmptyUrl"));
			}
			return;
		}
		
		File file = new File(destFileDir, destFileName);
		Log.i("ddd", "request url-->" + url + "\nfilepath-->" + file.getAbsolutePath());
		// An existing final file counts as finished; its size and contents are not checked.
		if (file.exists()) {
			if (listener != null) {
				listener.onSuccess(file.getAbsolutePath());
			}
			return;
		}

		if (okHttpClient == null) {
			okHttpClient = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).build();
		}
		// 创建请求
		Request request = new Request.Builder().url(url).build();
		Call call = okHttpClient.newCall(request);
		Response response = null;
		long total = 0;        //文件总字节
		try {
			// 执行请求
			response = call.execute();
			// OkHttp returns -1 here when the server gives no length, and that value is then
			// passed on as total.
			total = response.body().contentLength();
			Log.i("ddd", "total-->" + total);
		} catch (IOException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onError(e);
			}
			return;
		} finally {
			// The first response only supplies the total and is closed right away.
			Util.closeQuietly(response);
		}

		File tempFile = new File(destFileDir, destFileName + ".tmp");
		Log.i("ddd", "tmpFile.length() : " + tempFile.length());
		// The range starts at the size of the .tmp file; for example, 4096 saved bytes request
		// bytes=4096-, and with no .tmp file the request starts at 0.
		Request tempRequest = new Request.Builder().url(url).header("RANGE", "bytes=" + tempFile.length() + "-").build();
		Call tempCall = okHttpClient.newCall(tempRequest);
		Response response1 = null;
		InputStream is = null;
		RandomAccessFile randomAccessFile = null;

		try {
			response1 = tempCall.execute();
			if (!response1.isSuccessful()) {
				throw new IOException("HTTP " + response1.code());
			}
			is = response1.body().byteStream();
			randomAccessFile = new RandomAccessFile(tempFile, "rw");
			// Without a partial response the body is the whole file, so start the .tmp file again.
			if (response1.code() != 206) {
				randomAccessFile.setLength(0);
			}

			// Seeking to the end makes new bytes follow the saved part, or start at 0 after the
			// truncation above.
			randomAccessFile.seek(randomAccessFile.length());

			byte[] buffer = new byte[2048];
			int length = -1;
			long sum = 0;
			// sum starts at the bytes already on disk, so progress counts against the full file
			// length taken from the first request.
			sum += randomAccessFile.length();
			while ((length = is.read(buffer)) != -1) {
				randomAccessFile.write(buffer, 0, length);
				//下载长度
				sum += length;
				//当前进度
				if (listener != null) {
					listener.onProgress(total, sum);
				}
				if (bPause) {
					if (listener != null) {
						listener.onPause(total, sum);
					}
					Log.i("ddd", "Pause-->" + sum + "/" + total);
					// Throwing leaves through the catch below, so a pause also triggers onError,
					// skips the rename and keeps the .tmp file for a later resume.
					throw new Exception("Pause");
				}
			}
			//下载完成后重命名文件
			tempFile.renameTo(file);

			// This point is reached only after the whole body is read; the final name then exists,
			// and later calls treat the download as complete.
			Log.i("ddd", "url-->" + url + "\nresult-->" + file.getAbsolutePath());

			if (listener != null) {
				listener.onSuccess(file.getAbsolutePath());
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.i("ddd", "url-->" + url + "\nresult-->" + "Exception");
			if (listener != null) {
				listener.onError(e);
			}
		} finally {
			Util.closeQuietly(is);
			Util.closeQuietly(randomAccessFile);
			Util.closeQuietly(response1);
		}
	}

}
