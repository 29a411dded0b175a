/*
 * Holds the settings for one screen-streaming session: capture size, scaling, encoder parameters,
 * pixel formats, video mode and audio flags, each with a default. The context-only constructor
 * starts from these defaults, and plain setters change them one at a time. The copy constructor
 * clones every field, so a setup can be changed without touching the source object. Consumers such
 * as PushTask read the values through the getters when they build their native objects.
 */
package com.veldatix.streampublisher;

import android.content.Context;

public class Configure {
	
	/**
	 * Only the H.264 MIME string is given; nothing in this class reads it.
	 */
	static  public final String MIME_TYPE = "video/avc"; // H.264
	
	/**
	 * Audio source choices; 0 means no audio. None of them is checked by this class.
	 */
	static   public final int AUDIO_MODE_NOAUDIO    = 0;  // 录屏时无声音
	static   public final int AUDIO_MODE_COMMUNICATION = 1;  // 使用VOICE_COMMUNICATION
	static   public final int AUDIO_MODE_MIC        = 2;  // 使用麦克风
	static   public final int AUDIO_MODE_SYS        = 3;  // 使用系统录音
	
	/**
	 * Capture/encode pipeline choices stored in videoMode. The values are not contiguous, since
	 * the EGL mode is 14.
	 */
	static   public final int VIDEO_MODE_SOFTCAP_SOFTENC = 1; // 软件截屏、软件编码
    static   public final int VIDEO_MODE_SOFTCAP_HARDENC = 2; // 软件截屏、硬件编码
    static   public final int VIDEO_MODE_HARDCAP_HARDENC = 3; // 硬件截屏、硬件编码
    static   public final int VIDEO_MODE_SOFTCAP_EGLREND_SOFTENC = 14; // 软件截屏、显示、软件编码
    
    
    private Context mContext = null;
    
    
	int   videoWidth     = 800;  // 视频宽度 
	/**
	 * Derived once from the default width and rounded down to a multiple of 16: 800*3/4 = 600, and
	 * 600 & ~0xf = 592. setVideoWidth does not recompute it, so callers who change the width must
	 * set the height too.
	 */
	int   videoHeight    = ( (int)(videoWidth * 3/4) & (~0xf) ); //  (videoWidth * 3/4)高度

	float landScale     = 1.0f;  // 水平缩放比例
	float portScale     = 1.0f;  // 垂直缩放比例
	/**
	 * Stored and returned as given. This class gives it no unit or range.
	 */
	int   screenshotRate = 10;   // 截屏比例
	
	int   bitrate        = 1000000;
    int   frameRate      = 10;
    int   gopSize        = 10;
    /**
     * Defaults refer to PushTask's PIX_FMT codes: ABGR in, YUV420P out.
     */
    int   srcPixFormat   = PushTask.PIX_FMT_ABGR;
    int   dstPixFormat   = PushTask.PIX_FMT_YUV420P;
    /**
     * Rotation value passed through to PushTask. Nothing here checks that it matches a ROTATE_
     * code.
     */
    int   degree         = 0;
    
    boolean preScale    = true;
    boolean antialise   = true;
    
    int  videoMode     = VIDEO_MODE_HARDCAP_HARDENC;
    
    boolean systemAudio = false;
    boolean hasAudio   = true;
    
    
	public Configure(Context context) {
		this.mContext = context;
	}
	
	// copy
	public Configure(Configure config) {
		this.mContext = config.mContext; 
		this.videoWidth = config.videoWidth; 
		this.videoHeight = config.videoHeight; 
		this.landScale = config.landScale; 
		this.portScale = config.portScale; 
		this.screenshotRate = config.screenshotRate; 
		this.bitrate = config.bitrate; 
		this.frameRate = config.frameRate; 
		this.gopSize = config.gopSize; 
		this.srcPixFormat = config.srcPixFormat; 
		this.dstPixFormat = config.dstPixFormat; 
		this.degree = config.degree; 
		
		this.preScale = config.preScale; 
		this.antialise = config.antialise; 
		this.videoMode =  config.videoMode; 
		this.systemAudio = config.systemAudio; 
		this.hasAudio = config.hasAudio; 
	}
	
	

	
	public Context getContext()  { return this.mContext; }
	public int     getBitrate()  { return this.bitrate;  }
	public int     getFramerate(){ return this.frameRate; }
	public int     getGopSize()  { return this.gopSize;  }
	public int     getSrcPixFormat() { return this.srcPixFormat; }
	public int     getDstPixFormat() { return this.dstPixFormat; }
	public int     getDegree()  { return this.degree;  }
	
	public int     getVideoWidth()  { return this.videoWidth; }
	public int     getVideoHeight() { return this.videoHeight; }
	public float   getHScale() { return this.landScale; }
	public float   getVScale() { return this.portScale; }
	public int     getScreenShotRate() { return this.screenshotRate; }
	public boolean hasAntiAlias() { return this.antialise; }
	public int     getVideoMode() { return this.videoMode;    }
	public boolean hasSystemAudio() { return this.systemAudio;}
	public boolean preScale() { return this.preScale; }
	
	
	
	public void setBitrate(int bitrate) { this.bitrate = bitrate;  }
    public void setFrameRate(int frameRate) { this.frameRate = frameRate; }
    public void setGopSize(int gopSize){ this.gopSize = gopSize; }
    public void setSrcPixFormat(int format){ srcPixFormat = format;  }
    public void setDstPixFormat(int format){ dstPixFormat = format;  }
    public void setDegree(int degree){ this.degree = degree;  }
    
    public void setVideoWidth(int videoWidth) { this.videoWidth = videoWidth; }
    public void setVideoHeight(int videoHeight) { this.videoHeight = videoHeight; }
    public void setLandScale(float scale) {  this.landScale = scale;    }
    public void setPortScale(float scale) {  this.portScale = scale;   }
    public void setScreenshotRate(int rate) { this.screenshotRate = rate;    }
    public void setAntialise(boolean aa) { this.antialise = aa;    }
    public void setVideoMode(int videoMode) { this.videoMode = videoMode;    }
    public void setSystemAudio(boolean systemAudio) {  this.systemAudio = systemAudio;  }
    public void setHasAudio(boolean hasAudio) {  this.hasAudio = hasAudio;  }
    public void setPreScale(boolean preScale) {  this.preScale = preScale;  }
}
