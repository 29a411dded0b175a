/*
 * Wraps synchronous OkHttp calls with token handling and runs them on a small thread pool when
 * asked. The public request and requestR methods read the shared token pair in JwtInfo. From it
 * they choose to send at once, to renew the tokens through the IAction hooks first, or to throw.
 * doRequest and doRequestR then set the token header and run the call. A JSON code from 4001 to
 * 4999 while a refresh token is held leads to one renewal and one replay. init sets the header
 * name, code key and callback that every call reads, so it comes before any request, and
 * aSyncRequest runs the string path on the pool and posts the result to the main thread.
 */
package com.veldatix.plugin.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.veldatix.commonlibrary.base.utils.LogUtils;
import com.x.http.OkHttpUtils;
import com.x.http.XLogInterceptor;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * http请求工具类，
 * 1.主要对okhttp的request进行封装，
 * 2.使用了拦截器以及线程池的封装
 * 3.需要指定由谁来对jwt进行刷新，这个在初始化的时候作为接口的回调
 * 4.使用中分为同步和异步，其中异步使用返回json的string
 * 5.所有的返回通过code进行判断，错误的请求，将返回一个code为-1，data为空的json
 * 6.错误的json返回，也可以通过IAction自定义
 * 7.refresh返回直接返回code,jwt和jwtRefresh,由外部接口进行生产
 */
public class HttpUtils {
    /**
     * Fallback charset used by doRequestR when the response content type names none.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static String TAG = "HttpUtils";
    private static  HttpUtils httpUtils;
    /**
     * When this is null, every token renewal fails with code -1, no refresh or logout hook runs,
     * and error strings use the built-in JSON layout.
     */
    private static IAction sIAction; //回调
    /**
     * Read with optInt and a default of -1, so a response body without this key counts as code -1
     * and never starts a renewal.
     */
    private static String sCodeKey;// code的key
    private static String sJwtHeaderKey;// jwt的header的key
    /**
     * Only aSyncRequest submits to this pool of five threads, so at most five asynchronous
     * requests run at once and the rest wait in its queue.
     */
    final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(5);
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Each Future handed back by aSyncRequest is also appended here.
     */
    private List<Future> futures = new ArrayList<>();//记录线程池中进行的任务
    private HttpUtils(){

    }
    /**
     * Creates the single instance on first use; that instance owns the pool and the main-thread
     * handler used by aSyncRequest.
     */
    public static HttpUtils getInstance(){
        if(null==httpUtils){
            httpUtils = new HttpUtils();
        }
        return httpUtils;
    }
    /**
     * 配置http请求
     * @param jwtHeader     jwt要加在http请求头里面
     * @param code          json返回中的标识是否错误的code
     * @param iAction       自定义接口，刷新jwt以及关键请求点的操作
     */
    public static void init( String jwtHeader, String code, IAction iAction){
        sJwtHeaderKey = jwtHeader;
        sCodeKey = code;
        sIAction = iAction;
        //添加请求和返回体的输出
        XLogInterceptor logInterceptor = new XLogInterceptor(new XLogInterceptor.Logger() {
            @Override
            public void log(String message) {
                LogUtils.i(message);
            }

            @Override
            public void error(String message) {
                LogUtils.e(message);
            }
        });
        // Rebuilds the client from OkHttpUtils with logging and three-minute connect, write and
        // read timeouts. It then installs it as the shared client that the request methods fetch
        // from OkHttpUtils.getClient whenever they are given no client.
        OkHttpClient okHttpClient = OkHttpUtils.createClient();
        okHttpClient = okHttpClient.newBuilder()
                .addInterceptor(logInterceptor)
                .connectTimeout(3, TimeUnit.MINUTES)
                .writeTimeout(3, TimeUnit.MINUTES)
                .readTimeout(3, TimeUnit.MINUTES).build();
        OkHttpUtils.setClient(okHttpClient);
    }

