package com.veldatix.lame;

import org.apache.http.NameValuePair;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTP calls of the editor: multipart file uploads, form posts and GETs. Each answers the response body, or
 * null when the request fails or the server answers other than 2xx. The URL may hold raw JSON in its query.
 */
public class UploadUtil {
	private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
			.connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

	/** Uploads files: each pair is a form field name and the path of the local file sent under it. */
	public static String post(String url, List<NameValuePair> files) {
		MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
		for (NameValuePair pair : files) {
			File file = new File(pair.getValue());
			if (!file.isFile()) {
				return null;
			}
			body.addFormDataPart(pair.getName(), file.getName(),
					RequestBody.create(MediaType.parse("application/octet-stream"), file));
		}
		return execute(CLIENT, new Request.Builder().url(url).post(body.build()).build());
	}

	/** Posts the form fields, with the files (field name to local path) as a multipart body when there are any. */
	public String post(String url, Map<String, String> form, Map<String, String> files) {
		RequestBody body;
		if (files == null || files.isEmpty()) {
			FormBody.Builder fields = new FormBody.Builder();
			for (Map.Entry<String, String> e : form.entrySet()) {
				fields.add(e.getKey(), e.getValue());
			}
			body = fields.build();
		} else {
			MultipartBody.Builder parts = new MultipartBody.Builder().setType(MultipartBody.FORM);
			for (Map.Entry<String, String> e : form.entrySet()) {
				parts.addFormDataPart(e.getKey(), e.getValue());
			}
			for (Map.Entry<String, String> e : files.entrySet()) {
				File file = new File(e.getValue());
				parts.addFormDataPart(e.getKey(), file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
			}
			body = parts.build();
		}
		return execute(CLIENT, new Request.Builder().url(url).post(body).build());
	}

	public static String get(String url, int timeoutSec) {
		OkHttpClient client = CLIENT.newBuilder().connectTimeout(timeoutSec, TimeUnit.SECONDS)
				.readTimeout(timeoutSec, TimeUnit.SECONDS).build();
		return execute(client, new Request.Builder().url(url).build());
	}

	private static String execute(OkHttpClient client, Request request) {
		try (Response response = client.newCall(request).execute()) {
			return response.isSuccessful() ? response.body().string() : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
