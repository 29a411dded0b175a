/*
 * Uploads one local file over HTTP and returns a ResultEntity, and separately fetches a JWT for
 * callers through a callback. The two public upload entry points store the URL, JWT, user token,
 * module and user id in static fields, and upFile then reads them. upFile hashes the file, asks
 * mUrl for upload credentials, and picks a route by upload_type: an MD5 lookup followed by an OSS
 * or own-server upload, or a direct post. Every step sends mJwt as the Authorization header; a
 * status of -100, -101 or -102 triggers a blocking JWT refresh, a Refresh or Logout broadcast, and
 * a retry of that same step. Most failures come back as null, while a failed refresh comes back as
 * a ResultEntity with logout set.
 */
package com.veldatix.common_library_aliupload;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.veldatix.common_library_aliupload.entity.VeldatixEntity;
import com.veldatix.common_library_aliupload.entity.AuthEntity;
import com.veldatix.common_library_aliupload.entity.FileRecordsetEntity;
import com.veldatix.common_library_aliupload.entity.FinishResultEntity;
import com.veldatix.common_library_aliupload.entity.JWTData;
import com.veldatix.common_library_aliupload.entity.ResultEntity;
import com.veldatix.common_library_aliupload.utils.MD5Utils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpLoadUtils {

    /**
     * Every OkGo request built in this class is tagged with this value as well.
     */
    public static String TAG = "UpLoadUtils";
    /**
     * Written by both upload entry points and by every token refresh; after a failed refresh it
     * becomes null.
     */
    private static String mJwt;
    /**
     * Credential endpoint; its scheme and host also form the refresh address used by
     * getJWT(Context, ...).
     */
    private static String mUrl;
    private static long mUser_id;
    /**
     * Passed as the jwtUserToken when a refresh is needed, so the refresh normally uses the token
     * branch of syncGetJWT.
     */
    private static String mUserToken;
    /**
     * Action of the broadcast sent after each successful refresh, with extra "msg" set to
     * "Refresh".
     */
    public static final String Refresh_Action = "com.veldatix.jwt.refresh";
    /**
     * Action of the broadcast sent when a refresh fails, with extra "msg" set to "Logout".
     */
    public static final String Logout_Action="action.jwt_login_expired";
    /**
     * Sent as the module only on the token branch of syncGetJWT during a refresh.
     */
    private static  String mModule;



    /**
     * Runs upFile on a background thread and hands the outcome to a CallBack. The Context is held
     * weakly, so a pending task does not keep it reachable.
     */
    static class MyAsyncTask extends AsyncTask<String,Void,ResultEntity>{

        private CallBack mCallBack;
        WeakReference<Context> weakReference;
        public  MyAsyncTask(Context context,CallBack callBack){
            weakReference=new WeakReference<Context>(context);
            mCallBack=callBack;
        }

        @Override
        protected ResultEntity doInBackground(String... strings) {
            // If the Context has already been reclaimed, no request is made and null is passed on
            // to onPostExecute.
            if(weakReference!=null&&weakReference.get()!=null){
                return upFile(weakReference.get(),strings[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ResultEntity resultEntity) {
            super.onPostExecute(resultEntity);
            // The callback fires only while the Context is still reachable; if it was reclaimed
            // during the upload, the result is dropped.
            if(weakReference!=null&&weakReference.get()!=null)
            if(mCallBack!=null){
                mCallBack.onPostExecute(resultEntity);
            }
        }
    }

    //获取jwt
    public static void getJwt(String url,JWTData data,JWTCallBack callBack){
        // The IOException that getJWT declares is printed here, so callers learn the outcome only
        // through callBack.
        try {
            getJWT(url,data,callBack);
        }catch (IOException e){
            e.printStackTrace();
        }
    }
    /**
     * 异步上传
     * @param context
     * @param url
     * @param jwt
     * @param filePath
     */
    public static  void asSyncUpLoadFiles(Context context,String url,String jwt,String userToken,String module,long userId,String filePath,CallBack callBack){
        // These static fields must be set before the task runs, because upFile and every later
        // step read them rather than taking parameters.
        mUrl=url;
        mJwt=jwt;
        mUser_id=userId;
        mUserToken=userToken;
        mModule=module;
        // The task runs upFile on AsyncTask's executor, and the result reaches callBack through
        // onPostExecute.
        MyAsyncTask myAsyncTask=new MyAsyncTask(context,callBack);
        myAsyncTask.execute(filePath);

    }


    /**
     * Performs every network request on the calling thread and returns the same result that the
     * async path gives its callback.
     */
    public static  ResultEntity syncUpLoadFiles(Context context,String url,String jwt,String userToken,String module,long userId,String filePath){
        mUrl=url;
        mJwt=jwt;
        mUser_id=userId;
        mUserToken=userToken;
        mModule=module;
        return upFile(context,filePath);

    }



    /**
     * Receives null on failure, a ResultEntity with logout set when a token refresh failed, or the
     * upload result.
     */
    public interface CallBack{
        void  onPostExecute(ResultEntity resultEntity);
    }

    /**
     * Receives the new jwt on success, and null on an error status, a network error or a parse
     * failure.
     */
    public interface  JWTCallBack{
        void  jwtCallBack(String jwt);
    }

    /**
     * 获取jwt
     * @param url
     * @param data
     * @param jwtCallBack
     * @throws IOException
     */
    private synchronized  static  void getJWT(String url, final JWTData data,final JWTCallBack jwtCallBack) throws IOException {
        // With no callback, no request is built at all.
        if (jwtCallBack==null)
            return;
        //jwtUserToken 为空时用账号密码或 accesstoken 获取，否则直接用 jwtUserToken 获取
        PostRequest<String>post= OkGo.<String>post(url).tag(TAG);
        String jwtUserToken =data.getJwtUserToken();
        // Seconds since the epoch, not milliseconds.
        long timestamp = System.currentTimeMillis() / 1000;

        // These four fixed fields are sent on every JWT request, whichever credential branch
        // follows.
        post
        .params("device", "UPAD", new boolean[0])
        .params("module", "EBAG_STUDENT", new boolean[0])
        .params("version", "v1.0", new boolean[0])
        .params("timestamp", String.valueOf(timestamp), new boolean[0]);
        // An empty stored jwtUserToken means logging in afresh: with an account, username and
        // password are sent; otherwise the user token is sent as accesstoken. Both cases send
        // jwtUserToken "true".
        if (TextUtils.isEmpty(jwtUserToken)){

            if (!TextUtils.isEmpty(data.getAccount())){
                post
                .params("username", data.getAccount(), new boolean[0])
                .params("password", data.getPassword(), new boolean[0]);
                post.params("jwtUserToken", "true", new boolean[0]);
            }else {
                //没有账号时用 accesstoken
                post. params("accesstoken", data.getUserToken(), new boolean[0]);
                post.params("jwtUserToken", "true", new boolean[0]);
            }
        }else {
            post. params("module", "EBAG_STUDENT", new boolean[0]);
            // A stored jwtUserToken is sent on its own, with no account or accesstoken.
            post.params("jwtUserToken", jwtUserToken, new boolean[0]);
        }
        post.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String  body = response.body();
                String jwt = null;
                try {
                    JSONObject jsonObject=new JSONObject(body);
                    // Status 1 carries recordset.jwt and an optional recordset.jwtUserToken;
                    // optString gives "" when the token is absent.
                    if (jsonObject.getInt("status")==1){
                         jsonObject=jsonObject.getJSONObject("recordset");
                         jwt =jsonObject.getString("jwt");
                        //保存新的 jwt 和 jwtUserToken
                        String jwtusertoken=jsonObject.optString("jwtUserToken");
                        // Writing both values back into data means that passing the same JWTData
                        // again takes the jwtUserToken branch, as long as the returned token was
                        // non-empty.
                        data.setJwt(jwt);
                        data.setJwtUserToken(jwtusertoken);
                        if (jwtCallBack!=null)
                            jwtCallBack.jwtCallBack(jwt);

                    }else {
                        if (jwtCallBack!=null)
                            jwtCallBack.jwtCallBack(null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                // jwt is still null here, because getString is the last call in the try that can
                // throw JSONException, so the callback receives null.
                if (jwtCallBack!=null)
                    jwtCallBack.jwtCallBack(jwt);
                }
            }

            @Override
            public void onError(Response<String> response) {
                // A network or HTTP failure reports null to the callback.
                super.onError(response);
                if (jwtCallBack!=null)
                    jwtCallBack.jwtCallBack(null);
            }
        });

    }

    /**
     * 获取jwt
     * @param url
     * @param data
     * @return
     */
    private  static  JWTData syncGetJWT(String url, final JWTData data)  {
        //jwtUserToken 为空时用账号密码或 accesstoken 获取，否则直接用 jwtUserToken 获取
        PostRequest<String>post= OkGo.<String>post(url).tag(TAG);
        // Builds the same request as getJWT, except that the module on the token branch comes from
        // data.getModule() instead of a fixed value.
        String jwtUserToken =data.getJwtUserToken();
        long timestamp = System.currentTimeMillis() / 1000;
        post
                .params("device", "UPAD", new boolean[0])
                .params("module", "EBAG_STUDENT", new boolean[0])
                .params("version", "v1.0", new boolean[0])
                .params("timestamp", String.valueOf(timestamp), new boolean[0]);
        if (TextUtils.isEmpty(jwtUserToken)){

            if (!TextUtils.isEmpty(data.getAccount())){
                post
                        .params("username", data.getAccount(), new boolean[0])
                        .params("password", data.getPassword(), new boolean[0]);
                post.params("jwtUserToken", "true", new boolean[0]);
            }else {
                //没有账号时用 accesstoken
                post. params("accesstoken", data.getUserToken(), new boolean[0]);
                post.params("jwtUserToken", "true", new boolean[0]);
            }
        }else {
            post. params("module", data.getModule(), new boolean[0]);
            post.params("jwtUserToken", jwtUserToken, new boolean[0]);
        }

        try {
            // Blocking call; it must run off the main thread, as it does in upFile and its
            // callees.
            okhttp3.Response response= post.execute();
            // Only an HTTP success with status 1 returns data. Any other status, JSON error or IO
            // error ends in the null at the end.
            if (response.isSuccessful()){
                String  body =response.body().string();
                try {
                    JSONObject jsonObject=new JSONObject(body);
                    if (jsonObject.getInt("status")==1){
                        jsonObject=jsonObject.getJSONObject("recordset");
                        String jwt =jsonObject.getString("jwt");
                        String jwtusertoken=jsonObject.optString("jwtUserToken");
                        data.setJwt(jwt);
                        data.setJwtUserToken(jwtusertoken);
                        // Returns the same JWTData instance that was passed in, now updated with
                        // the new jwt and token.
                        return data;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        return null;
    }


    //上传文件
    private  static ResultEntity upFile(Context context,String filePath){
        //先计算文件的md5
        String md5= MD5Utils.getMD5(new File(filePath));
        Log.e("FILEMD",filePath+"\n"+"\t"+md5);
        //先请求上传地址
        GetRequest<String> get = OkGo.<String>get(mUrl+"?user_id="+mUser_id)
                .tag(TAG);
        // The JWT goes into Authorization exactly as stored, with no scheme prefix added.
        get.headers("Authorization",mJwt);
        try {
            okhttp3.Response  response= get.execute();
            if (response.isSuccessful()){
                String  body= response.body().string();
                // An empty body falls through to the null at the end.
                if (!TextUtils.isEmpty(body)){
                    try {
                        JSONObject jsonObject=new JSONObject(body);
                        // A body without "status" throws here and is caught by the generic catch
                        // below, so it ends as null.
                        int status= jsonObject.getInt("status");
                        if (status==1){
                            jsonObject=jsonObject.getJSONObject("recordset");
                            Gson gson = new Gson();
                            // The recordset supplies the route type and the URLs and token used by
                            // the later steps.
                            AuthEntity authEntity = gson.fromJson(jsonObject.toString(), AuthEntity.class);
                            // upload_type selects the route. Types 1 and 2 first check by md5
                            // whether the file already exists and then go to OSS or to
                            // signature_info_veldatix. Type 3 posts straight to up2app_url. Any other
                            // value returns null.
                            if (authEntity.getUpload_type()==1){
                                //阿里云上传
                                return upLoadFileMd5(context,authEntity,filePath,md5,authEntity.getUpload_type());
                            }else if (authEntity.getUpload_type()==2){
                                //上传到 signature_info_veldatix 的地址
                                return upLoadFileMd5(context,authEntity,filePath,md5,authEntity.getUpload_type());
                            }else if (authEntity.getUpload_type()==3){
                                //veldatix 自己的上传
                                return  upLoad2AppUrl(context,authEntity,filePath);
                            }else {
                                return null;
                            }
                        }else if (status==-100 ||status==-101 ||status==-102){
                            // The refresh reads mUrl, so the credential request is repeated
                            // against the same endpoint using the new mJwt. This recursion repeats
                            // each time the server again reports expiry and a refresh succeeds.
                            mJwt= getJWT(context,mUserToken,mModule);
                            if (!TextUtils.isEmpty(mJwt)){
                                //登陆成功了
                                return upFile(context,filePath);
                            }else {
                                // A failed refresh has already sent the Logout broadcast; this
                                // result tells the caller to log out instead of returning null.
                                ResultEntity resultEntity=new ResultEntity();
                                resultEntity.setLogout(true);
                                return  resultEntity;
                            }
                        }
                    }catch (Exception e){
                        // Catches JSON, Gson and IO errors alike, so every one of them ends as
                        // null.
                        e.printStackTrace();
                    }

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    //直接上传到 up2app_url
    private static ResultEntity upLoad2AppUrl(Context context,AuthEntity authEntity,String filePath) {
        // addFileParams takes a list, so the single file is wrapped in one.
        List<File> filess = new ArrayList<>();
        filess.add(new File(filePath));
        // Multipart post of the file to up2app_url, together with the user id and the
        // mo_authority_token from the credential step.
        PostRequest<String> post = OkGo.<String>post(authEntity.getUp2app_url())
                .tag(TAG)
                .params("user_id",mUser_id)
                .params("mo_authority_token", authEntity.getMo_authority_token())
                .addFileParams("file",filess)
                .isMultipart(true);
        post.headers("Authorization",mJwt);
        //上传文件
        try {
            okhttp3.Response response=post.execute();
            if (response.isSuccessful()) {
                String body = response.body().string();
                // Gson maps the body into VeldatixEntity; status 1 wraps its recordset and the
                // local path in the result.
                VeldatixEntity veldatixEntity=new Gson().fromJson(body,VeldatixEntity.class);
                if (veldatixEntity.getStatus()==1){
                    ResultEntity resultEntity=new ResultEntity();
                    resultEntity.setResult(veldatixEntity.getRecordset());
                    resultEntity.setLocalFilePath(filePath);
                    return   resultEntity;
                }else if (veldatixEntity.getStatus()==-100||veldatixEntity.getStatus()==-101||veldatixEntity.getStatus()==-102){
                    mJwt= getJWT(context,mUserToken,mModule);
                    if (!TextUtils.isEmpty(mJwt)){
                        //登陆成功了重新走一次 上传文件的流程
                        return upLoad2AppUrl(context,authEntity,filePath);
                    }else {
                        ResultEntity resultEntity=new ResultEntity();
                        resultEntity.setLogout(true);
                        return  resultEntity;
                    }
                }
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        return  null;
    }


    //计算md5检测是否秒传成功
    private  static ResultEntity upLoadFileMd5(Context context,AuthEntity authEntity,String filePath,String md5,int uploadType){
        // Asks md5_url whether a file with this MD5 and name already exists on the server, so an
        // upload can be skipped.
        GetRequest<String>getmd5 = OkGo.<String>get(authEntity.getMd5_url()
                +"?user_id="+mUser_id
                +"&file_md5="+md5
                +"&file_name="+new File(filePath).getName()
                +"&mo_authority_token="+authEntity.getMo_authority_token()).tag(TAG);
        getmd5.headers("Authorization",mJwt);
        try {
            okhttp3.Response response=getmd5.execute();
            if (response.isSuccessful()) {
                String body = response.body().string();
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(body);
                    int status=jsonObject.getInt("status");
                    if (status==1){
                        jsonObject=jsonObject.getJSONObject("recordset");
                        JSONObject fileInfoJson =null;
                        boolean hasFileinfo =false;
                        try {
                            //如果有这个节点，就说明服务器上已经有这个文件了
                             fileInfoJson =   jsonObject.getJSONObject("file_info");
                             hasFileinfo =true ;
                       }catch (JSONException e){
                            //如果捕获到异常 说明没有这个节点  就是没有这个文件
                            e.printStackTrace();

                        }
                       //如果有这个节点 说明有这个文件 那就不用在上传了
                        if (hasFileinfo){
                            // Builds the result from file_info alone, with no upload. getString
                            // and getLong throw on a missing field, which the outer catch turns
                            // into null.
                            ResultEntity resultEntity=new ResultEntity();
                            resultEntity.setFile_name(fileInfoJson.getString("file_name"));
                            resultEntity.setFile_size(fileInfoJson.getLong("file_size"));
                            resultEntity.setHost_oss(fileInfoJson.getString("host_oss"));
                            resultEntity.setHost_static(fileInfoJson.getString("host_static"));
                            resultEntity.setMd5(fileInfoJson.getString("md5"));
                            resultEntity.setPath_physical(fileInfoJson.getString("path_physical"));
                            resultEntity.setPath_virtual(fileInfoJson.getString("path_virtual"));
                            resultEntity.setLocalFilePath(filePath);
                            return  resultEntity;
                        }else {
                            //文件没有找到  走  上传的流程.
                            try {
                                //两个签名节点都必须存在
                                jsonObject.getJSONObject("signature_info_ali");
                                jsonObject.getJSONObject("signature_info_veldatix");
                                Gson gson = new Gson();
                                // Gson reads the whole recordset, so both upload routes get
                                // signature data from the same object.
                                FileRecordsetEntity veldatix = gson.fromJson(jsonObject.toString(), FileRecordsetEntity.class);
                            // An uploadType other than 1 or 2 leaves the try without returning and
                            // ends as null; upFile only passes 1 or 2.
                            if (uploadType==1){
                                return  upLoadAli(context,veldatix,filePath,md5,authEntity.getMo_authority_token());
                            }else if (uploadType==2){
                                return upLoadVeldatix(context,veldatix,filePath,authEntity.getMo_authority_token());
                            }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }else if (status==-100||status==-101||status==-102){
                        // The retry recomputes nothing: it repeats only the MD5 lookup with the
                        // new mJwt and the same md5.
                        mJwt= getJWT(context,mUserToken,mModule);
                        if (!TextUtils.isEmpty(mJwt)){
                            //登陆成功了
                            return  upLoadFileMd5(context,authEntity,filePath,md5,uploadType);
                        }else {
                            ResultEntity resultEntity=new ResultEntity();
                            resultEntity.setLogout(true);
                            return  resultEntity;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }catch (IOException e){
            e.printStackTrace();
        }
        return  null;
    }

    //上传到anoah
    private static ResultEntity upLoadVeldatix(Context context,FileRecordsetEntity veldatix,String filePath,String moAuthorityToken) {
        List<File> fileList = new ArrayList<>();
        fileList.add(new File(filePath));
        // Multipart post to the host given in signature_info_veldatix, using the same fields as
        // upLoad2AppUrl.
        PostRequest<String> post = OkGo.<String>post(veldatix.getSignature_info_veldatix().getHost())
                .tag(TAG)
                .params("user_id",mUser_id)
                .params("mo_authority_token", moAuthorityToken)
                .addFileParams("file",fileList)
                .isMultipart(true);
        post.headers("Authorization",mJwt);
        //上传文件
        try {
            okhttp3.Response response=post.execute();
            if (response.isSuccessful()) {
                String body = response.body().string();
                VeldatixEntity veldatixEntity=new Gson().fromJson(body,VeldatixEntity.class);
                if (veldatixEntity.getStatus()==1){
                    ResultEntity resultEntity=new ResultEntity();
                    resultEntity.setResult(veldatixEntity.getRecordset());
                    resultEntity.setLocalFilePath(filePath);
                    return   resultEntity;
                }else if (veldatixEntity.getStatus()==-100||veldatixEntity.getStatus()==-101||veldatixEntity.getStatus()==-102){
                    mJwt= getJWT(context,mUserToken,mModule);
                    if (!TextUtils.isEmpty(mJwt)){
                        //登陆成功了重新走一次 上传文件的流程
                        return upLoadVeldatix(context,veldatix,filePath,moAuthorityToken);
                    }else {
                        ResultEntity resultEntity=new ResultEntity();
                        resultEntity.setLogout(true);
                        return  resultEntity;
                    }

                }
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        return  null;
    }

    //上传到阿里
    private static  ResultEntity upLoadAli(Context context,FileRecordsetEntity veldatix,String filePath,String md5,String moAuthorityToken){
        ArrayList<File> fileList = new ArrayList<>();
        fileList.add(new File(filePath));
        FileRecordsetEntity.SignatureInfoAliBean signatureInfoAli = veldatix.getSignature_info_ali();
        // OSS form fields: key is the full object name, and policy, OSSAccessKeyId and signature
        // come from the server-issued signature, so no key is held on the device.
        PostRequest<String> post = OkGo.<String>post(signatureInfoAli.getHost())
                .tag(TAG)
                .params("key",signatureInfoAli.getObject_full())
                .params("policy", signatureInfoAli.getPolicy())
                .params("OSSAccessKeyId", signatureInfoAli.getAccessid())
                .params("signature", signatureInfoAli.getSignature())
                .params("success_action_status", "200")
                .addFileParams("file", fileList)
                .isMultipart(true);
        post.headers("Authorization",mJwt);
        //对oss的地址发起 post 请求
        // 先上传到阿里
        try {
            okhttp3.Response response= post.execute();
            // isSuccessful accepts any 2xx status, so requiring exactly 200 rejects other success
            // codes. There is no expiry handling here: a failure returns null.
            if (response.isSuccessful()&&response.code()==200){
                //告诉服务器 阿里云的文件已经传完了
               return finishUpload(context,veldatix,filePath,md5,moAuthorityToken);
            }

        }catch (IOException e){
            e.printStackTrace();
        }


        return  null;
    }


    //回调服务器接口 阿里云已上传完成
    private  static ResultEntity finishUpload(Context context,FileRecordsetEntity veldatix,String filePath,String md5,String moAuthorityToken) {
        // Tells ali_finish_url that the OSS upload is done, identifying it by md5,
        // signature_info_token and file name.
        GetRequest<String> get = OkGo.<String>get(veldatix.getAli_finish_url()
                +"?file_md5="+md5
                +"&signature_info_token="+veldatix.getSignature_info_token()
                +"&file_name="+new File(filePath).getName()
                +"&user_id="+mUser_id
                +"&mo_authority_token="+moAuthorityToken).tag(TAG);
        get.headers("Authorization",mJwt);
        try {
            okhttp3.Response getResponse= get.execute();
            if (getResponse.isSuccessful()){
                String finishBody = getResponse.body().string();
               FinishResultEntity finishResultEntity=new Gson().fromJson(finishBody,FinishResultEntity.class);
               // Status 1 returns the server's recordset for the file now stored on OSS.
               if (finishResultEntity.getStatus()==1){
                   ResultEntity resultEntity=new ResultEntity();
                   resultEntity.setResult(finishResultEntity.getRecordset());
                   resultEntity.setLocalFilePath(filePath);
                   return   resultEntity;
               }else if (finishResultEntity.getStatus()==-100||finishResultEntity.getStatus()==-101||finishResultEntity.getStatus()==-102){
                   // After a refresh, only this finish call is repeated; the file already on OSS
                   // is not uploaded again.
                   mJwt= getJWT(context,mUserToken,mModule);
                   if (!TextUtils.isEmpty(mJwt)){
                       //登陆成功了重新走一次 上传文件的流程
                       return  finishUpload(context,veldatix,filePath,md5,moAuthorityToken);
                   }else {
                       ResultEntity resultEntity=new ResultEntity();
                       resultEntity.setLogout(true);
                       return  resultEntity;
                   }

               }
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        return  null;
    }




    //获取jwt  -100、-101 或者 -102 的时候 说明 jwt过期了 需要 重新获取.
    private static String getJWT(Context context,String jwtUserToken,String module){
          // Only the token and the module are set, so the accesstoken and account fields of this
          // JWTData are left unset.
          JWTData jwtData=new JWTData();
          jwtData.setJwtUserToken(jwtUserToken);
          jwtData.setModule(module);

        // Only the scheme and host of mUrl are kept; its path and query are dropped and
        // /yxp_jwt/get/ is appended.
        JWTData data= syncGetJWT(Uri.parse(mUrl).getScheme()+"://"+Uri.parse(mUrl).getHost()+"/yxp_jwt/get/"
                ,jwtData);
        // Success broadcasts Refresh and returns the new jwt. Failure broadcasts Logout and
        // returns null, which each caller turns into a ResultEntity with logout set.
        if (data!=null){
            sendRefreshBroadCast(context);
            return data.getJwt();
        }else {
            sendLogoutBroadCast(context);
        }

        return null;

    }

    /**
     * Sends an implicit broadcast that names no target package, so it reaches any receiver
     * registered for this action.
     */
    private static void sendRefreshBroadCast(Context mContext){
        Intent intent = new Intent();
        intent.setAction(Refresh_Action);
        String MESSAGE = "Refresh";
        intent.putExtra("msg", MESSAGE);
        mContext.sendBroadcast(intent);
    }

    /**
     * Built like the refresh broadcast, but with the Logout action and message.
     */
    private static void sendLogoutBroadCast(Context mContext){
        Intent intent = new Intent();
        intent.setAction(Logout_Action);
        String MESSAGE = "Logout";
        intent.putExtra("msg", MESSAGE);
        mContext.sendBroadcast(intent);
    }




}