    /**
     * Returns a new client that is not installed as shared, with logging,
     * RetryAndChangeIpInterceptor and the same three-minute timeouts; callers pass it to the
     * two-argument request or requestR.
     */
    public static OkHttpClient getJwtClient(){
        //添加请求和返回体的输出
        XLogInterceptor logInterceptor = new XLogInterceptor(new XLogInterceptor.Logger() {
            @Override
            public void log(String message) {
                LogUtils.i(message);
            }

            @Override
            public void error(String message) {
                LogUtils.e(message);
            }
        });
        OkHttpClient okHttpClient = OkHttpUtils.createClient();
        okHttpClient = okHttpClient.newBuilder()
                .addInterceptor(logInterceptor)
                .addInterceptor(new RetryAndChangeIpInterceptor())
                .connectTimeout(3, TimeUnit.MINUTES)
                .writeTimeout(3, TimeUnit.MINUTES)
                .readTimeout(3, TimeUnit.MINUTES).build();

        return okHttpClient;
    }

    /**
     * Same as getJwtClient but without the logging interceptor or the timeout overrides, so the
     * timeouts of the client from createClient stay in force.
     */
    public static OkHttpClient getJwtClientNoLog(){
        OkHttpClient okHttpClient = OkHttpUtils.createClient();
        okHttpClient = okHttpClient.newBuilder()
                .addInterceptor(new RetryAndChangeIpInterceptor()).build();

        return okHttpClient;
    }
    /**
     * 对jwt进行初始化
     * @param jwt
     * @param jwtRefresh
     */
    public static void initJwt(String jwt,String jwtRefresh){
        JwtInfo.init(jwt,jwtRefresh);
    }
    /**
     * 释放jwt
     */
    public static void releaseJwt(){
        JwtInfo.release();
    }
    /**
     * 同步请求添加jwt
     * @param request
     * @return
     */
    public static String request(Request request)throws Exception{
        // Uses the shared client and starts with refresh false, so a held access token goes
        // straight to doRequest.
        return request(request,false);
    }

    /**
     * 使用指定的okhttpclient对网络进行请求
     * @param request
     * @param okHttpClient
     * @return
     * @throws Exception
     */
    public static String request(Request request,OkHttpClient okHttpClient)throws Exception{
        return request(request,okHttpClient,false);
    }

    /**
     * 同步请求添加jwt
     * @param request
     * @return
     */
    public static Response requestR(Request request)throws Exception{
        return requestR(request,false);
    }

    /**
     * 使用指定的okhttpclient对网络进行请求
     * @param request
     * @param okHttpClient
     * @return
     * @throws Exception
     */
    public static Response requestR(Request request,OkHttpClient okHttpClient)throws Exception{
        return requestR(request,okHttpClient,false);
    }

    /**
     * The token state picks the path. With a refresh token and an access token, and refresh false,
     * the request is sent at once. With a refresh token but no access token, or with refresh true,
     * the tokens are renewed first. With neither token it is sent with no renewal, and an access
     * token without a refresh token throws. Example: doRequest sees code 4010 and calls back with
     * refresh true, so the tokens are renewed and the request is sent once more with refresh still
     * true, which blocks a second replay.
     */
    private static String request(Request request,OkHttpClient client, boolean refresh)throws Exception{
        String result;
        String jwt = JwtInfo.getJwt();
        String jwtRefresh = JwtInfo.getJwtRefresh();
        if(!TextUtils.isEmpty(jwtRefresh)){
            if(!TextUtils.isEmpty(jwt)&&!refresh){
                //做接口的请求
                if(null==client){
                    client = OkHttpUtils.getClient();
                }
                result=doRequest(client,request,refresh);
            }else{
                //刷新jwt执行请求
                //做接口的刷新
                if(null==client){
                    client = OkHttpUtils.getClient();
                }
                JwtRefreshResult jwtRefreshResult = getJwtInfo(client,jwtRefresh);
                // Success needs code 0 and both new tokens non-empty. The pair is stored in
                // JwtInfo before the resend so that doRequest puts the new access token in the
                // header.
                if(jwtRefreshResult.code==0&&!TextUtils.isEmpty(jwtRefreshResult.jwt)&&!TextUtils.isEmpty(jwtRefreshResult.jwtRefresh)){
                    JwtInfo.init(jwtRefreshResult.jwt,jwtRefreshResult.jwtRefresh);
                    if(null!=sIAction){
                        sIAction.refreshJwt(jwtRefreshResult.jwt,jwtRefreshResult.jwtRefresh);
                    }
                    result =doRequest(client,request,refresh);
                }else if(jwtRefreshResult.code>4000&&jwtRefreshResult.code<5000){
                    String logoutStr = returnErrorString(jwtRefreshResult.code,"获取jwt失败,请重新登录");
                    if(null!=sIAction){
                        sIAction.logout(logoutStr);
                    }
                    throw new Exception("获取jwt失败,请重新登录");
                }else{
                    throw new Exception("刷新jwt失败");
                }
            }
        }else if(TextUtils.isEmpty(jwtRefresh)&&TextUtils.isEmpty(jwt)){
            //直接做接口的请求
            if(null==client){
                client = OkHttpUtils.getClient();
            }
            result =doRequest(client,request,refresh);
        }else{
            //非法情况
            throw new Exception("请初始化jwtRefresh" );
        }
        return  result;
    }

