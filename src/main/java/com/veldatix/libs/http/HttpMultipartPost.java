/*
 * Runs a multipart/form-data POST as an AsyncTask and reports the upload's progress and result.
 * doInBackground starts a watchdog thread and then sends the request. The watchdog shares
 * touchTime, progress, exit and aborted with the entity's progress callback. Each callback
 * refreshes touchTime. After 3 seconds without one the watchdog publishes placeholder progress,
 * and after 30 seconds it aborts the request. The background result is either the response body or
 * a JSON object with an "exception" key, and onPostExecute routes on that key to the result
 * listener.
 */
package com.veldatix.libs.http;

import android.os.AsyncTask;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpMultipartPost extends AsyncTask<Void, Integer, String> {
    /**
     * The same boundary goes into the entity and the Content-Type header, so the two must stay
     * equal.
     */
    private final static String BOUNDARY = "----ThIs_Is_tHe_veldaTixCZuPloadRY_$";
    private String url;
    private String input_name;
    /**
     * The constructor replaces this with "UTF-8" when an empty or null encoding is passed; it is
     * used as the charset of the multipart entity.
     */
    private String encode = "UTF-8";
    private HttpParams httpParameters;
    private HttpClient httpClient;
    private HttpContext httpContext;
    private HttpPost httpPost;
    private String [] files;
    private FormBodyPart [] parts;
    /**
     * Ends the watchdog loop; it is set in the finally block of doInBackground, in onCancelled and
     * in finalize.
     */
    private boolean exit = false;
    private OnProgressListener onProgressListener;
    
    private OnPostResultListener onPostResultListener;
    /**
     * Time of the last progress callback, read by the watchdog to measure silence; written from
     * both threads.
     */
    private long touchTime = 0;
    /**
     * Set when the watchdog aborts the request, so the catch block reports a connect timeout
     * instead of the exception that the abort caused.
     */
    private boolean aborted = false;

    /**
     * Progress in tenths of a percent, from 0 to 1000; the watchdog republishes the last value
     * when no callback arrives.
     */
    private long progress = 0;
    /**
     * Content length of the whole entity, the divisor for progress and the time estimates.
     */
    private long totalSize;
    
    public interface OnProgressListener {
        /**
         * The watchdog's placeholder call passes speed 0 and Integer.MAX_VALUE for both times;
         * real calls pass values from the transfer callback.
         */
        public void onProgress(Integer progress, Integer speed, Integer total_time, Integer remain_time);
    }
    
    /**
     * onError receives results that parse as JSON with an "exception" key; onSuccess receives all
     * others.
     */
    public interface OnPostResultListener {
        public void onSuccess(String result);
        public void onError(String result);
    }

    /**
     * Null entries in files are skipped, and parts may be null. Only the HTTP objects are built
     * here; nothing is sent until the task executes.
     */
    public HttpMultipartPost(String url, String files[],String input_name, String encode, FormBodyPart... parts) {
        this.url=url;
        this.files = files;
        this.input_name = input_name;
        this.parts = parts;
        this.encode = StringUtils.isEmpty(encode) ? "UTF-8" : encode;

        httpParameters = new BasicHttpParams();
        // Connect and socket timeouts of 30000 ms; separate from the watchdog's own 30-second
        // abort on missing progress.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        HttpConnectionParams.setSocketBufferSize(httpParameters, 419600);

        httpClient = new DefaultHttpClient(httpParameters);
        httpContext = new BasicHttpContext();
        httpPost = new HttpPost(url);
    }
    
    @Override
    protected void onCancelled() {
        Debug.i();
        exit = true;
        super.onCancelled();
    }
    
    @Override
    protected void finalize() throws Throwable {
        Debug.i();
        exit = true;
        aborted = true;
        super.finalize();
    }

    @Override
    protected void onPreExecute() {
        // onPreExecute runs on the thread that calls execute, so this exception reaches that
        // caller and the upload never starts.
        if (!URLUtil.isNetworkUrl(url)) {
            throw new IllegalArgumentException("unvalid url for post!");
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        // Watchdog thread that polls once a second until exit is set.
        new Thread()
        {
            @Override
            public void run()
            {
                Debug.i("Thread "+this.getId()+" start.");
                // touchTime starts at thread start, so the 30-second limit also covers a request
                // that never reports any progress.
                touchTime = System.currentTimeMillis();
                while (!exit)
                {
                 try
                  {
                    long now_time = System.currentTimeMillis();
                    // Aborting makes httpClient.execute throw; the aborted flag, set first, turns
                    // that into the timeout message.
                    if (now_time-touchTime>1000*30) //超过30秒没有心跳
                    {
                      Debug.i("abort http !");
                      aborted = true;
                      httpPost.abort();
                      break;
                    }
                    
                    // Repeats every second while silent, which lets the listener refresh without
                    // new byte counts.
                    if (now_time-touchTime>3000) //超过3秒没有心跳
                    {   //没有传输进度，发送一个无效进度
                        publishProgress((int)progress,0,Integer.MAX_VALUE,Integer.MAX_VALUE);
                    }
                    // Exceptions, interruption included, are swallowed so the loop continues until
                    // exit or the abort.
                    sleep(1000);
                  }catch (Exception e)
                  {
                  }
                }
                
                Debug.i("Thread "+this.getId()+" exit.");
            }
        }.start();
        
        try {
            CustomMultiPartEntity entity = new CustomMultiPartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE,
                    BOUNDARY, Charset.forName(encode),
                    new CustomMultiPartEntity.ProgressListener() {
                        public void transferred(long num, float speed) {
                            // Clamping keeps the divisions below from exploding when speed is zero
                            // or tiny.
                            if (speed < 0.1)
                                speed = 0.1f;
                            touchTime = System.currentTimeMillis();
                            // Example: totalSize 1000, num 400, speed 100 give total_time 10,
                            // remain_time 6 and progress 400, that is 40.0%.
                            int total_time = (int) (totalSize/ speed);
                            int remain_time = (int) ((totalSize - num) / speed);
                            progress = 10 * 100 * num / totalSize;
                            Debug.i("totalTime=" + total_time + ", remainTime="
                                    + remain_time);

                            publishProgress((int) progress, (int) speed,
                                    total_time, remain_time);
                        }
                    });
            
            // The first slot uses input_name and later slots add their index, so inputs "file"
            // with three files give "file", "file1", "file2"; a null slot leaves a gap instead of
            // renumbering.
            for(int index = 0 ;index < files.length; index++){
                String file = files[index];
                if (file == null)
                    continue;
                File fl = new File(file);
                String type = "application/octet-stream";
                // The MIME type is guessed from the file name's extension by the platform's name
                // map, falling back to application/octet-stream.
                String contentType =URLConnection.getFileNameMap().getContentTypeFor(file);
                if (contentType!=null)
                  type=contentType;
                if (index == 0){
                    entity.addPart(input_name, new FileBody(fl, type));
                }else{
                    entity.addPart(input_name+index, new FileBody(fl, type));
                }
            }
            
            // Extra form parts are appended after all file parts.
            if (parts != null) {
                for (FormBodyPart part : parts) {
                    entity.addPart(part);
                }
            }

            // Read after every part is added so it covers the full body; it must be set before
            // execute, because the callback divides by it.
            totalSize = entity.getContentLength();
            httpPost.setEntity(entity);
            httpPost.addHeader("Content-Type",
                    "multipart/form-data; boundary=" + BOUNDARY);
            HttpResponse httpResponse = httpClient
                    .execute(httpPost, httpContext);

            int ret_code = httpResponse.getStatusLine().getStatusCode();
            Debug.i("retCode=" + ret_code);

            // The body is decoded with the platform default charset, and lines are joined without
            // their newlines.
            if (ret_code == 200) {
                InputStream is = httpResponse.getEntity().getContent();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(is));
                String line;
                StringBuffer sb = new StringBuffer();
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                return sb.toString();
            } else {
                // A non-200 status carries the status code and reason phrase under "exception", so
                // onPostExecute reports it through onError.
                return "{\"msg\":\"post failed!\",\"exception\":"
                        + JSONObject.quote(ret_code + ":" + httpResponse.getStatusLine().getReasonPhrase()) + "}";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The abort surfaces as some I/O exception, so a fixed ConnectException text replaces
            // it when the watchdog caused it.
            if (aborted)
            {
                Exception exp = new ConnectException("connect timeout");
                return "{\"msg\":\"post failed!\",\"exception\":\""+ exp.getClass()+":"+exp.getMessage()+"\"}";
            }
            // The message text takes the form "class <exception class>:<message>", because the
            // Class object's string form is concatenated.
            return "{\"msg\":\"post failed!\",\"exception\":\""+ e.getClass()+":"+e.getMessage()+"\"}";
        }finally{
            // Runs on every path: it stops the watchdog and releases the connection, ignoring any
            // error from the abort.
            exit = true;
            try {
                httpPost.abort();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (onProgressListener != null) {
            // The array order matches every publishProgress call: progress, speed, total time,
            // remaining time.
            onProgressListener.onProgress(values[0], values[1],values[2], values[3]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        Debug.i(result);
        if (onPostResultListener != null) {
            try {
                // A body that is not a JSON object throws JSONException and is then passed to
                // onSuccess like any body without an "exception" key.
                JSONObject obj = new JSONObject(result);
                String tmp = obj.optString("exception",null);
                if (tmp != null)
                {
                    onPostResultListener.onError(result);
                    return;
                }
            } catch (JSONException e) {
            }
            onPostResultListener.onSuccess(result);
        }
    }

    public void setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    public void setOnPostResultListener(
            OnPostResultListener onPostResultListener) {
        this.onPostResultListener = onPostResultListener;
    }

}
