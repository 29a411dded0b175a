/*
 * Runs background uploads for a web page and reports their progress by ID. Each audio record is
 * uploaded as an MP3, then a thumbnail, then a JSON record; each image is uploaded as a full and a
 * small JPEG, with optional text recognition. One shared instance holds both in-memory maps, keyed
 * by UUID strings. Add methods register an entry, and status getters let the caller poll,
 * restarting an upload whose entry is unsent or failed. Worker threads write status, URLs and IDs
 * back into the entry objects, so most getters return "", 0 or -1 until status reaches 2.
 * initImagePostUrl must be called before images are added, or their uploads fail at once.
 */
package com.veldatix.editor.tool;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.veldatix.lame.UploadUtil;
import com.hanvon.OcrOnline;
import com.hanvon.ocrnew;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AskUtil {
	private  Context  mContext ;
	/**
	 * Lazily created singleton; the context passed on the first getInstance call is the one used
	 * for every cache path, service start and broadcast afterwards.
	 */
	private static AskUtil mAskUtil = null ;
	
	private AskUtil(Context context ){
		mContext = context ;
	}
	
	/**
	 * Later calls ignore their context argument because the instance already exists.
	 */
	public static AskUtil getInstance(Context context){
		if(mAskUtil == null ){
			mAskUtil = new AskUtil(context);
		}
		return mAskUtil ;
	}

	
	public String getPlatform(){
		return "android";
	}

    /**
     * 获得扩展存储卡路径
     * 
     * @return
     */
    public String getDiskRootPath() {
        // A trailing slash is added so callers can append file names directly, e.g.
        // "/storage/emulated/0" becomes "/storage/emulated/0/".
        String sdPath = Environment.getExternalStorageDirectory().toString();
        
        if(!sdPath.endsWith("/")){
            sdPath += "/";
        }

        return sdPath;
    }
    
    /**
     * 获得预置根目录
     * 
     * @return
     */
    public String getPresetRootPath(Context context) {
        return UtilTool.getMainDir(context);
    }
	
	public boolean isNetConnect(){
		return UtilTool.isConnected(mContext);
	}
	
	public String machineMode(){
		return UtilTool.getMachineMode();
	}

    /**
     * The mode lives in a static field on UtilTool, so setWorkMode changes it for the whole
     * process, not just this instance.
     */
    public String workmode(){
        return UtilTool.WORK_MODE;
    }

    public void setWorkMode (String WORK_MODE){
        UtilTool.WORK_MODE = WORK_MODE;
    }

    /**
     * 音频S8S 数据结构
     */
    private class S8sData{
    	/**
    	 * Per-record state for one audio upload. mp3_url, thumb_url and s8s_id are filled in by
    	 * the worker thread as each step succeeds; thumb_url is never initialised, so it stays
    	 * null until the thumbnail step succeeds.
    	 */
    	private String mp3_path ;
    	private String mp3_api;
    	private String mp3_url;
    	public  String thumb_url;
    	public String thumb_image;
    	private String s8s_api;
    	private String s8s_data;
    	private int s8s_id ;
    	public int status  = 0 ;   //-1:错误    0:未传    1:传输中     2:传输完成
    	
    	public S8sData(String _mp3_path,String _s8s_data,String _s8s_api,String _mp3_api){
    		 mp3_path = _mp3_path.replace("file://", "");
    		 mp3_url = "";
    		 thumb_image = "" ;
    		 mp3_api    = _mp3_api;
    		 s8s_data   = _s8s_data;
    		 s8s_api    = _s8s_api;
    		 s8s_id     = 0;
    		 status     = 0;
    	}
    }
    
    //上传图片数据结构
    private class ImageData{
    	/**
    	 * path is the cache directory plus uuid with no extension; the ".jpg", "-small.jpg" and
    	 * "-old.jpg" suffixes are added where each file is used.
    	 */
    	private String uuid ; //对应该图片的唯一ID
    	private int status;    //-1:错误 0:未传 1:传输中 2:传输完成
    	private int width;
    	private int height;
    	private String path ;
    	private String img_url;
    	private String img_id ;
    	private String ocr_str = "";
    	boolean  bocr = false ;
    	private boolean ocrflag = false ;			//ocr识别是否完成
    	private long ocr_time = 0 ;				//识别时间
    	
    	/**
    	 * Building an entry starts the work at once: the upload thread is launched, and the OCR
    	 * thread too if bocr is set. Otherwise ocrflag is set immediately, so getImageStatus can
    	 * report 2 without waiting for recognition.
    	 */
    	public ImageData(String _uuid, int _width,int _height,boolean _bocr){
    		uuid    = _uuid;
    		status  = 0 ;
    		width   = _width;
    		height  = _height;
    		img_url = "";
    		img_id  = "";
    		bocr =     _bocr;
    		path   = UtilTool.getCacheDir(mContext)+uuid;
    		File file=new File(path+".jpg");
            // This -1 is overwritten by postImageFile, which sets status 1 and then checks both
            // JPEGs itself.
            if(!file.exists()){
            	status  =  -1;
            }
            
     	    postImageFile(this);
     	    
          //如果需要识别,开始识别
     	    if(bocr){
     	    	ocrImage(this);
     	    }
     	    else{
     	    	ocrflag = true ;
     	    }
    	}
    }
    
	/**
	 * Only ever grows; entries are looked up by the UUID returned from addS8SData.
	 */
	private HashMap<String, S8sData> sbsDataMap = new HashMap<String, S8sData>();	//音频S8S 数据
	/***
	 * 添加一个S8S数据到队列
	 * 音频取自缓存目录下的 askrecord.mp3, 并以生成的UUID重命名
	 * @param s8s_data   S8S内容
	 * @param _mp3_api   音频地址
	 * @param _s8s_api   S8S地址
	 * @param thumb_image 缩小图
	 * @return    返回为不为""则表示放入到队列,为NULL 或"" 则添加失败
	 */
	public String addS8SData(String s8s_data,String _mp3_api,String _s8s_api,String thumb_image){
		// A new UUID is drawn until it is not already a key, so an existing record is never
		// replaced.
		String _uuie = UUID.randomUUID().toString();
		while(sbsDataMap.containsKey(_uuie)){
			_uuie = UUID.randomUUID().toString();
		}
		
		// The source recording always has this fixed name. Renaming moves it away, so a second
		// call without a new recording finds no file and returns "".
		File mp3File = new File(UtilTool.getCacheDir(mContext)+"askrecord.mp3");
		if(!mp3File.exists()){
			DDebug.debugLog("XXXXXXXXXXXXXXX addS8SData mp3 file not exist");
			return "";
		}
		
		String mp3Name = _uuie+".mp3";
		String mp3_path = UtilTool.getCacheDir(mContext) + mp3Name;
		
		// Giving the audio its own UUID-named file stops the next recording from overwriting this
		// record's audio.
		boolean ret = mp3File.renameTo(new File(mp3_path));
		if(!ret){
			DDebug.debugLog("XXXXXXXXXXXXXXX addS8SData mp3 renoame error");
			DDebug.debugLog("XXXXXXXXXXXXXXX addS8SData mp3 renoame error file = "+mp3File.getAbsolutePath());
			DDebug.debugLog("XXXXXXXXXXXXXXX addS8SData mp3 renoame error path = "+mp3_path);
			return "";
		}
		
		// The prefix is added only for the constructor, which strips it again.
		S8sData  data   = new S8sData("file://"+mp3_path,s8s_data,_s8s_api,_mp3_api);
		sbsDataMap.put(_uuie, data);
		// Set before any upload starts, so the worker thread sees the thumbnail path.
		data.thumb_image = thumb_image;
		// A new entry has status 0, and this overload acts only on -1, so no thread starts here;
		// the first upload begins when getS8sStatus is polled and sees 0.
		postS8sData(_uuie);
		return _uuie ;
	}

	/**
	 * 上传失败的S8S数据重新上传
	 * @param uuid
	 */
	public void postS8sData(String uuid){
		// Unknown IDs are ignored, and only failed entries are restarted; entries that are unsent,
		// running or done are left alone.
		S8sData  s8sData   = sbsDataMap.get(uuid);
		if(s8sData == null){
			return ;
		}
		
		//如果上传失败，重新开始上传
		if(s8sData.status == -1){
			postS8sData(s8sData);
		}
	}
	
    /**
     * 开始上传到HTTP
     */
	private void postS8sData(final S8sData s8sData){
		// Status is set to 1 on the caller's thread before the worker starts, so a poll straight
		// after this sees 1 and does not start a second thread.
		s8sData.status = 1;
		Thread t = new Thread(null,new Runnable() {
			public void run() {
				
				int mp3_attachment_id= 0;
				//上传音频
				boolean mp3UploadSuccess = false;
				DDebug.debugLog("upload mp3 mp3_api = "+s8sData.mp3_api);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
	        	params.add(new MyNamePair("mp3",s8sData.mp3_path ));
	        	// Up to five attempts. A null reply or an exception uses up an attempt. Success
	        	// needs "status" equal to 1 and a "recordset" holding "url"; its attachment_id is
	        	// kept for the record JSON.
	        	for(int i=0;i<5;i++){
	        		try{
		        		DDebug.debugLog("ret i="+i);
		        		String ret = UploadUtil.post(s8sData.mp3_api, params);
		        		if(ret == null)
		        			continue;
		        		DDebug.debugLog("upload mp3 ret = "+ret);
		        		DDebug.debugLog("upload mp3 api = "+ s8sData.mp3_api);
						JSONObject jsonObject = new JSONObject(ret);
						
						if(jsonObject.has("status")){
							if(jsonObject.getInt("status")==1){
								if(jsonObject.has("recordset")){
									if(jsonObject.getJSONObject("recordset").has("url")){
										mp3UploadSuccess = true ;
										s8sData.mp3_url  = jsonObject.getJSONObject("recordset").getString("url");
										mp3_attachment_id = jsonObject.getJSONObject("recordset").getInt("attachment_id");
										break;
									}
								}
							}
						}
	        		}catch(Exception e){
	        			e.printStackTrace();
	        		}
		        }
	        	
	        	// A failed step ends the chain with -1, and the next restart begins again from the
	        	// audio step.
	        	if(!mp3UploadSuccess){
	        		s8sData.status = -1 ;
					return ;
	        	}
	        	
	        	
	        	//上传 缩率图
				boolean thumImageUploadSuccess = false;
				// Stays -1 in the record JSON if the thumbnail reply has no attachment_id path
				// reached.
				int thumImageAttachmentId = -1;
				// The list is reused, so only the image field is sent in this step.
				params.clear();
	        	params.add(new MyNamePair("img",s8sData.thumb_image ));
				DDebug.debugLog("upload s8sdata thumb_image = "+s8sData.thumb_image);
	        	for(int i=0;i<5;i++){
	        		try{
		        		DDebug.debugLog("ret i="+i);
		        		// The thumbnail goes to the same mp3_api endpoint as the audio, under the
		        		// field name "img".
		        		String ret = UploadUtil.post(s8sData.mp3_api, params);
		        		if(ret == null)
		        			continue;
		        		DDebug.debugLog("upload thumb image ret = "+ret);
		        		DDebug.debugLog("upload thumb image api = "+ s8sData.mp3_api);
						JSONObject jsonObject = new JSONObject(ret);
						
						if(jsonObject.has("status")){
							if(jsonObject.getInt("status")==1){
								if(jsonObject.has("recordset")){
									if(jsonObject.getJSONObject("recordset").has("url")){
										thumImageUploadSuccess = true ;
										thumImageAttachmentId  = jsonObject.getJSONObject("recordset").getInt("attachment_id");
										s8sData.thumb_url = jsonObject.getJSONObject("recordset").getString("url");
										break ;
									}
								}
							}
						}
	        		}catch(Exception e){
	        			e.printStackTrace();
	        		}
		        }
	        	
	        	if(!thumImageUploadSuccess){
	        		s8sData.status = -1 ;
					return ;
	        	}
	        	
	        	//上传S8S数据
				boolean s8sUploadSuccess = false;
				DDebug.debugLog("upload s8sdata s8s_api = "+ s8sData.s8s_api);
	        	Map<String,String> params1 = new HashMap<String, String>();
	        	try {
					// s8s_data must parse as a JSON object with an "images" array. Otherwise the
					// exception marks the record -1 without any network attempt.
					JSONObject jsonObject = new JSONObject(s8sData.s8s_data);
					jsonObject.put("mp3", mp3_attachment_id);
					jsonObject.put("thumb_id", thumImageAttachmentId);
					
					JSONArray jsonArray = jsonObject.getJSONArray("images");
					// Four keys are removed from each image's "info" object before sending; images
					// without "info" are passed through unchanged.
					for (int j = 0; j < jsonArray.length(); j++) {
						JSONObject info_obj = jsonArray.getJSONObject(j);
						if (info_obj.has("info")) {
							JSONObject oth_data = info_obj.getJSONObject("info");
							oth_data.remove("old_width");
							oth_data.remove("old_height");
							oth_data.remove("image_name");
							oth_data.remove("attachment_id");
						}
					}

					params1.put("info", jsonObject.toString());
				} catch (Exception e) {
					e.printStackTrace();
					s8sData.status = -1 ;
					return ;
				}
	        	
	        	UploadUtil hh = new UploadUtil();
	        	// Five attempts again. Only a reply whose recordset holds "s8s_id" stores that ID
	        	// and moves the record to status 2.
	        	for(int i=0;i<5;i++){
	        		try {
	        			String ret = hh.post(s8sData.s8s_api, params1,null);
						DDebug.debugLog("upload s8sdata = "+ret);
						if(ret != null){
							JSONObject jsonObject = new JSONObject(ret);
							if(jsonObject.has("status")){
								if(jsonObject.getInt("status")==1){
									if(jsonObject.has("recordset")){
										if(jsonObject.getJSONObject("recordset").has("s8s_id")){
											s8sData.s8s_id  = jsonObject.getJSONObject("recordset").getInt("s8s_id");
											s8sUploadSuccess = true;
											s8sData.status = 2 ;
											DDebug.debugLog("upload s8sdata success ");
											break ;
										}
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
	        	}
	        	
	        	if(!s8sUploadSuccess){
	        		s8sData.status = -1 ;
	        	}
	        	
	        	DDebug.debugLog("upload s8sData.status = "+s8sData.status);
	        	DDebug.debugLog("upload s8sData.s8s_id = "+s8sData.s8s_id);
	        	DDebug.debugLog("upload s8sData.mp3_url = "+s8sData.mp3_url);
			}
		},"");
		t.start();
	}
	
	/**
	 * 获取单个S8S数据的状态
	 * @param uuid
	 * @return -1:错误    0:未传    1:传输中     2:传输完成
	 */
	public int getS8sStatus(String uuid){
		S8sData s8sData = sbsDataMap.get(uuid);
		if(s8sData!=null){
			int ret =  s8sData.status;
			DDebug.debugLog("getS8sStatus = "+ret);
			//如果上传失败,再次上传
			if(ret == 0 || ret == -1){
				postS8sData(s8sData);
			}
			
			return ret ;
		}
		else{
			return -1;
		}
	}
	
	/**
	 * 获取S8SId
	 * @param uuid
	 * @return  返回的S8SId 如果不存在返回为-1
	 */
	public int getS8sID(String uuid){
		// For a known record this is 0 until the final step succeeds; -1 means the ID is unknown.
		S8sData s8sData = sbsDataMap.get(uuid);
		return s8sData!=null?s8sData.s8s_id:-1;
	}
	
	/**
	 * 获取S8S数据的音频文件
	 * @param uuid
	 * @return  目前带有file:// 前缀
	 */
	public String getS8sMp3Path(String uuid){
		S8sData s8sData = sbsDataMap.get(uuid);
		return s8sData!=null?"file://"+s8sData.mp3_path:"";
	}
	
	/**
	 * 获取S8S数据的内容
	 * @param uuid
	 * @return 正确返回非""的字符串, 错误的sbs id返回 ""
	 */
	public String getS8sContent(String uuid){
		S8sData s8sData = sbsDataMap.get(uuid);
		return s8sData!=null?s8sData.s8s_data:"";
	}

	/**
	 * 获取S8S数据的本地音频文件
	 * @param uuid
	 * @return 正确返回非""的地址   错误的就返回""
	 */
	public String getS8sMp3Local(String uuid){
		S8sData s8sData = sbsDataMap.get(uuid);
		return s8sData!=null?s8sData.mp3_path:"";
	}
	
	/**
	 * 获取缩率图地址
	 * @param uuid
	 * @return
	 */
	public String getThumbUrl(String uuid){
		S8sData s8sData = sbsDataMap.get(uuid);
		// Returns null for a known record whose thumbnail has not been uploaded yet, and "" only
		// for an unknown ID.
		return s8sData!=null?s8sData.thumb_url:"";
	}
	
	 //清空MP3文件
    public void deleteMp3File(){
    	// Deletes the audio files but keeps the map entries, so the path getters still return
    	// paths that no longer exist.
    	for(String key :sbsDataMap.keySet()){
    		S8sData data = sbsDataMap.get(key);
    		if(data == null)
    			continue;
    		File file=new File(data.mp3_path);
    		file.delete();//文件删除
    	}
    }
    
    private HashMap<String, ImageData>  imageDataMap = new HashMap<String, ImageData>() ;  //上传图片数据
    /**
     * Stays empty until initImagePostUrl is called; while empty, every image upload fails
     * immediately with status -1.
     */
    private String       mImageDomain = "" ;  //上传图片的地址
    
    /**
     * 添加一个上传图片的任务
     * @param uuid  图片对应ID文件名
     * @param _width
     * @param _height
     * @return
     */
	public boolean addImageTask(String uuid, int _width,int _height,boolean ocr){
		if(imageDataMap.containsKey(uuid))
			return false;
		
		if(!isInCacheDir(uuid)){
			DDebug.debugLog("addImageTask uuid is invalid");
			return false;
		}
		
		imageDataMap.put(uuid, new ImageData(uuid, _width, _height,ocr));
		return true ;
	}
	
	/**
	 * 判断以该名字生成的图片文件是否位于缓存目录内
	 * @param name 图片名（不带后缀）
	 * @return
	 */
	private boolean isInCacheDir(String name){
		// Canonical paths resolve ".." and links. With cache "/data/c/", the name "../x" resolves
		// to "/data/x.jpg", which does not start with "/data/c/" and is rejected. The separator is
		// appended so a sibling such as "/data/c2" cannot pass the prefix test.
		String cacheDir = UtilTool.getCacheDir(mContext);
		try{
			String base = new File(cacheDir).getCanonicalPath();
			String target = new File(cacheDir + name + ".jpg").getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}catch(IOException e){
			return false;
		}
	}
	
	  //清空图片文件
    public void deleteImageFile(){
    	// Removes all three JPEG variants for each entry but leaves the entries in the map.
    	for(String key :imageDataMap.keySet()){
    		ImageData data = imageDataMap.get(key);
    		if(data == null)
    			continue;
    		File file=new File(data.path+ ".jpg");
    		file.delete();//文件删除
    		file=new File(data.path+ "-small.jpg");
    		file.delete();//缩小图文件删除
    		file=new File(data.path+ "-old.jpg");
    		file.delete();//文件删除
    	}
    }

	/**
	 * 根据图片UUID，获取上传图片状态
	 * @param uuid 图片名（不带后缀）
	 * @return   -1:错误 0:未传 1:传输中 2:传输完成   3 识别中
	 */
	public int getImageStatus(String uuid){
		// Status 3 is derived here and never stored: it is reported when the upload is done (2)
		// but recognition has not finished. A status of 0 or -1 also triggers a retry.
		ImageData data = imageDataMap.get(uuid);
		if(data!=null){
			int ret =  data.status;
			//如果上传失败,再次上传
			if(ret == 0 || ret == -1){
				postImageFile(data);
			}
			
			if(ret == 2 && ! data.ocrflag)
				ret = 3 ;
			return ret ;
		}
		else{
			DDebug.debugLog("getImageStatus uuid is vilod ");
			return -1;
		}
	}
	
	/**
	 * Milliseconds spent on recognition, or 0 until it finishes or when the ID is unknown.
	 */
	public long getImageOcrTime(String uuid){
		ImageData data = imageDataMap.get(uuid);
		if(data!=null)
			return data.ocr_time;
		else
			return 0;
	}
	
	/**
	 * 获取OCR识别的字符串
	 * @param uuid
	 * @return
	 */
	public String getImageOcr(String uuid){
		ImageData data = imageDataMap.get(uuid);
		// Gives "" until recognition finishes, and also when recognition was not requested, since
		// ocr_str stays "".
		if(data!=null && data.ocrflag)
			return data.ocr_str;
		else{
			return "";
		}
	}
	
	public boolean getImageOcrFinish(String uuid){
		ImageData data = imageDataMap.get(uuid);
		if(data!=null)
			return data.ocrflag;
		else
			return false;
	}
	
	/***
	 * 获取图片对应的宽度和高度，以字符串形式返回： { "width":500,"height":600}
	 * @param uuid
	 * @return
	 */
	public String getImageWH(String uuid ){
		// An unknown ID still yields well-formed JSON with both values 0.
		int width = 0 , height = 0 ;
		if(imageDataMap.containsKey(uuid)){
			ImageData data = imageDataMap.get(uuid);
			width  = data.width ;
			height = data.height;
		}
		
		return "{ \"width\":" + width+ ",\"height\":"+height + "}" ;
	}
	
    // base64加载文件  
    public static String encodeBase64File(File file) throws Exception {  
        // Reads the whole file into a single array sized from its length. Base64.DEFAULT output
        // contains line breaks.
        FileInputStream inputFile = new FileInputStream(file);  
        
        int size = (int) file.length();
        byte[] buffer = new byte[size];
        inputFile.read(buffer);  
        inputFile.close();  
        return Base64.encodeToString(buffer,Base64.DEFAULT);  
    }

    /**
     * Returns "" for an unknown ID, a missing file or a read error, so callers cannot tell these
     * cases apart.
     */
    public String getImageBase64(String uuid){
    	ImageData data = imageDataMap.get(uuid);
    	if(data == null)
    		return "";
    	//判断图片文件是否存在
    	
    	File file=new File(data.path+ ".jpg");
    	
        if(!file.exists()){
            Log.e("CameraUtil", "图片文件不存在。");
            return "";
        }
        
        try {
			return encodeBase64File(file);
		} catch (Exception e) {
			return "";
		}
    }
    
    public String getImageLocalPath(String uuid){
    	ImageData data = imageDataMap.get(uuid);
    	if(data == null)
    		return "";
    	//判断图片文件是否存在
    	
    	File file=new File(data.path+ ".jpg");
    	
        if(!file.exists()){
            Log.e("CameraUtil", "图片文件不存在。");
            return "";
        }
        
        return data.path+ ".jpg";
    }
    
	/**
	 * 供H5 调用
	 * 
	 * @param upload_url
	 */
	public void initImagePostUrl(String upload_url) {
		// If the URL contains "info=" followed by a JSON object, each upload inserts its own uuid
		// into that object.
		DDebug.debugLog("---url = " + upload_url);
		mImageDomain = upload_url;
	}
	
	/**
	 * 根据UUID 获取图片的地址
	 * @param uuid
	 * @return
	 */
	public String getImageUrl(String uuid){
		ImageData data = imageDataMap.get(uuid);
		// The URL is returned only after the upload is complete; while running or failed the
		// result is "".
		return (data != null && data.status == 2) ?data.img_url:"" ;
	}
	
    public String getImageID(String uuid){
		DDebug.debugLog("getImageStatus uuid = "+uuid);
    	// Polling first means an unsent or failed upload is restarted as a side effect of asking
    	// for its ID.
    	getImageStatus(uuid);
		ImageData data = imageDataMap.get(uuid);
		return (data != null && data.status == 2) ?data.img_id:"" ;
	}
	
	public void postImageFile(String uuid){
		ImageData data = imageDataMap.get(uuid);
		if(data == null)
			return ;
		
		postImageFile(data);
	}
    
	/**
	 * 在后台线程上传图片及其缩小图, 最多尝试5次
	 * @param imgData
	 */
	private void postImageFile(final ImageData imgData) {
		// The checks run on the caller's thread, so a missing URL or a missing full or small JPEG
		// sets -1 before any thread starts.
		if(imgData==null)
			return ;
		
		imgData.status = 1 ;
		
		if(mImageDomain == null || mImageDomain.length()==0){
			imgData.status = -1 ;
			DDebug.debugLog("image mImageDomain is null");
			return ;
		}
		
		//判断图片文件是否存在
    	String img_name1 = imgData.path+ ".jpg";
    	File file=new File(img_name1);
        //判断缩小图片文件是否存在
    	String img_name2 = imgData.path+ "-small.jpg";
    	File file2=new File(img_name2);
        if(!file.exists()||!file2.exists() ){
        	 imgData.status = -1 ;
        	 DDebug.debugLog("image file no exist");
             return ;
        }
        
      
        //图片名数组，里面只需要图片名字，路径保持同名文件夹
        final ArrayList<String> fileNames = new ArrayList<String>();
		// Only file names are kept here; the worker rebuilds full paths from the cache directory.
		fileNames.add(imgData.uuid+".jpg"); // 添加图片
		fileNames.add(imgData.uuid+"-small.jpg"); // 添加缩小图片
		DDebug.debugLog("pppppppppppppppppppppp");
		imgData.status = 1;

		Thread t = new Thread(null, new Runnable() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				for (String filePath : fileNames) {
					// 文件的全路径,目前路径和传进来的参数一样
					filePath = UtilTool.getCacheDir(mContext) + filePath;
					params.add(new MyNamePair("img", filePath));
				}
				
				String api_url_new = mImageDomain;
				// Everything after "info=" is parsed as a JSON object, given a "uuid" key and
				// written back. For example "api?info={\"a\":1}" becomes
				// "api?info={\"a\":1,\"uuid\":\"<uuid>\"}". If "info=" is at position 0 or the
				// JSON does not parse, the URL is used unchanged.
				int index1 = api_url_new.indexOf("info=");
				//通过生成的时候UUID保证图片的唯一性
	        	try{
					if(index1>0){
						JSONObject jsonObject = new JSONObject(api_url_new.substring(index1+5));
						jsonObject.put("uuid", imgData.uuid);
						api_url_new = api_url_new.substring(0,index1+5)+jsonObject.toString();
					}
				}catch(Exception e){
				}
				
	        	// Five attempts. The return on success skips the -1 below, so reaching that line
	        	// means every attempt failed.
	        	for(int i=0;i<5;i++){
	        		try{
		        		DDebug.debugLog("open_camera ret i="+i);
		        		String ret = UploadUtil.post(api_url_new, params);
		        		if(ret == null)
		        			continue;
		        		DDebug.debugLog("open_camera ret api_url = "+api_url_new);
		        		DDebug.debugLog("ret");
		        		DDebug.debugLog("ret = "+ret);
						JSONObject jsonObject = new JSONObject(ret);
						
						if(jsonObject.has("status")){
							if(jsonObject.getInt("status")==1){
								if(jsonObject.has("recordset")){
									if(jsonObject.getJSONObject("recordset").has("url")){
										
										imgData.img_url  = jsonObject.getJSONObject("recordset").getString("url");
										// A missing or non-integer attachment_id still counts as
										// success, with img_id left as "".
										try{
											imgData.img_id  = String.valueOf(jsonObject.getJSONObject("recordset").getInt("attachment_id"));
										}catch(Exception e){
											e.printStackTrace();
											imgData.img_id  ="";
										}
										imgData.status = 2 ;
										DDebug.debugLog("open_camera upload finish ");
										return ;
									}
								}
							}
						}
					
	        		}catch(Exception e){
	        			e.printStackTrace();
	        		}
	        	}
	        	
	        	//走到这一步说明,上传出现问题
	            imgData.status = -1 ;
	            return ;
			}
		},"");
		t.start();
	}
	
	/**
	 * 通过缓存服务下载, 并打开缓存管理界面
	 * @param uuid 下载地址
	 */
	public void download(String uuid){
		// Despite its name, the argument is passed on as a download URL. It starts a cache service
		// by action name, then opens that service's manager screen by explicit class. Only the
		// activity start is guarded against exceptions.
		if(uuid==null)
			return ;
		
		Intent intent=new Intent();
        intent.setAction("com.noahedu.ucache.service.CacheService");
        intent.putExtra("url", uuid);
        mContext.startService(intent);
        
		Intent storeIntent = new Intent();
		storeIntent.setClassName("com.noahedu.ucachemanager",  "com.noahedu.ucachemanager.MainActivity");
		try {
			mContext.startActivity(storeIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/***
	 * 开始识别图片
	 * @param data
	 */
	private void ocrImage(final ImageData data){
		// The "-old.jpg" file is preferred, with ".jpg" as the fallback. If neither exists,
		// ocrflag is set with an empty result so status polling does not stay at 3.
		Thread t = new Thread(null,new Runnable() {
			public void run() {
				long ocr_starttime = System.currentTimeMillis();
				String path = data.path+ "-old.jpg";
				DDebug.debugLog("识别的图片 path = "+path);
				File file=new File(path);
				if(!file.exists()){
					path = data.path + ".jpg";
					file=new File(path);
					if(!file.exists()){
						DDebug.debugLog("识别的图片对象不存在");
						data.ocrflag = true ;
						return ;
					}
				}
				
				
				// The online path is used if either the library's flag or this class's static
				// onlineOcr flag is set.
				if(OcrOnline.bUseOnlineOcr||onlineOcr){
					data.ocr_str = OcrOnline.execOcr(mContext, path);
				}else{
					// The recogniser writes bytes into a 1 MB buffer and reports their count in
					// length[0].
					int[] length = new int[1];
					byte[] wdata = new byte[1024*1024];
					try {
						String mModel  = Build.MODEL.toUpperCase(Locale.CHINA);
						
						long check_time = System.currentTimeMillis();
						
			        	DDebug.debugError("open_camera ckeck image clarity time = "+(System.currentTimeMillis()-check_time) +",,, flag=1");
			        	
						long rec_time = System.currentTimeMillis();
						// 部分机型使用带额外参数的识别接口
						if(!(mModel.contains("U50") || mModel.contains("U22") || mModel.contains("E10Q") || mModel.equals("U16") || mModel.contains("U32") || mModel.contains("E20") || mModel.contains("U51") || mModel.equals("UMIX1") ))
							ocrnew.rcgTextBlock(ocrnew.dealOcrData(mContext), path, 0, wdata, length, 0, 0, 0, 0, 1);
						else{
							ocrnew.rcgTextBlock(ocrnew.dealOcrData(mContext), path, 0, wdata, length, 0, 0, 0, 0, 1,1);
						}
						DDebug.debugError("open_camera result ocr rec time = "+(System.currentTimeMillis()-rec_time));
						long deal_time = System.currentTimeMillis();
						// The bytes are decoded as UCS-2, two bytes per character, so a length of
						// 8 gives 4 characters.
						if(length[0]>0)
							data.ocr_str  = new String(wdata, 0, length[0], "ucs-2");
						else
							data.ocr_str  = "";
						data.ocr_str = ocrnew.processOCRText(data.ocr_str);
						DDebug.debugError("open_camera result ocr deal time = "+(System.currentTimeMillis()-deal_time));

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// ocrflag is set even after an exception, so getImageStatus can leave state 3 with
				// whatever text was produced.
				data.ocrflag = true ;
				data.ocr_time  = System.currentTimeMillis()-ocr_starttime;
				DDebug.debugLog("识别的图片 结果= "+data.ocr_str);
			}
		},"");
		t.start();
	}
	
	/**
	 * Static and process-wide; setting it sends every later recognition to the online path.
	 */
	public static boolean	onlineOcr = false ;
    /**
     * 同步所有异常的积分和次数
     */
	public void syncUbiTotal(){
		try {
			Intent intent  = new Intent("com.noahedu.action.SYNC_UBI_CONUT");
			mContext.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}	
	
	/**
	 * Returns 1 if the package is installed at compareVersion or newer, 0 if it is older, and -1
	 * if it is missing. For example, versionCode 5 with compareVersion 7 gives 0.
	 */
	private int isAppInstalled(String packageName, int compareVersion) {
		int success = 1;
		PackageManager pm = mContext.getPackageManager();

		try {
			PackageInfo oPackInfo = pm.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
			if (oPackInfo != null) {
				DDebug.debugError("fdfdsfds "+oPackInfo.versionCode);
				if(oPackInfo.versionCode < compareVersion){
					success = 0;
				}
			} else {
				success = -1;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			success = -1;
		}

		return success ;
	}
	
	
	/**
	 * Fixed name and value pair, used to pass form field names and local file paths to
	 * UploadUtil.post.
	 */
	public static class MyNamePair implements NameValuePair{
		private String keyStr = "";
		private String valStr = "";
		
		public MyNamePair (String keyStr,String valStr){
			this.keyStr = keyStr;
			this.valStr = valStr;
		}
		
		public String getValue() {			
			return valStr;
		}
		public String getName() {
			return keyStr;
		}
		
	}
	
}
