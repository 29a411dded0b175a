/*
 * Drives a native streaming object through a long handle, pObject. The constructor creates it from
 * Configure values, start() must succeed before frames or PCM are fed, and stop() releases it and
 * resets the handle to 0. Picture calls run under videoLock and audio calls under audioLock.
 * stop() takes both locks, video first, so any add or send already in progress finishes before the
 * handle is released. finalize() calls stop(), and the zero check means a handle is never released
 * twice.
 */
package com.veldatix.streampublisher;

import com.veldatix.base.utils.log.Log;

/**
 * 负责编码和推流
 *
 */
public class PushTask 
{
	public static final String TAG = "PushTask";
	
	static {
		// Runs when the class loads, so every native method below is bound before the first
		// instance is created.
		System.loadLibrary("anoahstmpub");
	}
	
	// 创建推流对象
	private native long a(String fmt, String addr, 
			           int    srcWidth, int srcHeight, int srcfmt, 
			           int    dstWidth, int dstHeight, int  dstfmt, 
			           int    degree,   int  bitrate, int qmin, int qmax, 
			           int    framerate, 
			           int gop,  byte[] extra, int extralen,
			           int samplerate, int audiobitrate);
	
	// 销毁推流对象
	private native int a(long object);
	
	
	private native int d(long object);  // 打开
	private native int f(long object);  // 暂停
	private native int g(long object);  // 恢复
    private native int e(long object);  // 结束
	
	private native int  b(long object, byte[] pcm, int len);  // 添加原始音频数据
	private native int  c(long object);  // 原始数据编码
	
	private native int  a(long object, byte[] picture, int len);  // 添加原始图像数据
	private native int  b(long object);  // 图像编码
	
	
	
	// 写入已编码的图像数据
	private native int a(long object, byte[] picture, int len, long pts, int pictureNO);
	
	
	public static final int PIX_FMT_ARGB = 1;
	public static final int PIX_FMT_ABGR = 2;
	public static final int PIX_FMT_NV21 = 3;
	public static final int PIX_FMT_NV12 = 4;
	public static final int PIX_FMT_YUV420P = 5;
	
	
	public static final int ROTATE_0 = 0;
	public static final int ROTATE_90 = 1;
	public static final int ROTATE_180 = 2;
	public static final int ROTATE_270 = 3;
	
	
	/**
	 * Zero means there is no native object. Only the constructor sets it, and only a failed
	 * start() or stop() clears it.
	 */
	private long pObject = 0;
	private String fileFmt; // mp4， flv etc.
	private final String  address; 
    
    private final Object videoLock = new Object();
    private final Object audioLock = new Object();
    
	
	public PushTask (Configure config, byte[] sps, String address, int sampleRate)
	{
		this.address = address;
		this.fileFmt = "mp4";
		if(address.startsWith("rtmp") || address.startsWith("tcp"))
			fileFmt = "flv";
		int srcWidth = config.getVideoWidth();
		int srcHeight = config.getVideoHeight();
		int format = config.getSrcPixFormat();
		int dstFormat = config.getDstPixFormat();
		// The output size equals the input size, so no resize is requested at this layer.
		int dstWidth = srcWidth;
		int dstHeight = srcHeight;
		
		int qmin = 25;
		int qmax = 48;
		
		int length = 0;
		// A null or one-byte sps gives length 0. The array itself is still passed through
		// unchanged.
		if(sps != null && sps.length > 1 )
			length = sps.length;
		
		// The quantizer range (25 to 48) and the last two audio arguments (44100 and 16000) are
		// fixed here. They fill the samplerate and audiobitrate slots of the native signature.
		pObject  = a(this.fileFmt, this.address, 
				          srcWidth, srcHeight, format, 
				          dstWidth, dstHeight, dstFormat,
				          config.getDegree(), config.getBitrate(), qmin, qmax,  
				          config.getFramerate(), config.getGopSize(), sps, length, 
				          44100, 16000);
	
	  
	}
	
	public void start() throws Exception
	{
		Log.i(TAG, "------start [0] ------");
		if(pObject == 0)
			throw new Exception("error!");
		int ret = d(pObject);
		// On a negative result the handle is released through the one-argument a and zeroed. A
		// later stop() then finds 0 and does nothing.
		if(ret < 0)
		{
			a(pObject);
			pObject = 0;
			throw new Exception("open error!");
		}
		Log.i(TAG, "------start [1] ------");
	}
	

	
	public void stop()
	{
		// For mp4, the caller's thread blocks until e and the release have run. Other formats
		// release on a new thread without calling e, so stop() returns at once.
		if(  "mp4".equalsIgnoreCase(this.fileFmt) )
		{
					Log.i(TAG, "---- stop [0] -----");
					synchronized (videoLock) 
					{
						synchronized (audioLock) 
						{
							if(pObject != 0)
							{
								e(pObject);
								a(pObject);
							    pObject = 0;
							   
							}
						}
					}	
					Log.i(TAG, "---- stop [1] -----");
		}
		else	
			new Thread(){
				public void run() {
				
					Log.i(TAG, "---- stop {0} -----");
					// The lock order matches the mp4 branch, video then audio, so the two paths
					// cannot deadlock each other.
					synchronized (videoLock) 
					{
						synchronized (audioLock) 
						{
							if(pObject != 0)
							{
								a(pObject);
							    pObject = 0;
							}
						}
					}	
					Log.i(TAG, "---- stop {1} -----");
				}
			}.start();
		
	}
	

	
	public String getAddress()
	{
		return address;
	}
	
	public void pause()
	{
		// Passes pObject as is, with no zero check, even after stop().
		f(pObject);
	}
	
	public void resume()
	{
		g(pObject);
	}
	
	public int addPcm(byte[] pcm, int len)
	{
		synchronized (audioLock) {
			return b(pObject, pcm, len);
		}
	}
	
	public int sendPcm()
	{
		synchronized (audioLock) {
			return c(pObject); 
		}
	}
	
	
	
	public int addPicture(byte[] picture, int len)
	{
		synchronized (videoLock) {
			return  a(pObject, picture, len);
		}
	}
	public int sendPicture()
	{
		int ret = 0;
		// Picture and audio calls are serialized against stop(); pause() and resume() do not take a lock.
		synchronized (videoLock) {
			ret =  b(pObject);
		}
		return ret;
	}
	

	// 发送已经编码过的h264数据
	public int sendEncodedPicture(byte[] video, int len, long pts, int keyframe)
	{
		synchronized (videoLock) {
			return  a(pObject, video, len, pts, keyframe);
		}
	}

	
	
	
	@Override
	protected void finalize() 
	{
		Log.i(TAG, "---- finalize [0]-----this="+this);
		// If stop() already ran, pObject is 0 and no second release happens. For non-mp4 formats
		// this still starts a thread from the finalizer.
		stop();
		Log.i(TAG, "---- finalize [1]-----");
	}

	

}
