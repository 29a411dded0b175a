/*
 * Static HTTP helpers built on OkHttp that turn requests into strings, files or callbacks. Most
 * methods share one lazily built client from getClient, while the two FormBody posts each build a
 * fresh client through createOkHttpClient. Synchronous calls block and throw an Exception carrying
 * the response body or status code on an unsuccessful status. Asynchronous calls give the Call to
 * the OkHttpCallBack before enqueueing and report through onResponse or onFailure. Uploads wrap a
 * file in a multipart form, and downloads stream to disk, skip files already present and delete a
 * partial file on failure.
 */
package com.veldatix.libraryburiedpoint.utils.okhttp;

import com.veldatix.libraryburiedpoint.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

public class OkHttp {

	private static final String tag = "okhttp";

	/**
	 * Created on the first getClient call and reused afterwards; it is guarded by the synchronized
	 * getter, so read it only through that method.
	 */
	private static OkHttpClient mOkHttpClient;

	/**
	 * Lazily builds the shared client with a 5 second connect timeout and dispatcher limits of 10
	 * concurrent requests per host and 20 overall; later calls return the same instance.
	 */
	public static synchronized OkHttpClient getClient() {

		if (null == mOkHttpClient) {

			mOkHttpClient = new OkHttpClient.Builder()//
					.connectTimeout(5, TimeUnit.SECONDS)//
					.build();
			mOkHttpClient.dispatcher().setMaxRequestsPerHost(10);
			mOkHttpClient.dispatcher().setMaxRequests(20);

		}

		return mOkHttpClient;
	}

	/**
	 * Builds a new, unshared client with a 3000 ms connect timeout and the same dispatcher limits
	 * as the shared one.
	 */
	private static OkHttpClient createOkHttpClient() {
		return createOkHttpClient(3000);
	}

	private static OkHttpClient createOkHttpClient(long timeout) {
		OkHttpClient client = new OkHttpClient.Builder()//
				.connectTimeout(timeout, TimeUnit.MILLISECONDS)//
				.build();
		client.dispatcher().setMaxRequestsPerHost(10);
		client.dispatcher().setMaxRequests(20);
		return client;
	}

	/**
	 * 同步方式
	 * 
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public static String sGetSync(String url) throws Exception {
		return sGetSync(getClient(), url);
	}

	/**
	 * 同步方式
	 * 
	 * @param client
	 * @param url
	 * @return
	 * @throws Exception
	 */
	private static String sGetSync(OkHttpClient client, String url) throws Exception {
		Request request = new Request.Builder().url(url).build();
		Call call = client.newCall(request);
		String result = null;
		try {
			Response response = call.execute();
			// The body is read before the status check, so a failing response throws an Exception
			// whose message is the server's body text.
			result = response.body().string();
			if (!response.isSuccessful()) {
				throw new Exception(result);
			}
			LogUtils.i(tag, "url-->" + url + "\nresult-->" + result);
			return result;
		} catch (Exception e) {
			// Logs only a marker text, then rethrows the original exception unchanged to the
			// caller.
			LogUtils.i(tag, "url-->" + url + "\nresult-->" + "Exception");
			throw e;
		}
	}

	/**
	 * 异步方式
	 * 
	 * @param url
	 * @param callBack
	 * @return
	 */
	public static Call sGetAsync(String url, final OkHttpCallBack callBack) {
		return sGetAsync(getClient(), url, callBack);
	}

	/**
	 * 异步方式
	 * 
	 * @param client
	 * @param url
	 * @param callBack
	 * @return
	 */
	private static Call sGetAsync(OkHttpClient client, final String url, final OkHttpCallBack callBack) {
		Request request = new Request.Builder().url(url).build();
		Call call = client.newCall(request);
		// The call is handed to the callback before enqueueing, so the callback holds it before
		// either result can arrive.
		if (callBack != null) {
			callBack.setCall(call);
		}
		// OkHttp runs these callbacks on its own worker threads, not on the caller's thread.
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call failedCall, IOException e) {
				LogUtils.i(tag, "url-->" + url + "\nresult-->" + e.getCause());
				e.printStackTrace();
				if (callBack != null) {
					callBack.onFailure(e);
				}
			}

