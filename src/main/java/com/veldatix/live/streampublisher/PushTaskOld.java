/*
 * Drives a native stream publisher through a handle. The constructor creates the native instance
 * and starts a worker thread, which idles in 100 ms sleeps until start() is called. The worker
 * then calls naSend in a loop, while addFrame feeds frames under the object lock. stop() ends the
 * loop; the worker then ends sending and frees the native instance while holding that same lock.
 */
package com.veldatix.live.streampublisher;

import android.util.Log;

public class PushTaskOld {
	// 本地视频像素格式
	public static final int PIX_FMT_ARGB = 1;
	public static final int PIX_FMT_ABGR = 2;
	public static final int PIX_FMT_NV21 = 3;
	public static final int PIX_FMT_NV12 = 4;
	public static final int PIX_FMT_YUV420P = 5;
	// 视频旋转角度
	public static final int ROTATE_0 = 0;
	public static final int ROTATE_90 = 1;
	public static final int ROTATE_180 = 2;
	public static final int ROTATE_270 = 3;
	/**
	 * Native handle returned by naNewInstance and passed to every native call; only the worker
	 * thread frees it, when it exits.
	 */
	private long pObject;
	/**
	 * exit ends the worker loop, and bStart lets the worker begin sending; both are written by
	 * caller threads and read by the worker.
	 */
	private boolean exit = false;
	private boolean bStart = false;
	private MyThread sendThread;

	class MyThread extends Thread {
		public void run() {
			Log.i("PushTaskOld", "HHH33----------" + Thread.currentThread().getId());
			while (exit == false) {
				if (!bStart) {
					try {
						MyThread.sleep(100);
					} catch (InterruptedException e) {
						continue;
					}
					continue;
				}
				long ts = System.currentTimeMillis();
				int ret = naSend(pObject);
				long dt = System.currentTimeMillis() - ts;
				Log.i("PushTaskOld", "send, ret=" + ret + ", dt=" + dt);
				// A send that took under 30 ms is followed by a full 30 ms sleep: dt=10 gives
				// about 40 ms between sends, while dt of 30 or more loops again immediately.
				if (dt < 30)
					try {
						MyThread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			}
			// Locks the outer object so the handle cannot be freed while addFrame is inside
			// naAddFrame.
			synchronized (PushTaskOld.this) {
				naSendEnd(pObject);
				naFreeInstance(pObject);			
			}
			Log.i("PushTaskOld", "HHH34----------" + Thread.currentThread().getId());
		}
	}

	/**
	 * The worker thread starts right away, but nothing is sent until start() sets bStart.
	 */
	public PushTaskOld(int nVideoWidth, int nVideoHeigth, int nVideoFormat, int nOutWidth, int nOutHeigth, int nOutFormat, int nVideoRotate, String outUrl, String logPath, int nTimeoutSeconds, 
			int nLogLevel, int nVideoBitrate, int nVideoFps, int nAudioBitrate) {
		pObject = naNewInstance(nVideoWidth, nVideoHeigth, nVideoFormat, nOutWidth, nOutHeigth, nOutFormat, nVideoRotate, outUrl, logPath, nTimeoutSeconds, nLogLevel, nVideoBitrate,
				nVideoFps, nAudioBitrate);
		sendThread = new MyThread();
		sendThread.start();
	}

	public int addFrame(byte[] pixels,int nIsKeyFrame) {
		synchronized (this) {
			int ret = naAddFrame(pObject, pixels,nIsKeyFrame);
			return ret;
		}
	}

	public void stop() {
		exit = true;
	}

	public void start() {
		bStart = true;
	}

	@Override
	protected void finalize() throws Throwable {
		exit = true;		
		Log.i("PushTaskOld", "---- finalize [0] -----");
	}

	private native long naNewInstance(int nVideoWidth, int nVideoHeigth, int nVideoFormat,int nOutWidth,int nOutHeight,int nOutFormat,int nVideoRotate, String outUrl, String logPath, int nTimeoutSeconds, int nLogLevel, 
			int nVideoBitrate, int nVideoFps, int nAudioBitrate);

	private native int naAddFrame(long pObj, byte[] pixels,int nIsKeyFrame);

	private native int naSend(long pObj);

	private native int naFreeInstance(long pObj);

	private native int naSendEnd(long pObj);

	static {
		System.loadLibrary("anoahstpub");
	}
}
