/*
 * Sends the app's requests to the server at UrlConfig.domain and turns each reply into an
 * (errCode, errMsg, data) callback. doGetPullInfo and doGetSendInfo3 enqueue on OkHttp.
 * doGetSendInfo and doGetSendInfo2 build a JSON command and run blocking calls on the worker
 * thread. Apart from doGetPullInfo, which judges by HTTP 200 alone, every path parses the JSON
 * body, maps a status of 1 to RESPONSE_SUCCESS and anything else, including a missing status, to
 * RESPONSE_FAILURE, and passes the message and payload fields on.
 */
package com.veldatix.librarycorrectwork.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.veldatix.librarycorrectwork.constants.UrlConfig;
import com.veldatix.librarycorrectwork.entity.AppEntity;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Wraps one shared OkHttpClient and a single worker thread. The asynchronous calls deliver their
 * results on the main looper; the blocking doMainPost calls answer on the calling thread before
 * they return, so the caller can read what the callback set.
 */
public class HttpManager
{

	/**
	 * Receives every result of this class: errCode is RESPONSE_SUCCESS or RESPONSE_FAILURE, and
	 * data is null for transport and parse failures but still carries the parsed payload when the
	 * server's status is not 1.
	 */
	public interface ICallback
	{
		public void onResponse(int errCode, String errMsg, String data);
	}

	/**
	 * Used by the file upload overload of doMainPost, which forwards the listener's progress
	 * reports here while the body is written, before onResponse.
	 */
	public interface ICallback2
	{
		public void onResponse(int errCode, String errMsg, String data);

		public void onRequestProgress(long bytesWrite, long contentLength, long done);

	}

	private final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

	/**
	 * Class.toString() yields "class " followed by the fully qualified name, so log tags carry
	 * that prefix.
	 */
	private static final String TAG = HttpManager.class.toString();

	private static HttpManager instance = null;//单例对象

	/**
	 * Shared by every request, so all calls use one connection pool and the same 5-second read
	 * timeout.
	 */
	private OkHttpClient mClient = null;

	/**
	 * Failure message for missing bodies and replies that fail to parse; transport errors mostly
	 * use the literal connection text instead.
	 */
	private static final String error = "服务器异常";

	/**
	 * Compared with the server's status value; any other status, and the default -1 used when
	 * status is absent, becomes RESPONSE_FAILURE.
	 */
	public static final int RESPONSE_SUCCESS = 1;

	public static final int RESPONSE_FAILURE = -1;

	/**
	 * One thread, so doGetSendInfo and doGetSendInfo2 jobs run one at a time in submission order,
	 * each blocking on its own request.
	 */
	private ExecutorService singleService;