			@Override
			public void onResponse(Call responseCall, Response response) throws IOException {
				String str = response.body().string();
				LogUtils.i(tag, "url-->" + url + "\nresult-->" + str);
				// A received but unsuccessful response goes to onFailure with the body text as the
				// message, matching the synchronous variant.
				if (response.isSuccessful()) {
					if (callBack != null) {
						callBack.onResponse(str);
					}
				} else {
					if (callBack != null) {
						callBack.onFailure(new Exception(str));
					}
				}
			}
		});

		return call;
	}

	/**
	 * 同步方式
	 * 
	 * @param url
	 * @param mRequestBody
	 * @return
	 * @throws Exception
	 */
	public static String sPostSync(String url, RequestBody mRequestBody) throws Exception {
		Request request = new Request.Builder().url(url).post(mRequestBody).build();
		Call call = getClient().newCall(request);
		String result = null;
		try {
			Response response = call.execute();
			result = response.body().string();
			if (!response.isSuccessful()) {
				throw new Exception(result);
			}
			LogUtils.i(tag, "url-->" + url + "\nresult-->" + result);
			return result;
		} catch (Exception e) {
			LogUtils.i(tag, "url-->" + url + "\nresult-->" + "IOException");
			throw e;
		}
	}

	/**
	 * 同步上传文件
	 * 
	 * @param url
	 * @param name
	 * @param filePath
	 * @return
	 * @throws Exception
	 */
	public static String sPostFileSync(String url, String name, String filePath) throws Exception {
		OkHttpClient client = getClient();
		File file = new File(filePath);
		LogUtils.i(tag, filePath);
		// Uploads the whole file as a generic binary part, with no progress reporting.
		RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
		// FORM type makes the request multipart/form-data; the part is sent under the given field
		// name, with the file's own name as its filename.
		RequestBody requestBody = new MultipartBody.Builder()//
				.setType(MultipartBody.FORM)//连接类型 必须设置
				.addFormDataPart(name, file.getName(), fileBody)//
				.build();//生成MultipartBody

		Request request = new Request.Builder().url(url).post(requestBody).build();
		Call call = client.newCall(request);
		String result = null;

		try {
			Response response = call.execute();
			result = response.body().string();
			if (!response.isSuccessful()) {
				throw new Exception(result);
			}
			LogUtils.i(tag, "url-->" + url + "\nresult-->" + result);
			return result;
		} catch (Exception e) {
			LogUtils.i(tag, "url-->" + url + "\nresult-->" + "Exception");
			throw e;
		}
	}

	/**
	 * 同步上传文件
	 * 
	 * @param url
	 * @param name
	 * @param filePath
	 * @param progress
	 * @return
	 * @throws Exception
	 */
	public static String sPostFileSync(String url, String name, String filePath, OkHttpProgress progress)
			throws Exception {
		OkHttpClient client = getClient();
		File file = new File(filePath);
		LogUtils.i(tag, filePath);
		// FileRequestBody reports bytes as OkHttp writes the request, so the progress callbacks
		// run on the thread blocked in execute.
		FileRequestBody fileBody = new FileRequestBody(MediaType.parse("application/octet-stream"), file, progress);
		RequestBody requestBody = new MultipartBody.Builder()//
				.setType(MultipartBody.FORM)//连接类型 必须设置
				.addFormDataPart(name, file.getName(), fileBody)//
				.build();//生成MultipartBody

		Request request = new Request.Builder().url(url).post(requestBody).build();
		Call call = client.newCall(request);
		String result = null;

		try {
			Response response = call.execute();
			result = response.body().string();
			if (!response.isSuccessful()) {
				throw new Exception(result);
			}
			LogUtils.i(tag, "url-->" + url + "\nresult-->" + result);
			return result;
		} catch (Exception e) {
			LogUtils.i(tag, "url-->" + url + "\nresult-->" + "Exception");
			throw e;
		}
	}

	/**
	 * 异步文件上传,异步方式获取返回数据
	 * 
	 * 
	 * @param url
	 * @param name
	 * @param filePath
	 * @param progress
	 * @param callBack
	 * @return
	 * @throws Exception
	 */
	public static Call sPostFileASync(String url, String name, String filePath, OkHttpProgress progress,
			final OkHttpCallBack callBack) throws Exception {
		OkHttpClient client = getClient();
		File file = new File(filePath);
		LogUtils.i(tag, filePath);
		// Here progress callbacks run on OkHttp's worker thread while the upload is sent, and the
		// method returns as soon as the call is queued.
		FileRequestBody fileBody = new FileRequestBody(MediaType.parse("application/octet-stream"), file, progress);
		RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)//连接类型 必须设置
				.addFormDataPart(name, file.getName(), fileBody).build();//生成MultipartBody

		Request request = new Request.Builder().url(url).post(requestBody).build();
		Call call = client.newCall(request);
		if (callBack != null) {
			callBack.setCall(call);
		}
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call failedCall, IOException e) {
				LogUtils.i(tag, "url-->" + failedCall.request().url() + "\nresult-->" + e.getCause());
				e.printStackTrace();
				if (callBack != null) {
					callBack.onFailure(e);
				}
			}

			@Override
			public void onResponse(Call responseCall, Response response) throws IOException {
				String str = response.body().string();
				LogUtils.i(tag, "url-->" + responseCall.request().url() + "\nresult-->" + str + ", response.code()="
						+ response.code());
				if (response.isSuccessful()) {
					if (callBack != null) {
						callBack.onResponse(str);
					}
				} else {
					if (callBack != null) {
						callBack.onFailure(new Exception(str));
					}
				}
			}
		});
		return call;
	}

	/**
	 * 同步获取文件
	 * 
	 * @param url
	 * @param path
	 * @param progress
	 * @return
	 * @throws Exception
	 */
	public static String sGetFileSync(String url, String path, OkHttpProgress progress) throws Exception {
		// Delegates with a null file name, so the name is taken from the URL.
		return sGetFileSync(url, null, path, progress);
	}

	/**
	 * 同步获取文件
	 * 
	 * @param url
	 * @param fileName
	 * @param path
	 * @param progress
	 * @return
	 * @throws Exception
	 */
	public static String sGetFileSync(String url, String fileName, String path, OkHttpProgress progress)
			throws Exception {
		// Example: for a url ending in /files/app.apk the index lands just after the last slash
		// and fileName becomes app.apk.
		if (fileName == null) {
			int fileNameLoc = url.lastIndexOf("/") + 1;
			fileName = url.substring(fileNameLoc);
		}
		File file = new File(path, fileName);
		// An existing file with that name is returned as is, with no request and no check of its
		// size or content; this is why failed downloads delete what they wrote.
		if (file.exists()) {
			return file.getAbsolutePath();
		}

		OkHttpClient client = getClient();
		Request request = new Request.Builder().url(url).build();
		Call call = client.newCall(request);

		Response response = null;
		InputStream instream = null;
		FileOutputStream outstream = null;
		try {
			response = call.execute();
			if (!response.isSuccessful()) {
				throw new Exception("error response.code: " + response.code());
			}
			instream = response.body().byteStream();
			outstream = new FileOutputStream(file);

			byte[] buffer = new byte[2048];
			int readlength = -1;
			// Total is the length the server declared; OkHttp reports -1 when it is unknown, and
			// progress receives that value unchanged.
			long total = response.body().contentLength();
			LogUtils.i(tag, "total-->" + total);
			long curr = 0;
			while ((readlength = instream.read(buffer)) != -1) {
				outstream.write(buffer, 0, readlength);
				curr = curr + readlength;
				if (progress != null) {
					progress.onProgress(total, curr);
				}
			}
			outstream.flush();
			LogUtils.i(tag, "url-->" + url + "\nresult-->" + file.getAbsolutePath());
			return file.getAbsolutePath();
		} catch (Exception e) {
			// Removing the partial file keeps the exists check above from treating an interrupted
			// download as complete on the next call.
			if (file.exists()) {
				file.delete();
			}
			LogUtils.i(tag, "url-->" + url + "\nresult-->" + "Exception");
			throw e;
		} finally {
			// Streams and the response are closed quietly on both paths, so a close error never
			// hides the result or the original exception.
			Util.closeQuietly(instream);
			Util.closeQuietly(outstream);
			Util.closeQuietly(response);
		}
	}

	/**
	 * 同步下载文件,文件已存在时不再下载
	 * 
	 * @param url
	 * @param fileName
	 * @param path
	 * @param progress
	 * @return
	 * @throws Exception
	 */
	public static DownloadFileInfo sDownloadFileSync(String url, String fileName, String path, OkHttpProgress progress)
			throws Exception {

		// Same download flow as sGetFileSync, but it reports whether the file was already there
		// and its size instead of only the path.
		DownloadFileInfo fileInfo = new DownloadFileInfo();

		if (fileName == null) {
			int fileNameLoc = url.lastIndexOf("/") + 1;
			fileName = url.substring(fileNameLoc);
		}
		File file = new File(path, fileName);
		// The absolute path is set before the existence check, so it is filled in for both the
		// cached and the downloaded case.
		fileInfo.setPath(file.getAbsolutePath());
		if (file.exists()) {
			// For an existing file the size is its length on disk and exists is true; no request
			// is made.
			fileInfo.setSize(file.length());
			fileInfo.setExists(true);
			return fileInfo;
		}

		OkHttpClient client = getClient();
		Request request = new Request.Builder().url(url).build();
		Call call = client.newCall(request);

		Response response = null;
		InputStream instream = null;
		FileOutputStream outstream = null;
		try {
			response = call.execute();
			if (!response.isSuccessful()) {
				throw new Exception("error response.code: " + response.code());
			}
			instream = response.body().byteStream();
			outstream = new FileOutputStream(file);

			byte[] buffer = new byte[2048];
			int readlength = -1;
			long total = response.body().contentLength();
			// For a fresh download the size is the server's declared Content-Length, which can be
			// -1, not the byte count actually written.
			fileInfo.setSize(total);
			fileInfo.setExists(false);
			long curr = 0;
			while ((readlength = instream.read(buffer)) != -1) {
				outstream.write(buffer, 0, readlength);
				curr = curr + readlength;
				if (progress != null) {
					progress.onProgress(total, curr);
				}
			}
			outstream.flush();
			return fileInfo;
		} catch (Exception e) {
			if (file.exists()) {
				file.delete();
			}
			LogUtils.i(tag, "url-->" + url + "\nresult-->" + "Exception");
			throw e;
		} finally {
			Util.closeQuietly(instream);
			Util.closeQuietly(outstream);
			Util.closeQuietly(response);
		}
	}

	// 请求url，返回[url, Content-Type, Content-Disposition, 文件名, Content-Length]
	public static String[] getFileNameFromUrl(String url) {
		LogUtils.i(tag, "url=" + url);
		// Only rs[0] is set up front; the other slots stay null unless a successful http or https
		// response fills them, so any other input returns just the url.
		String[] rs = new String[5];
		rs[0] = url;
		if (url.startsWith("http://") || url.startsWith("https://")) {
			OkHttpClient client = getClient();
			// Sends a full GET with a browser-like User-Agent header and uses only the response
			// headers; the body is never read before the response is closed.
			Request request = new Request.Builder().url(url)
					// 伪装UA
					.header("User-Agent", "Mozilla/5.0 (Linux; Android;) Firefox/50.0 AppleWebKit/537.36 "
							+ "(KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Safari/537.36")
					.build();
			Call call = client.newCall(request);
			Response response = null;
			try {
				response = call.execute();
				LogUtils.i(tag, "--------- code=" + response.code());
				if (response.isSuccessful()) {
					String mineType = response.header("Content-Type");
					String fileInfo = response.header("Content-Disposition");
					LogUtils.i(tag, "--------- Content_Type=" + mineType);
					LogUtils.i(tag, "--------- Content_Disposition=" + fileInfo);
					rs[1] = mineType;
					rs[2] = fileInfo;
					// Text responses such as an HTML page stop here with only type and disposition
					// filled, leaving the name and length slots null.
					if (mineType != null && mineType.contains("text/")) {//text/html 返回
						return rs;
					}
					// The name is computed by UrlUtil.guessFileName from the url, the
					// Content-Disposition header and the content type.
					String fileName = UrlUtil.guessFileName(url, fileInfo, mineType);
					LogUtils.i(tag, "--------- filename=" + fileName);
					rs[3] = fileName;
					String fileLength = response.header("Content-Length");
					LogUtils.i(tag, "--------- fileLength=" + fileLength);
					rs[4] = fileLength;
				}
			} catch (Exception e) {
				// Failures are logged and swallowed, so callers get whatever slots were filled
				// before the error.
				LogUtils.i(tag, "url-->" + url + "\nresult-->" + "Exception");
				e.printStackTrace();
			} finally {
				if (response != null) {
					response.close();
				}
			}
		}
		return rs;
	}

	/**
	 * 同步post方式，阻塞
	 * 
	 * @param url
	 * @param body
	 * @param callBack
	 */
	public static void sPostSync(String url, FormBody body, final OkHttpCallBack callBack) {

		Request request = new Request.Builder().url(url).post(body).build();

		// Each form post builds its own client with the 3000 ms connect timeout instead of reusing
		// the shared one.
		Call call = createOkHttpClient().newCall(request);

		if (callBack != null) {
			callBack.setCall(call);
		}
		try {
			Response response = call.execute();
			// The thrown Exception is caught just below and delivered to onFailure, so this method
			// never throws; both outcomes reach the callback on the calling thread.
			if (!response.isSuccessful()) {
				response.close();
				throw new Exception("error response.code: " + response.code());
			}

			if (callBack != null) {
				String result = response.body().string();
				callBack.onResponse(result);
			}
			response.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (callBack != null) {
				callBack.onFailure(e);
			}
		}
	}

	/**
	 * 异步post请求
	 * 
	 * @param url
	 * @param body
	 * @param callBack
	 * @return
	 */
	public static Call sPostAsync(String url, FormBody body, final OkHttpCallBack callBack) {

		Request request = new Request.Builder().url(url).post(body).build();

		Call call = createOkHttpClient().newCall(request);
		if (callBack != null) {
			callBack.setCall(call);
		}

		try {
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					if (callBack != null) {
						callBack.onFailure(e);
					}

				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (callBack != null) {
						ResponseBody body = response.body();
						callBack.onResponse(body.string());
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();

			if (callBack != null) {
				callBack.onFailure(e);
			}
		}

		return call;
	}

	/**
	 * Result of sDownloadFileSync: the absolute target path, whether the file already existed, and
	 * its size, either on disk or as declared by the server.
	 */
	public static class DownloadFileInfo {
		// 文件是否存在
		private boolean exists;
		private String path;
		private long size;

		public boolean isExists() {
			return exists;
		}

		public void setExists(boolean exists) {
			this.exists = exists;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}

	}

}
