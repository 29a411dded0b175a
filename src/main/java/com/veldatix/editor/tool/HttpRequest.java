/*
 * Performs blocking HTTP calls that return the response body as a string, plus an image download
 * that decodes to a Bitmap. GET requests first sleep a random 50 to 149 ms. They then pass through
 * convertToCache, which may rewrite a query-style URL into a path ending in .api, and are retried
 * up to five times. POST helpers either retry five times or make one attempt, and send form fields
 * encoded as UTF-8. Any status other than 200 counts as a failure whose message is the response
 * body. Timeouts are given in seconds and multiplied by 1000, and each request method builds its
 * own DefaultHttpClient, so no cookies carry from one call to the next.
 */
package com.veldatix.editor.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpRequest{

	/**
	 * Static, so one handler set through setHandler is shared by every caller of this class.
	 */
	private static Handler mHandler;
	/**
	 * Api names whose requests convertToCache rewrites; a URL is rewritten only when its first
	 * query value appears here.
	 */
	static ArrayList<String> cachedApi= new ArrayList<String>(); 
	private static String HTTPLOCK = "http_lock";
	public static void setHandler(Handler stHandler){
		mHandler = stHandler;
	}

	/**
	 * Pairs a URL with a type. The type starts at 0, which matches neither GET_COOKIE nor
	 * SET_COOKIE, so the cookie branches in readContentFromGet run only after type is changed.
	 */
	static class URLData{
		public static final int GET_COOKIE = 1;
		public static final int SET_COOKIE = 2;
		String url;
		int type;
		public URLData (String url) {
			this.url = url ;
			type = 0 ;
		}
	}

	static String convertToCache(URLData xx){
		
		String url = xx.url;
		// The regex splits on the literal "?q=" or on each "&". ts[1] is therefore the text
		// between "?q=" and the next "&", or the piece after the first "&" when there is no "?q=".
		String [] ts  = url.split("(\\?q=)|(&)");
		if(ts.length>1){
			String  api = ts[1];
			if(cachedApi.contains(api)){
				url = xx.url.replaceAll("\\?q=", "").replaceAll("&", "/_").replaceAll("=", "_/")+".api";
			}

			// xx.url is written back whenever a separator was found, even if the URL was not
			// rewritten.
			xx.url =url ;
		} 
		return url;

	}

	/**
	 * Sends a POST with no body and sets only a connection timeout, so a slow read is not bounded
	 * by timeout. It returns the body on 200; otherwise it logs the body and returns null.
	 */
	public static String postRecord(String url,int timeout) throws Exception{

		HttpPost request_post = new HttpPost(url);
		DDebug.debugLog(url);
		HttpResponse httpResponse; 
		BasicHttpParams param = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(param, timeout*1000);
		DefaultHttpClient defaultHttpClient = new  DefaultHttpClient(param);

		httpResponse = defaultHttpClient.execute(request_post);

		int code = httpResponse.getStatusLine().getStatusCode();
		DDebug.debugLog("http post return code:"+code);
		if(code==200){
			return EntityUtils.toString(httpResponse.getEntity());

		}else{
			DDebug.debugLog("http post return message:"+EntityUtils.toString(httpResponse.getEntity()));
		}



		return null;
	}

	public static String readContentFromPost(String url,List<NameValuePair> queryString) throws Exception{

		 
		// Delegates with no context and a 5 second timeout.
		return readContentFromPost(null,url, queryString , 5);
		

	}
	public static String readContentFromPost(String url,List<NameValuePair> queryString,int timeout) throws Exception{

		 
		// Same as the two-argument form, but with a caller-chosen timeout in seconds.
		return readContentFromPost(null,url, queryString , timeout);
		

	}



	/**
	 * Tries up to five times. A 200 breaks out with the body; a non-200 or an exception is
	 * recorded, and the next attempt begins.
	 */
	public static String readContentFromPost(Context context,String url,List<NameValuePair> queryString,int timeout) throws Exception{

		HttpPost request_post = new HttpPost(url);

		DDebug.debugLog(url);
		HttpResponse httpResponse; 
		String rev = "";
		Exception exp = null;
		for(int i=0;i < 5 ;i++){
			DDebug.debugLog("try times:"+i);
			// rev and exp are reset at the start of each attempt. A success therefore leaves exp
			// null, and only the last attempt's failure is thrown. Example: attempts 0 to 3 fail
			// and attempt 4 gets a 200, so the body is returned.
			rev = "";
			exp = null;
			try{

				// The entity is set again on the same HttpPost each attempt, replacing the
				// previous one.
				request_post.setEntity(new UrlEncodedFormEntity(queryString,"UTF-8"));

				BasicHttpParams param = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(param, timeout*1000);
				// Unlike postRecord(String,int), this also bounds each socket read by the same
				// timeout.
				HttpConnectionParams.setSoTimeout(param, timeout*1000);

				DefaultHttpClient defaultHttpClient = new  DefaultHttpClient(param);
				httpResponse = defaultHttpClient.execute(request_post);

				int code = httpResponse.getStatusLine().getStatusCode();
				if(code==200){
					rev = EntityUtils.toString(httpResponse.getEntity());
					break;
				}else{
					exp = new Exception(EntityUtils.toString(httpResponse.getEntity()));
				}

			}catch(Exception ee){
				exp = ee;
				ee.printStackTrace(); 
			}
			DDebug.debugLog("return:\""+rev+"\"");
		}


		if (exp != null) {
			throw exp;
		}

		return rev;


	}

	/**
	 * Turns the top-level keys of a JSON object into form fields, so {"a":1,"b":"x"} posts
	 * a=1&b=x. If parsing fails, the stack trace is printed and whatever fields were collected
	 * (possibly none) are still sent.
	 */
	public static String postRecord(Context context,String url,String value,int timeout) throws Exception{


		List<NameValuePair> queryString = new ArrayList<NameValuePair>();

		try{
			JSONObject jsObj = new JSONObject(value);

			JSONArray names = jsObj.names();
			for (int i = 0; i < names.length(); i++) { 
				queryString.add(new   BasicNameValuePair(names.getString(i), jsObj.getString(names.getString(i))));

			} 



		}catch(Exception e){
			e.printStackTrace();
		}


		return readContentFromPost(  context,url, queryString, timeout,true);

	}

	/**
	 * Makes a single attempt. When sendData is false, no body is attached, and queryString is not
	 * read.
	 */
	public static String readContentFromPost(Context context,String url,List<NameValuePair> queryString,int timeout,boolean sendData) throws Exception{

		HttpPost request_post = new HttpPost(url);

		DDebug.debugLog(url);
		HttpResponse httpResponse; 
		String rev = "";
		Exception exp = null;

		{
			rev = "";
			exp = null;
			try{

				if(sendData){
					request_post.setEntity(new UrlEncodedFormEntity(queryString,"UTF-8"));
				}
				

				BasicHttpParams param = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(param, timeout*1000);
				HttpConnectionParams.setSoTimeout(param, timeout*1000);

				DefaultHttpClient defaultHttpClient = new  DefaultHttpClient(param);
				httpResponse = defaultHttpClient.execute(request_post);

				int code = httpResponse.getStatusLine().getStatusCode();
				if(code==200){
					rev = EntityUtils.toString(httpResponse.getEntity());
				}else{
					exp = new Exception(EntityUtils.toString(httpResponse.getEntity()));
				}

			}catch(Exception ee){
				exp = ee;
				ee.printStackTrace(); 
			}finally{
				DDebug.debugLog("return:\""+rev+"\"");
			}
		}


		if (exp != null) {
			throw exp;
		}

		return rev;


	}


	public static String readContentFromGet ( String url  ) throws Exception 
	{

		// Default timeout is 15 seconds.
		return readContentFromGet(null ,  url, 15 );
		
	}
	
	public static String readContentFromGet ( String url  , int timeout) throws Exception 
	{

		return readContentFromGet(null ,  url,  timeout );
		
	}
	
	
	
	public static String readContentFromGet (  Context context,String url  , int timeout) throws Exception 
	{
		if(url==null){
			throw new Exception("request url is null");
		}
		// nextInt(100) yields 0 to 99, so the wait is 50 to 149 ms.
		int waite = 50 + (new Random()).nextInt(100) ;
		DDebug.debugLog("waite="+waite);
		Thread.sleep(waite);
		URLData xx = new URLData(url) ;
		// May also overwrite xx.url with the rewritten form.
		String url1 = convertToCache(xx );
		DDebug.debugLog(url1);
		BasicHttpParams param = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(param, timeout*1000);
		// Only the connection timeout is set here. The one client serves all attempts, so cookies
		// stored from an earlier response go out with later attempts of this call.
		DefaultHttpClient defaultHttpClient = new  DefaultHttpClient(param);
		HttpGet request_get = new HttpGet(url1) ;
		String  rev ="";
		Exception  ex = null;
		// Up to 5 attempts share one client and one request. A 200 returns immediately. A non-200
		// on the last attempt shuts down the connection manager, and the last recorded
		// exception is thrown.
		for(int i=0 ;i < 5  ;i ++) {
			Exception  ee = null;
			DDebug.debugLog("try times:"+i+", "+url1);
			try{
				if(xx.type == URLData.SET_COOKIE){
					request_get.addHeader("cookie","xx=xx;");  
				}
				HttpResponse httpResponse = defaultHttpClient.execute(request_get);
				int code = httpResponse.getStatusLine().getStatusCode();
				if(code ==200){
					rev = EntityUtils.toString(httpResponse.getEntity());
					if(xx.type == URLData.GET_COOKIE){
						// After a 200, logs every cookie held in this client's store.
						List<Cookie> cookies = defaultHttpClient.getCookieStore().getCookies();   
						if (!cookies.isEmpty()) {   
							for (int z=0; z < cookies.size() ; z++) {
								DDebug.debugLog("----------------domain="+cookies.get(z).getDomain());
								DDebug.debugLog("----------------path="+cookies.get(z).getPath());
								DDebug.debugLog("----------------name="+cookies.get(z).getName());
								DDebug.debugLog("----------------value="+cookies.get(z).getValue());
								DDebug.debugLog("----------------comment="+cookies.get(z).getComment());
								DDebug.debugLog("----------------commenturl="+cookies.get(z).getCommentURL());
							}
						}
					}


					return rev;

				} else{
					ee = new Exception(EntityUtils.toString(httpResponse.getEntity()));
					if(i == 4){
						defaultHttpClient.getConnectionManager().shutdown();
					}
					ex = ee;
				}

			} catch (Exception eee){
				// Exceptions from execute or from reading the body are recorded, and the loop
				// moves on to the next attempt.
				ex = eee;
				
			}
		}


		if (ex != null) {
			throw ex;
		}

		return rev;


	}


	/**
	 * Reads the whole response into memory, then decodes it. Any exception from connecting,
	 * reading or decoding is held until the stream, buffer and connection are released, then
	 * rethrown.
	 */
	public static Bitmap loadBitmap( String url  , int timeout) throws Exception
	{
		URL theurl = null;  
		HttpURLConnection yc = null ;
		ByteArrayOutputStream osr = null;

		InputStream is = null;


		Bitmap btp  = null;



		Exception ex = null;
		try{

			theurl = new URL(url);  
			yc = (HttpURLConnection) theurl.openConnection();  
			yc.setConnectTimeout(timeout*1000);
			yc.setReadTimeout(timeout*1000);
			yc.connect();

			is = yc.getInputStream();

			osr = new ByteArrayOutputStream();

			try{
				// Reads in 8 KB chunks until read returns -1, so the full image is buffered before
				// decoding.
				int bufsize = 1024*8;
				byte[] buf = new byte[bufsize];
				int readlen = 0;
				while( ( readlen = is.read(buf , 0 ,bufsize )) != -1  ){
					osr.write( buf , 0 , readlen );
				}
				osr.flush();

				byte[] bytearray = osr.toByteArray();

				// decodeByteArray returns null for bytes it cannot decode, so a null result with
				// no exception means the data was not a decodable image.
				btp  =BitmapFactory.decodeByteArray(bytearray , 0, bytearray.length,new BitmapFactory.Options());



			}catch( Exception e1 ){
				DDebug.debugLog(e1.getMessage());
				ex = e1;
			}




		}catch(Exception e){
			DDebug.debugLog(e.getMessage());
			ex = e;
		}finally{
			
			// Runs even after a failure. Each resource is released only if it was created before
			// the failure.
			if(is!=null){
				is.close();
			}

			if(osr!=null){
				osr.close();
			}

			if(yc!=null){
				yc.disconnect();
			}

		}


		if(ex!=null){
			throw ex;
		}

		return btp;


	}

	@Deprecated
	public static String readContentFromGet_ORIG (  Context context,String url  , int timeout) throws Exception 
	{
		// Returns an empty string regardless of its arguments.
		return "";

	}

}