    /**
     * Makes the same token decisions as the string version but returns the live Response, so
     * callers can read its status, headers and body themselves.
     */
    private static Response requestR(Request request,OkHttpClient client, boolean refresh)throws Exception{
        Response result;
        String jwt = JwtInfo.getJwt();
        String jwtRefresh = JwtInfo.getJwtRefresh();
        if(!TextUtils.isEmpty(jwtRefresh)){
            if(!TextUtils.isEmpty(jwt)&&!refresh){
                //做接口的请求
                if(null==client){
                    client = OkHttpUtils.getClient();
                }
                result=doRequestR(client,request,refresh);
            }else{
                //刷新jwt执行请求
                //做接口的刷新
                if(null==client){
                    client = OkHttpUtils.getClient();
                }
                JwtRefreshResult jwtRefreshResult = getJwtInfo(client,jwtRefresh);
                if(jwtRefreshResult.code==0&&!TextUtils.isEmpty(jwtRefreshResult.jwt)&&!TextUtils.isEmpty(jwtRefreshResult.jwtRefresh)){
                    JwtInfo.init(jwtRefreshResult.jwt,jwtRefreshResult.jwtRefresh);
                    if(null!=sIAction){
                        sIAction.refreshJwt(jwtRefreshResult.jwt,jwtRefreshResult.jwtRefresh);
                    }
                    result =doRequestR(client,request,refresh);
                }else if(jwtRefreshResult.code>4000&&jwtRefreshResult.code<5000){
                    String logoutStr = returnErrorString(jwtRefreshResult.code,"获取jwt失败,请重新登录");
                    if(null!=sIAction){
                        sIAction.logout(logoutStr);
                    }
                    throw new Exception("获取jwt失败,请重新登录");
                }else{
                    throw new Exception("刷新jwt失败");
                }
            }
        }else if(TextUtils.isEmpty(jwtRefresh)&&TextUtils.isEmpty(jwt)){
            //直接做接口的请求
            if(null==client){
                client = OkHttpUtils.getClient();
            }
            result =doRequestR(client,request,refresh);
        }else{
            //非法情况
            throw new Exception("请初始化jwtRefresh" );
        }
        return  result;
    }

    private static String request(Request request, boolean refresh)throws Exception{
        return request(request,null,refresh);
    }

    private static Response requestR(Request request,boolean refresh)throws Exception{
        return requestR(request,null,refresh);
    }