	private HttpManager()
	{
		// Reads time out after 5 seconds; retryOnConnectionFailure lets OkHttp retry some
		// connection failures before the call reports an error.
		mClient = new OkHttpClient.Builder().readTimeout(5, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
		singleService = Executors.newSingleThreadExecutor();
	}

	public static HttpManager getInstance()
	{
		// The outer check skips locking once the instance exists; the inner check inside the lock
		// keeps two threads that both saw null from each building a client.
		if (instance == null) {
			synchronized (HttpManager.class) {
				if (instance == null) {
					instance = new HttpManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 获取操作码服务
	 *
	 * @callback 回调
	 */
	public void doGetPullInfo(final ICallback callback)
	{
		// The query text is appended directly after UrlConfig.PULL_FROM_PC with no separator added
		// here, giving that path followed by type=16&timeout=5.
		String url = UrlConfig.domain + UrlConfig.PULL_FROM_PC;
		String parmas = "type=" + 16 + "&timeout=" + 5;
		url = url + parmas;
		final Request request = new Request.Builder().url(url).get().build();
		// enqueue returns at once and OkHttp runs this callback on its own thread, so every branch
		// posts to the main looper before calling back.
		mClient.newCall(request).enqueue(new Callback()
		{
			@Override
			public void onFailure(Call call, IOException e)
			{
				LogUtils.e(TAG, e.getMessage(), true);
				if (callback != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							try {
								callback.onResponse(RESPONSE_FAILURE, "无法连接到服务器！", null);

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException
			{
				ResponseBody responseBody = response.body();
				LogUtils.e(TAG, "message:" + response.message() + "code:" + response.code(), true);
				if (responseBody == null) {
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							if (callback != null) {
								try {
									callback.onResponse(RESPONSE_FAILURE, error, null);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
				} else {
					// string() reads the whole body and closes it; an IOException from it
					// propagates out of onResponse, which is declared to throw it.
					final String responseStr = responseBody.string().trim();
					try {
						Log.d(TAG, responseStr);
						final int code = response.code();
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								if (callback != null) {
									try {
										// This reply is not parsed as JSON: HTTP 200 alone decides
										// success, and the trimmed raw body is passed as data.
										if (200 == code) {
											callback.onResponse(RESPONSE_SUCCESS, "OK", responseStr);
										} else {
											callback.onResponse(RESPONSE_FAILURE, "无法连接到服务器！", null);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});

					} catch (Exception e) {
					}
				}
			}
		});
	}

	/**
	 * 发送数据给服务器
	 *
	 * @callback 回调
	 */
	public void doGetSendInfo(final String app_data, final int cmd_id, final ICallback callback)
	{
		// Submitted to the single worker, so the blocking execute() below never runs on the
		// caller's thread.
		singleService.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final String url = UrlConfig.domain + UrlConfig.SEND_TO_PC;
				JSONObject jsonObject = new JSONObject();
				try {
					// A cmd_id of 0 is replaced by 54; any other value is sent as given.
					if (cmd_id == 0) {
						jsonObject.put("cmd_id", 54);
					} else {
						jsonObject.put("cmd_id", cmd_id);
					}
					jsonObject.put("source", 16);
					jsonObject.put("content", app_data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The JSON is percent-encoded so characters such as & or # stay inside the
				// info parameter.
				String parmas = "type=" + 5 + "&info=" + Uri.encode(jsonObject.toString());
				final String newUrl = url + parmas;
				Request request = new Request.Builder().url(newUrl).get().build();
				LogUtils.e("HttpManager", newUrl);
				try {
					Response response = mClient.newCall(request).execute();
					// isSuccessful is true only for codes 200 to 299; any other code reports the
					// connection-failure text without reading the body.
					if (!response.isSuccessful()) {
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								try {
									LogUtils.e("sendError", response.message(), true);
									callback.onResponse(RESPONSE_FAILURE, "无法连接到服务器！", null);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						return;
					}
					ResponseBody responseBody = response.body();
					if (responseBody == null) {
						LogUtils.e("sendError", response != null ? response.message() : "error", true);
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								if (callback != null) {
									try {
										callback.onResponse(RESPONSE_FAILURE, error, null);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
						return;
					}
					final String responseStr = responseBody.string().trim();
					try {
						Log.d(TAG, responseStr);
						JSONObject json = new JSONObject(responseStr);
						// Defaults apply when a key is absent. Example: {"status":1,"msg":" sent
						// ","info":"abc"} gives onResponse(1, "sent", "abc"), and
						// {"status":0,"msg":"busy"} gives onResponse(-1, "busy", "{}").
						int errCode = -1;
						String message = "ok";
						String recordset = new JSONObject().toString();
						if (json.has("status")) {
							errCode = json.getInt("status");
						}
						if (json.has("msg")) {
							message = json.getString("msg").trim();
						}
						if (json.has("info")) {
							recordset = json.getString("info").trim();
						}
						// Only logged; the callback below still receives the server's message and
						// info.
						if (RESPONSE_SUCCESS != errCode) {
							LogUtils.e("sendError", "code:" + errCode + "  msg:" + message + "  info:" + recordset, true);
						}

						final int finalErrCode = errCode;
						final String finalMessage = message;
						final String finalRecordset = recordset;

						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								if (callback != null) {
									try {
										int state = RESPONSE_FAILURE;
										if (RESPONSE_SUCCESS == finalErrCode) {
											state = RESPONSE_SUCCESS;
										}
										callback.onResponse(state, finalMessage, finalRecordset);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});

					} catch (Exception e) {
						// Reached when the body is not valid JSON or status cannot be read as an
						// int, so the caller gets the generic message.
						postFailure(callback, error);
					}
				} catch (Exception e) {
					// Network errors are logged and reported to the callback.
					LogUtils.e("sendError", e.getMessage(), true);
					postFailure(callback, "无法连接到服务器！");
				}
			}
		});
	}

	/**
	 * 发送数据给服务器
	 * @callback   回调
	 */
	public void doGetSendInfo2(final int type,final ICallback callback)
	{
		// Same flow as doGetSendInfo, but the command is 31 and the content is an AppEntity.Bean
		// carrying type, serialized with Gson.
		singleService.execute(new Runnable()
		{
			@Override
			public void run()
			{
				final AppEntity.Bean bean=new AppEntity.Bean();
				bean.setType(type);
				final String url = UrlConfig.domain + UrlConfig.SEND_TO_PC;
				final AppEntity appEntity=new AppEntity();
				appEntity.setCmd_id(31);
				appEntity.setSource(16);
				appEntity.setContent(bean);
				String parmas = "type="+5+"&info="+new Gson().toJson(appEntity);
				String newUrl= url+parmas;
				Request request = new Request.Builder().url(newUrl).get().build();
				LogUtils.e("HttpManager",newUrl);
				try
				{
					Response response = mClient.newCall(request).execute();
					if (response.isSuccessful())
					{
						ResponseBody responseBody = response.body();
						if (responseBody == null)
						{
							LogUtils.e("sendError",response!=null?response.message():"error",true);
							new Handler(Looper.getMainLooper()).post(new Runnable()
							{
								@Override
								public void run()
								{
									if (callback != null)
									{
										try
										{
											callback.onResponse(RESPONSE_FAILURE,error,null);
										}catch (Exception e)
										{
											e.printStackTrace();
										}
									}
								}
							});
							return;
						}
						// Parsing here has no inner try, so a bad body falls to the outer catch
						// and reports the generic message.
						String responseStr = responseBody.string().trim();
						Log.d(TAG, responseStr);
						JSONObject json = new JSONObject(responseStr);
						int errCode = -1;
						String message="ok";
						String recordset=new JSONObject().toString();
						if(json.has("status"))
						{
							errCode = json.getInt("status");
						}
						if (json.has("msg"))
						{
							message=json.getString("msg").trim();
						}
						if (json.has("info"))
						{
							recordset=json.getString("info").trim();
						}
						if(RESPONSE_SUCCESS!=errCode)
						{
							LogUtils.e("sendError","code:"+errCode+"  msg:"+message+"  info:"+recordset,true);
						}

						final int finalErrCode = errCode;
						final String finalMessage = message;
						final String finalRecordset = recordset;

						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								if (callback != null)
								{
									try
									{
										int state=RESPONSE_FAILURE;
										if(RESPONSE_SUCCESS==finalErrCode)
										{
											state=RESPONSE_SUCCESS;
										}
										callback.onResponse(state, finalMessage, finalRecordset);
									}catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}
						});
					}else{
						if (callback!=null)
						{
							LogUtils.e("sendError",response!=null?response.message():"error",true);
							new Handler(Looper.getMainLooper()).post(new Runnable()
							{
								@Override
								public void run()
								{
									try
									{
										callback.onResponse(RESPONSE_FAILURE,"无法连接到服务器！",null);
									}catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							});
						}
					}
				} catch (Exception e) {
					// Every exception here, network or parsing, reports the generic server message
					// rather than the connection text that doGetSendInfo uses for network errors.
					postFailure(callback, error);
				}
			}
		});
	}

	/**
	 * 发送数据给服务器
	 * @url 地址
	 * @callback   回调
	 */
	public void doGetSendInfo3(String newUrl,final ICallback callback)
	{
		// The caller supplies the complete URL with its query, and the call is enqueued rather
		// than put on the worker, so it never waits behind doGetSendInfo jobs.
		Request request = new Request.Builder().url(newUrl).get().build();
		LogUtils.e("HttpManager",newUrl);
		mClient.newCall(request).enqueue(new Callback()
		{
			@Override
			public void onFailure(Call call, IOException e)
			{
				if (callback!=null)
				{
					// When the exception has no message, the log records the call's canceled and
					// executed flags instead, for example "true:true" after a cancel.
					LogUtils.e("sendError",e.getMessage()==null?call.isCanceled()+":"+call.isExecuted():e.getMessage(),true);
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								callback.onResponse(RESPONSE_FAILURE,"无法连接到服务器！",null);
							}catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					});
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException
			{
				ResponseBody responseBody = response.body();
				if (responseBody == null)
				{
					LogUtils.e("sendError",response==null?call.isCanceled()+":"+call.isExecuted():response.code()+":"+response.message(),true);
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							if (callback != null)
							{
								try
								{
									callback.onResponse(RESPONSE_FAILURE, error, null);
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					});
					return;
				}
				final String responseStr = responseBody.string().trim();
				try
				{
					Log.d(TAG, responseStr);
					// Same status, msg and info mapping as doGetSendInfo, but it runs on OkHttp's
					// callback thread before posting.
					JSONObject json = new JSONObject(responseStr);
					int errCode = -1;
					String message="ok";
					String recordset=new JSONObject().toString();
					if(json.has("status"))
					{
						errCode = json.getInt("status");
					}
					if (json.has("msg"))
					{
						message=json.getString("msg").trim();
					}
					if (json.has("info"))
					{
						recordset=json.getString("info").trim();
					}
					if(RESPONSE_SUCCESS!=errCode)
					{
						LogUtils.e("sendError","code:"+errCode+"  msg:"+message+"  info:"+recordset,true);
					}

					final int finalErrCode = errCode;
					final String finalMessage = message;
					final String finalRecordset = recordset;

					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							if (callback != null)
							{
								try
								{
									int state=RESPONSE_FAILURE;
									if(RESPONSE_SUCCESS==finalErrCode)
									{
										state=RESPONSE_SUCCESS;
									}
									callback.onResponse(state, finalMessage, finalRecordset);
								}catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					});
				} catch (Exception e)
				{
					// Parse failures are reported on the main looper.
					postFailure(callback, error);
				}
			}
		});
	}

	/**
	 * post网络请求
	 *
	 * @url 网址
	 * @callback 回调接口
	 */
	public void doMainPost(String myUrl, String info, final ICallback callback)
	{
		// Runs on the calling thread: execute() blocks until the reply or a timeout, and each
		// Runnable below is invoked with run() directly, so the callback fires on this thread
		// before the method returns.
		try {
			// A null info is sent as an empty value, so the form always carries the info field.
			FormBody formBody = new FormBody.Builder().add("info", (null == info ?
					"" :
					info)).build();
			Request request = new Request.Builder().url(myUrl).post(formBody).build();
			Response response = mClient.newCall(request).execute();
			if (response.isSuccessful()) {
				ResponseBody responseBody = response.body();
				if (responseBody == null) {
					(new Runnable()
					{
						@Override
						public void run()
						{
							if (callback != null) {
								try {
									callback.onResponse(HttpManager.RESPONSE_FAILURE, error, null);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}).run();
					return;
				}
				try {
					JSONObject json = new JSONObject(responseBody.string());
					int code = -1;
					String message = "ok";
					String recordset = new JSONObject().toString();
					if (json.has("status")) {
						code = json.getInt("status");
					}
					if (json.has("msg")) {
						message = json.getString("msg").trim();
					}
					// This endpoint's payload is read from "recordset" instead of the "info" key
					// that the GET methods use.
					if (json.has("recordset")) {
						recordset = json.getString("recordset").trim();
					}
					final int finalCode = code;
					final String finalMessage = message;
					final String finalRecordset = recordset;

					(new Runnable()
					{
						@Override
						public void run()
						{
							// handleCode returns false for every code, so control always goes on
							// to the callback.
							if (handleCode(finalCode, finalMessage)) {
								return;
							}
							if (callback != null) {
								try {
									int state = RESPONSE_FAILURE;
									if (RESPONSE_SUCCESS == finalCode) {
										state = RESPONSE_SUCCESS;
									}
									callback.onResponse(state, finalMessage, finalRecordset);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}).run();
				} catch (Exception e) {
					e.printStackTrace();
					// Invalid JSON or a status that cannot be read as an int lands here and
					// reports the generic message.
					callback.onResponse(HttpManager.RESPONSE_FAILURE, error, null);
				}
			} else {
				if (callback != null) {
					(new Runnable()
					{
						@Override
						public void run()
						{
							try {
								callback.onResponse(RESPONSE_FAILURE, "无法连接到服务器！", null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).run();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			callback.onResponse(HttpManager.RESPONSE_FAILURE, error, null);
		}
	}

	/**
	 * Uploads the file as the raw request body typed image/png rather than as a multipart form,
	 * blocking the caller like the other overload.
	 */
	public void doMainPost(String url, File file, final ICallback2 callback)
	{
		try {
			// The file is read when OkHttp writes the body, and ProgressFileRequestBody wraps that
			// write to report progress through the listener.
			RequestBody lastRB = RequestBody.create(MediaType.parse("image/png"), file);
			ProgressFileRequestBody.BodyListener listener = new ProgressFileRequestBody.BodyListener()
			{
				@Override
				public void onRequestProgress(long bytesWrite, long contentLength, long done)
				{
					if (callback != null) {
						try {
							// Exceptions from the caller's progress handler are caught here, so
							// they do not escape into the body write.
							callback.onRequestProgress(bytesWrite, contentLength, done);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			ProgressFileRequestBody myRB = new ProgressFileRequestBody(lastRB, listener);
			Request request = new Request.Builder().url(url).post(myRB).build();
			Response response = mClient.newCall(request).execute();
			if (response.isSuccessful()) {
				ResponseBody responseBody = response.body();
				if (responseBody == null) {
					(new Runnable()
					{
						@Override
						public void run()
						{
							if (callback != null) {
								try {
									callback.onResponse(RESPONSE_FAILURE, error, null);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}).run();
					return;
				}
				try {
					JSONObject json = new JSONObject(responseBody.string());
					int code = -1;
					String message = "ok";
					String recordset = new JSONObject().toString();
					if (json.has("status")) {
						code = json.getInt("status");
					}
					// Upload replies use the "message" and "data" keys rather than "msg" with
					// "info" or "recordset".
					if (json.has("message")) {
						message = json.getString("message").trim();
					}
					if (json.has("data")) {
						recordset = json.getString("data").trim();
					}
					final int finalCode = code;
					final String finalMessage = message;
					final String finalRecordset = recordset;

					(new Runnable()
					{
						@Override
						public void run()
						{
							if (handleCode(finalCode, finalMessage)) {
								return;
							}
							if (callback != null) {
								try {
									int state = RESPONSE_FAILURE;
									if (RESPONSE_SUCCESS == finalCode) {
										state = RESPONSE_SUCCESS;
									}
									callback.onResponse(state, finalMessage, finalRecordset);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}).run();
				} catch (Exception e) {
					e.printStackTrace();
					callback.onResponse(RESPONSE_FAILURE, error, null);
				}
			} else {
				if (callback != null) {
					(new Runnable()
					{
						@Override
						public void run()
						{
							try {
								callback.onResponse(RESPONSE_FAILURE, "无法连接到服务器！", null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).run();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			callback.onResponse(RESPONSE_FAILURE, error, null);
		}
	}

	/**
	 * Shared failure path for worker and OkHttp threads: it posts RESPONSE_FAILURE with null data
	 * to the main looper and checks the callback for null there.
	 */
	private void postFailure(final ICallback callback, final String msg)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (callback != null) {
					try {
						callback.onResponse(RESPONSE_FAILURE, msg, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Replaces each six-character backslash-u escape with the char its four hex digits name and
	 * copies all other text unchanged. Example: for x, then the escape with digits 0041, then y,
	 * the escape is found at index 1, 0041 parses as hex 65, and the result is xAy. A null or
	 * empty input returns "".
	 */
	private String decodeUnicodeToString(String encodeUrl)
	{
		String decodeUrl = "";
		if (TextUtils.isEmpty(encodeUrl)) {
			return decodeUrl;
		}
		StringBuilder callbackStringBuilder = new StringBuilder();
		int start = 0;
		int sepIndex = encodeUrl.indexOf("\\u", start);
		// With no escape at all, the input is returned as a copy of the whole string.
		if (sepIndex == -1) {
			callbackStringBuilder.append(encodeUrl.substring(start));
			return callbackStringBuilder.toString();
		}
		while (sepIndex != -1) {
			callbackStringBuilder.append(encodeUrl.substring(start, sepIndex));
			// Needs all six escape characters, indexes sepIndex to sepIndex+5, inside the string;
			// a shorter tail is copied as is. Non-hex digits make Integer.parseInt throw
			// NumberFormatException out of this method.
			if (sepIndex + 5 < encodeUrl.length()) {
				char target_char = (char) Integer.parseInt(encodeUrl.substring(sepIndex + 2, sepIndex + 6), 16);
				callbackStringBuilder.append(target_char);
				start = sepIndex + 6;
				sepIndex = encodeUrl.indexOf("\\u", start);
			} else {
				// incomplete escape at the end: keep the rest as is
				start = sepIndex;
				break;
			}
		}
		callbackStringBuilder.append(encodeUrl.substring(start));
		decodeUrl = callbackStringBuilder.toString();
		return decodeUrl;
	}


	/**
	 * 处理状态码
	 *
	 * @param code 状态码
	 * @return 是否拦截了处理
	 */
	private boolean handleCode(int code, String info)
	{
		// Returns false for every code, so neither doMainPost overload ever stops before its
		// callback.
		return false;
	}

}
