/*
 * Binder service that forwards streaming control calls to one MainThread, started in the
 * constructor, and serves screenshots from a ScreenCapture built on first use from level-2
 * settings. Start, stop and audio-mode calls only enqueue requests, so they return before the
 * stream actually starts or stops. release() asks the worker to exit; requests sent after that are
 * queued but no longer handled.
 */
package com.veldatix.anoahsc.impl;

import android.content.Context;
import android.os.RemoteException;

import com.veldatix.anoahsc.MainThread;
import com.veldatix.anoahsc.api.IVeldatixScService;
import com.veldatix.streampublisher.ConfigureManager;
import com.veldatix.streampublisher.Debug;

import java.io.FileOutputStream;
import java.io.IOException;

public class IVeldatixScServiceImpl extends IVeldatixScService.Stub{
   
    private Context mContext;
    private ScreenCapture mScreenCapture;
    private MainThread mainThread;
    private String mSPS = null;
	 
    /**
     * Starts the worker at once, so each instance owns a running thread until release.
     */
    public IVeldatixScServiceImpl(Context ctx) { 
        mContext = ctx;
        mainThread = new MainThread(ctx);
        mainThread.start();
    }
    
    public void release(){
        if(mainThread != null){
            mainThread.exit();
        }
    }
    
    @Override
    public boolean canSC() throws RemoteException {
        return true;
    }

    @Override
    public boolean isSCRunning() throws RemoteException {
        return mainThread != null ? mainThread.isRunning() :false;
    }

    @Override
    public void startSC(String url,int level) throws RemoteException {
    	// Audio mode 0, which MainThread.startAudio treats as no audio.
    	startSC(url, level, 0);
    }

    @Override
    public void startSCWithAudio(String url, int level, int auMode) throws RemoteException {
    	startSC(url, level, auMode);
    }
    
    @Override
    public void stopSC() throws RemoteException {
        if(mainThread != null){
            mainThread.veldatixClose();
        }
    }

    @Override
    public void setAudioMode(int mode) throws RemoteException {
    	if(mainThread != null){
            mainThread.setAudioMode(mode);
        }
    }

    @Override
    public String getSPS() throws RemoteException {
        // Filled once with a fixed string and returned unchanged on every later call.
        if(mSPS == null){
            mSPS = "sps";
      	}
        return mSPS;
    }

    /**
     * Writes the captured bytes to fileName and returns true; returns false when capture yields
     * null, and throws RemoteException with the error text when writing fails, closing the stream
     * in every case.
     */
    @Override
    public boolean screenShot(String fileName) throws RemoteException {
    	// Created once and then shared with screenShotWithByte.
    	if(mScreenCapture == null){
            ConfigureManager cm = new ConfigureManager(mContext);
            mScreenCapture = new ScreenCapture(cm.getConfig(2));
        }
        byte [] buff = mScreenCapture.takeScreenShot();
        if(buff == null){
            return false;
        }
        
        FileOutputStream out = null;
        try {
        	out = new FileOutputStream(fileName);
        	out.write(buff);
        	out.flush();
        	return true;
        } catch (Exception e) {
			e.printStackTrace();
			throw new RemoteException(e.toString());
		}finally {
			if(out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }

    @Override
    public long getBitrate() throws RemoteException {
        return 0;
    }

    /**
     * Returns the captured bytes directly, which may be null.
     */
    @Override
    public byte[] screenShotWithByte() throws RemoteException {
        byte[] bytes;
        if(mScreenCapture != null){
            bytes = mScreenCapture.takeScreenShot();
        }else{
            ConfigureManager cm = new ConfigureManager(mContext);
            mScreenCapture = new ScreenCapture(cm.getConfig(2));
            bytes = mScreenCapture.takeScreenShot();
        }
        return bytes;
    }

    /**
     * Returns as soon as the open request is queued.
     */
    public void startSC(String url, int level,int auMode) throws RemoteException {
    	Debug.debugLog("addr="+url+", level="+level+", mainThread="+mainThread);
        if(mainThread != null){
        	Debug.debugLog("mainThread isAlive="+mainThread.isAlive());
            mainThread.veldatixOpen(url, level,auMode);
        }
    }

    /**
     * MainThread.retry ignores the call unless the current target is a network URL.
     */
    public void retry() throws RemoteException {
        if(mainThread != null){
            mainThread.retry();
        }
    }

}