    /**
     * Delegates to IAction.formatErrorReturn when a callback is set. Otherwise it builds the same
     * layout as that method's default: the code under sCodeKey, plus errmsg and data keys.
     */
    private static String returnErrorString(int code,String errMsg) throws JSONException {

        if(null!=sIAction){
            return sIAction.formatErrorReturn(code,errMsg);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(sCodeKey,code);
        jsonObject.put("errmsg",errMsg);
        jsonObject.put("data",new Object());
        return jsonObject.toString();
    }
    /**
     * A header already on the request is overwritten only when an access token is held and is left
     * alone otherwise. A request without the header gets the current token, which may be empty.
     */
    private static String doRequest(OkHttpClient client, Request request, boolean refresh)throws Exception{
        Headers headers = request.headers();
        String jwt = JwtInfo.getJwt();
        if(!TextUtils.isEmpty(headers.get(sJwtHeaderKey))){
            if(!TextUtils.isEmpty(jwt)){
                request=request.newBuilder().header(sJwtHeaderKey,jwt).build();
                LogUtils.i("jwt header replaced");
            }
        }else{
            request=request.newBuilder().header(sJwtHeaderKey, jwt).build();
        }
        Response response = client.newCall(request).execute();
        // Only HTTP 2xx responses are parsed and any other status throws with the status code, so
        // the 4001 to 4999 check applies to the JSON code field, not to the HTTP status.
        if(response.isSuccessful()){
            ResponseBody responseBody = response.body();
            if(null!=responseBody){
                // string() consumes the body, and a body that is not a JSON object makes the
                // JSONObject constructor throw JSONException to the caller.
                String json=responseBody.string();
                JSONObject jsonObject = new JSONObject(json);
                int code = jsonObject.optInt(sCodeKey,-1);
                String jwtRefresh = JwtInfo.getJwtRefresh();
                // A code from 4001 to 4999 with a refresh token held forces a refresh and a single
                // replay; the replay's own 4xxx answer is returned as it is.
                if(code>4000&&code<5000&&!TextUtils.isEmpty(jwtRefresh)&&!refresh){
                    return request(request,true);
                }
                return json;
            }else{
                throw new Exception("responseBody is null");
            }
        }else{
            throw new Exception("response error code:" + response.code());
        }
    }

    /**
     * Unlike doRequest it does not check the HTTP status, so any response with a body is parsed.
     * The body is only peeked, which leaves the returned Response readable.
     */
    private static Response doRequestR(OkHttpClient client, Request request, boolean refresh)throws Exception{
        Headers headers = request.headers();
        String jwt = JwtInfo.getJwt();
        if(!TextUtils.isEmpty(headers.get(sJwtHeaderKey))){
            if(!TextUtils.isEmpty(jwt)){
                request=request.newBuilder().header(sJwtHeaderKey,jwt).build();
                LogUtils.i("jwt header replaced");
            }
        }else{
            request=request.newBuilder().header(sJwtHeaderKey, jwt).build();
        }
        Response response = client.newCall(request).execute();
        ResponseBody responseBody = response.body();
        if(null!=responseBody){
            BufferedSource source = responseBody.source();
            source.request(Long.MAX_VALUE); // Buffer the entire body.
            Buffer buffer = source.buffer();
            Charset charset = UTF8;
            MediaType contentType = responseBody.contentType();
            // A content type that names no charset also yields UTF-8 through the fallback
            // argument.
            if (contentType != null) {
                charset = contentType.charset(UTF8);
            }
            // Reading from a clone leaves the buffered bytes in the source, so the caller's later
            // read of the body still sees all of it.
            String json = buffer.clone().readString(charset);
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.optInt(sCodeKey,-1);
            String jwtRefresh = JwtInfo.getJwtRefresh();
            if(code>4000&&code<5000&&!TextUtils.isEmpty(jwtRefresh)&&!refresh){
                // The first Response is returned only when no refresh is needed; otherwise it is
                // dropped and the Response of the single replay is returned.
                return requestR(request,true);
            }
            return response;
        }else{
            throw new Exception("responseBody is null");
        }
    }
    /**
     * 封装的jwt刷新时域名和服务开放接口所要做的所有操作
     * 只需要返回刷新的结果，本地处理可以放在那边做
     * @param client
     * @param jwtRefresh
     * @return
     */
    private static JwtRefreshResult getJwtInfo(OkHttpClient client,String jwtRefresh)throws Exception{

        if(null!=sIAction){
            return sIAction.getJwt(client,jwtRefresh);
        }
        return new JwtRefreshResult(-1,"","");
    }
    /**
     * 异步请求，返回json-string
     * @param request
     * @param back
     */
    public Future aSyncRequest(Request request, CallBack back){
        // The Future can cancel the task but holds no result, because Executors.callable with null
        // makes its value null; the JSON arrives only through CallBack on the main thread.
        MyRunnable myRunnable = new MyRunnable(request,back);
        Future future  = fixedThreadPool.submit(Executors.callable(myRunnable,null));
        futures.add(future);
        return future;
    }
    /**
     * shutdown lets already queued tasks finish, but the singleton keeps this pool, so any later
     * aSyncRequest is rejected by it.
     */
    public void shutDown(){
        fixedThreadPool.shutdown();
    }
    /**
     * 回调接口，当http请求的返回时将会通过此接口回调回来，
     * 所有的返回通过code进行判断，错误返回code为-1，data为{}
     * data内容为服务实际返回的data内容
     */
    public static interface CallBack{
        /**
         * 理论上不应该报错，推荐error请求使用自定义错误的json格式返回
         * @param resultJson
         */
        void callBack(String resultJson);
    }
    /**
     * 刷新jwt的结果，若错误——code不为0时，则返回的jwt和jwtRefresh都为空字符串
     *
     */
    public static class JwtRefreshResult{
        /**
         * The request methods treat code 0 with both tokens non-empty as success, 4001 to 4999 as
         * a logout, and any other value as a plain renewal failure.
         */
        public JwtRefreshResult(int code,String jwt,String jwtRefresh){
            this.code = code;
            this.jwt = jwt;
            this.jwtRefresh = jwtRefresh;
        }
        /**
         * Field initializers run before the constructor body, so the code passed to the
         * constructor replaces this -1.
         */
        int code  = -1;
        String jwt;
        String jwtRefresh;
    }

    /**
     * 所有关键点的回调接口
     */
    public static abstract class IAction{
        /**
         * 即将刷新jwt,需返回刷新结果，不管是刷新jwt还是退出登录。
         * @param client        当前okhttpclient
         * @param jwtRefresh    jwt的刷新token
         * @return              刷新jwt接口返回的结果
         * @throws Exception    与刷新jwt的异常绑定
         */
        public abstract JwtRefreshResult getJwt(OkHttpClient client,String jwtRefresh)throws Exception;

        /**
         * jwt以及刷新jwt的所有数据刷新完毕会调取
         * @param jwt           新刷新出来的Jwt
         * @param jwtRefresh    新刷新出来的JwtRefresh
         */
        public abstract void refreshJwt(String jwt, String jwtRefresh);

        /**
         * 退出登录的时候回调
         */
        public abstract void logout(String codeJson);

        /**
         * 当一个请求出现错误的时候返回的json格式，可自行定义格式，code为指定key做判断
         * @param code 错误码
         * @param errMsg 错误信息返回
         * @return
         */
        public String formatErrorReturn(int code,String errMsg) throws JSONException {
            // Default error layout, the same as the fallback in returnErrorString; an override
            // changes the error JSON given to CallBack and to the logout hook.
            JSONObject returnJson=null;
            returnJson = new JSONObject();
            returnJson.put(sCodeKey,code);
            returnJson.put("errmsg",errMsg);
            returnJson.put("data",new Object());
            return returnJson.toString();
        }
    }

    /**
     * 用于管理jwt
     */
    public static class JwtInfo{
        /**
         * volatile makes a pair stored by init on a pool thread visible to other threads, though
         * init writes the two fields as separate steps.
         */
        private volatile String jwt = "";
        private volatile String jwtRefresh = "";

        private JwtInfo(){}

        /**
         * The holder class is loaded on the first getInstance call, so the JVM's class
         * initialization creates the instance lazily and once.
         */
        private static class SingletonHolder {
            private static final JwtInfo INSTANCE = new JwtInfo();
        }
        private static JwtInfo getInstance() {
            return SingletonHolder.INSTANCE;
        }

        public static void init(String jwt,String jwtRefresh){
            getInstance().jwt=jwt;
            getInstance().jwtRefresh=jwtRefresh;
        }
        /**
         * Two empty strings send later requests down the no-token path rather than the one that
         * throws.
         */
        public static void release(){
            getInstance().jwt = "";
            getInstance().jwtRefresh = "";
        }
        public static String getJwt(){
            return getInstance().jwt;
        }
        public static String getJwtRefresh(){
            return getInstance().jwtRefresh;
        }
    }

    /**
     * 启用线程池执行任务
     */
    class MyRunnable implements Runnable{
        private Request request;
        private CallBack callBack;
        public MyRunnable(Request request, CallBack callBack){
            this.request = request;
            this.callBack = callBack;
        }
        @Override
        public void run() {
            if(null!=request){
                try {
                    // Success and failure both reach the callback as a string; an exception is
                    // passed as the error JSON with code -1 and its message.
                    postResult(request(request));
                } catch (Exception e) {
                    try {
                        postResult(returnErrorString(-1,e.getMessage()));
                    } catch (JSONException e1) {
                        postResult(e1.getMessage());
                    }
                }
            }else{
                // A null request yields the same code -1 error JSON with its own message; if
                // building that JSON throws, the bare exception message is sent instead.
                try {
                    postResult(returnErrorString(-1,"request is null"));
                } catch (JSONException e) {
                    postResult(e.getMessage());
                }
            }
        }
        /**
         * Posting through the main-looper handler runs CallBack on the main thread, so it may
         * touch views; with a null callback the result is dropped.
         */
        private void postResult(final String result){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(null!=callBack){
                        callBack.callBack(result);
                    }
                }
            });
        }
    }
}
