package com.veldatix.lame;

import com.x.http.OkHttpUtils;

import org.apache.http.NameValuePair;

import java.io.File;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP calls of the editor over the app's OkHttpUtils: multipart file uploads, form posts and GETs. Each
 * answers the response body, or null when the request fails or the server answers other than 2xx.
 */
public class UploadUtil {
	/** Uploads files: each pair is a form field name and the path of the local file sent under it. */
	public static String post(String url, List<NameValuePair> files) {
		MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
		for (NameValuePair pair : files) {
			File file = new File(pair.getValue());
			// One missing or non-regular file aborts the whole upload with null before anything is
			// sent.
			if (!file.isFile()) {
				return null;
			}
			body.addFormDataPart(pair.getName(), file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
		}
		return request(url, body.build());
	}

	/** Posts the form fields; no caller sends files with them (the third argument is null). */
	public String post(String url, Map<String, String> form, Map<String, String> files) {
		FormBody.Builder body = new FormBody.Builder();
		for (Map.Entry<String, String> e : form.entrySet()) {
			body.add(e.getKey(), e.getValue());
		}
		return request(url, body.build());
	}

	public static String get(String url, int timeoutSec) {
		// Seconds become milliseconds, so 15 becomes 15000. The long literal keeps large values
		// from overflowing int. Try-with-resources closes the response on every path.
		try (Response response = OkHttpUtils.execute(OkHttpUtils.createClient(timeoutSec * 1000L, 0, timeoutSec * 1000L),
				OkHttpUtils.newRequest(url))) {
			// Non-2xx answers give null just as failures do, so callers cannot tell the two apart.
			return response.isSuccessful() ? OkHttpUtils.getBody(response) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String request(String url, RequestBody body) {
		try {
			return OkHttpUtils.request(url, body);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
