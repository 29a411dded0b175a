/*
 * Runs one worker thread that owns the push task and the video and audio captures, and drives them
 * with messages that callers enqueue from any thread. Public methods and capture callbacks only
 * package a Message and add it to a shared queue. run() takes a pending open request and builds
 * the pipeline from its settings, then blocks in loopMessage to handle pause, resume, audio-mode,
 * warning and close requests. A retry or a new open leaves that loop so run() rebuilds from
 * mOpenMsg, and setting mExit ends both loops and tears everything down.
 */
package com.veldatix.anoahsc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.veldatix.anoahsc.internal.AbstractMediaCapture;
import com.veldatix.anoahsc.internal.AudioCapture;
import com.veldatix.anoahsc.internal.SoftCapEGLRendSoftEnc2;
import com.veldatix.anoahsc.internal.SoftCapHardEnc;
import com.veldatix.anoahsc.internal.SoftCapSoftEnc;
import com.veldatix.anoahsc.internal.VirtualDisplayCapture;
import com.veldatix.streampublisher.CodecManager;
import com.veldatix.streampublisher.Configure;
import com.veldatix.streampublisher.ConfigureManager;
import com.veldatix.streampublisher.PushTask;

import java.util.concurrent.ConcurrentLinkedQueue;

public class MainThread extends Thread implements AbstractMediaCapture.Callback {

    /**
     * Message codes; messageToString maps each one back to its name for logs.
     */
    private static final int ACTION_OPEN = 1;
    private static final int ACTION_CLOSE = 2;
    private static final int ACTION_RETRY = 3;
    private static final int ACTION_PAUSE = 4;
    private static final int ACTION_RESUME = 5;
    private static final int ACTION_AUDIO_MODE = 6;
    private static final int ACTION_SHOW_WARN = 100;

    /**
     * Queue entry: info holds an ACTION_* code and data its payload, which is an Object[3] for
     * open, an Integer for audio mode and a String for warnings.
     */
    private class Message {
        int info;
        Object data;
    }

    /**
     * Resolves the level to a Configure on the caller's thread and also stores it in mCfg, which
     * startAudio reads later; run() unpacks the array by index as config, URL and audio mode, so
     * the order must stay as written.
     */
    public void veldatixOpen(String url, int level, int auMode){
        mCfg = mCfgManager.getConfig(level);
        Object [] o = new Object[3];
        o[0] = mCfg;
        o[1] = url;
        o[2] = auMode;
        Message msg = new Message();
        msg.info = ACTION_OPEN;
        msg.data = o;
        sendMessage(msg);
    }

    public void veldatixClose(){
        Message msg = new Message();
        msg.info = ACTION_CLOSE;
        sendMessage(msg);
    }

    public void veldatixPause(){
        Message msg = new Message();
        msg.info = ACTION_PAUSE;
        sendMessage(msg);
    }

    public void veldatixResume(){
        Message msg = new Message();
        msg.info = ACTION_RESUME;
        sendMessage(msg);
    }

    public void setAudioMode(int mode){
        Message msg = new Message();
        msg.info = ACTION_AUDIO_MODE;
        msg.data = mode;
        sendMessage(msg);
    }


    private Context mContext;
    private ConcurrentLinkedQueue<Message> queue;
    /**
     * Attempts made for the current network open; reset to 0 on open, on close and after a
     * successful start.
     */
    private int connectCount;
    private boolean bUseNetwork;
    private ConfigureManager mCfgManager;
    /**
     * Checked at the head of both loops, so exit takes effect once the current wait of up to five
     * seconds returns.
     */
    private boolean mExit;
    /**
     * Latest accepted open request; each outer pass of run() starts from it until a close sets it
     * to null.
     */
    private Message mOpenMsg;
    private Configure mCfg;
    private Handler handler;
    private Toast toast;
    private PushTask pTask;
    private AbstractMediaCapture videoCap;
    private AbstractMediaCapture audioCap;

    @SuppressLint("ShowToast")
    public MainThread(Context _c){
        connectCount = 0;
        mContext = _c;
        queue  = new ConcurrentLinkedQueue<>();
        mCfgManager = new ConfigureManager(_c);
        mExit = false;
        mOpenMsg = null;
        bUseNetwork = false;
        // A Handler built without a Looper binds to the constructing thread's looper, so toast
        // work posted through it runs there and not on this worker thread.
        handler = new Handler();
        // One reused toast; showToast replaces its text instead of creating a new toast each time.
        toast = Toast.makeText(mContext,"",Toast.LENGTH_LONG);
    }

    /**
     * Only raises the flag; the worker then clears the queue and stops the pipeline at the end of
     * run().
     */
    public void exit(){
        mExit = true;
    }

    private void showToast(String s){
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast.setText(s);
                toast.show();
            }
        });
    }

    private void hideToast(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        });
    }

    /**
     * Adds under the queue's monitor so that notifyAll wakes a worker blocked in getMessage.
     */
    private void sendMessage(Message msg){
        synchronized(queue){
            queue.add(msg);
            queue.notifyAll();
        }
    }

   /**
    * Waits at most m milliseconds, and only when the queue is empty, then polls; returns null if
    * nothing arrived, and also after an interruption, which is just logged.
    */
   private Message getMessage( int m){
        synchronized(queue){
            try {
                if(queue.isEmpty()){
                    queue.wait(m);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return queue.poll();
        }
    } 

    /**
     * Drains the whole queue, keeps every message whose code differs from info, and re-adds those
     * in their original order, so all queued copies of one code go at once while the lock is held.
     */
    private void removeMessage(int info){
        ConcurrentLinkedQueue<Message> tmpQueue = new ConcurrentLinkedQueue<>();
        synchronized(queue){
            Message msg;
            while(true){
                msg = queue.poll();
                if(msg == null){
                    break;
                }
                if(msg.info != info){
                    tmpQueue.add(msg);
                }
            }
            queue.addAll(tmpQueue);
        }
    }

    private void clearMessage() {
        synchronized(queue){
            queue.clear();
            queue.notifyAll();
        }
    }

    /**
     * Video modes 2 and 3 first fetch codec parameter data from CodecManager; other modes pass a
     * one-byte array. The push task starts before any capture so the captures have a running sink.
     * A mode other than 1, 2, 3 or 14 creates no video capture, so only audio may start.
     * Exceptions reach run(), which stops everything and tries again after three seconds.
     */
    private void doStart(Configure cfg,String url,int auMode) throws Exception {
        byte []sps = new byte[1];
        if(cfg.getVideoMode() == 3
           ||
           cfg.getVideoMode() == 2
           ){
            sps = CodecManager.getPPSAndSPSData(cfg);
        }
        pTask = new PushTask(cfg,sps,url,auMode);
        pTask.start();
        if(cfg.getVideoMode() == 3){
            videoCap = new VirtualDisplayCapture(cfg,sps,pTask);
        }else if(cfg.getVideoMode() == 2){
            videoCap = new SoftCapHardEnc(cfg,sps,pTask);
        } else if(cfg.getVideoMode() == 1){
            videoCap = new SoftCapSoftEnc(cfg,pTask);
        }else if(cfg.getVideoMode() == 14){
            videoCap = new SoftCapEGLRendSoftEnc2(cfg,pTask);
        }
        if(videoCap != null){
            videoCap.setCallback(this);
            videoCap.start();
        }
        startAudio(auMode);
    }

    private void startAudio(int auMode){
        // Modes 1, 2 and 3 create an AudioCapture from mCfg, the config of the latest
        // veldatixOpen; mode 0, as sent by startSC(url, level), starts no audio.
        if(auMode == 2 || auMode == 3 || auMode == 1){
            audioCap = new AudioCapture(mCfg, pTask,auMode);
        }
        if(audioCap != null){
            audioCap.setCallback(this);
            audioCap.start();
        }
    }

    /**
     * Stops the captures before the push task they feed, and nulls each reference so a second call
     * does nothing.
     */
    private void doStop() {
        Debug.debugLog("-------stop 0-------");
        if(audioCap != null){
            audioCap.stop();
            audioCap = null;
        }
        if(videoCap != null){
            videoCap.stop();
            videoCap = null;
        }
        if(pTask != null){
            pTask.stop();
            pTask = null;
        }
        Debug.debugLog("-------stop 1-------");
    }

    private void doPause() {
        if(audioCap != null){
            audioCap.pause();
        }
        if(videoCap != null){
            videoCap.pause();
        }
        if(pTask != null){
            pTask.pause();
        }
    }

    private void doResume() {
        if(audioCap != null){
            audioCap.resume();
        }
        if(videoCap != null){
            videoCap.resume();
        }
        if(pTask != null){
            pTask.resume();
        }
    }

    /**
     * Replaces audio only when an audio capture already runs; with none running the new mode is
     * ignored, so audio cannot be turned on from mode 0 this way.
     */
    private void doResetAudio(int auMode){
        if(audioCap != null){
            audioCap.stop();
            audioCap = null;
            startAudio(auMode);
        }
    }

    public boolean isRunning()
    {
        return true;
    }

    /**
     * Short 10 ms check at the top of each outer pass; only open, close, warning and retry are
     * acted on, and any other code polled here gets no handling. An open here replaces mOpenMsg,
     * so the newest open wins.
     */
    private void processMessage(){
        Message msg = getMessage(10);
        Debug.debugLog("msg="+messageToString(msg)+", mOpenMsg="+messageToString(mOpenMsg));
        if(msg != null){
            // Clearing first discards older queued requests, so an earlier close or retry cannot
            // act on the new stream.
            if(msg.info == ACTION_OPEN){
                Debug.debugWarn("ACTION_OPEN");
                clearMessage();
                doStop();
                mOpenMsg = msg;
                connectCount = 0;
            }else if(msg.info == ACTION_CLOSE){
                Debug.debugWarn("ACTION_CLOSE");
                mOpenMsg = null;
                connectCount = 0;
                clearMessage();
                doStop();
            }else if(msg.info == ACTION_SHOW_WARN) {
                String info = (String) msg.data;
                Debug.debugWarn("ACTION_SHOW_WARN " + info);
                showToast(info);
            }else if(msg.info == ACTION_RETRY){
                Debug.debugWarn("ACTION_RETRY");
                removeMessage(ACTION_RETRY);
            } 
        }
    }

    /**
     * Waits in five-second slices while the pipeline runs. Open and retry break out so run()
     * restarts from mOpenMsg; close stops everything but stays in this loop because there is
     * nothing to restart.
     */
    private void loopMessage(){
        while (!mExit) {
           Message msg = getMessage(5000);
            if(msg == null){
                continue;
            }
            if(msg.info == ACTION_OPEN){
                Debug.debugWarn("ACTION_OPEN");
                clearMessage();
                doStop();
                mOpenMsg = msg;
                connectCount = 0;
                break;
            }else if(msg.info == ACTION_CLOSE){
                mOpenMsg = null;
                connectCount = 0;
                Debug.debugWarn("ACTION_CLOSE");
                clearMessage();
                doStop();
            }else if(msg.info == ACTION_PAUSE){
                Debug.debugWarn("ACTION_CLOSE");
                doPause();
            }else if(msg.info == ACTION_RESUME){
                Debug.debugWarn("ACTION_CLOSE");
                doResume();
            }else if(msg.info == ACTION_AUDIO_MODE){
                int auMode = (int) msg.data;
                Debug.debugWarn("ACTION_AUDIO_MODE " + auMode);
                doResetAudio(auMode);
            }else if(msg.info == ACTION_SHOW_WARN) {
                String info = (String) msg.data;
                Debug.debugWarn("ACTION_SHOW_WARN " + info);
                showToast(info);
            }else if(msg.info == ACTION_RETRY){
                Debug.debugWarn("ACTION_RETRY");
                doStop();
                removeMessage(ACTION_RETRY);
                // Breaking with mOpenMsg still set makes run() call doStart again with the same
                // config, URL and audio mode.
                break;
            }
        }
    }

    @Override
    public void run() {
        while(!mExit){
            processMessage();
            Message msg = mOpenMsg;
            if(msg != null){
                Object [] o = (Object[])msg.data;
                Configure cfg = (Configure)o[0];
                String url = (String)o[1];
                int auMode = (int)o[2];
                if(url != null && (url.startsWith("rtmp://") || url.startsWith("tcp://"))){
                    bUseNetwork = true;
                }else{
                    bUseNetwork = false;
                }
                try {
                    // For network targets the queue is cleared before starting, and retries queued
                    // while a successful start ran are removed so one reconnect does not cause
                    // another; a toast from an earlier connection warning is hidden once
                    // connected.
                    if(bUseNetwork){
                        connectCount++;
                        // Logs the attempt number for this open.
                        Debug.debugLog("正在进行第"+connectCount+"次连接");
                        clearMessage();
                        doStart(cfg, url, auMode);
                        removeMessage(ACTION_RETRY);
                        connectCount = 0;
                        hideToast();
                    }else{
                        doStart(cfg, url,auMode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    doStop();
                    try {
                        sleep(3000);
                    } catch (InterruptedException ex) {
                    }
                    continue;
                }
            }
            loopMessage();
        }
        // After exit, pending messages are dropped and the pipeline is stopped on this thread.
        clearMessage();
        doStop();
        Debug.debugLog("exit main thread ...");
    }

    /**
     * Called from capture callbacks on their own threads. Only the head of the queue is checked,
     * so a retry already waiting at the front is not duplicated; any extra copies further back are
     * removed by removeMessage later.
     */
    public void retry() {
        if(!bUseNetwork){
            return;
        }
        synchronized(queue){
            Message msg = queue.peek();
            if(msg != null && msg.info == ACTION_RETRY){
                return ;
            }
            msg = new Message();
            msg.info = ACTION_RETRY;
            queue.add(msg);
            queue.notifyAll();
         }

    }

    @Override
    public void onSendError(int error) {
        // Every send error from a capture requests a reconnect.
        Debug.debugError("error:" + error +" ,"+currentThread().getName());
        retry();
    }

    @Override
    public void onSendWarn(int warn, String info) {
        // Only warning code 1 on a network stream becomes a toast, routed through the worker
        // thread.
        if(warn == 1){
            if(bUseNetwork){
                Message msg = new Message();
                msg.info = ACTION_SHOW_WARN;
                msg.data = info;
                sendMessage(msg);
                Debug.debugLog(info);
            }
        }
    }

    /**
     * Log helper; codes without a case print as UNKNOWN.
     */
    private String messageToString(Message msg){
        String info = "null";
        if(msg == null){
            info = "null";
        }else{
            switch (msg.info){
                case ACTION_OPEN:
                    info = "ACTION_OPEN";
                    break;
                case ACTION_CLOSE:
                    info = "ACTION_CLOSE";
                    break;
                case ACTION_PAUSE:
                    info = "ACTION_PAUSE";
                    break;
                case ACTION_RESUME:
                    info = "ACTION_RESUME";
                    break;
                case ACTION_AUDIO_MODE:
                    info = "ACTION_AUDIO_MODE";
                    break;
                case ACTION_RETRY:
                    info = "ACTION_RETRY";
                    break;
                case ACTION_SHOW_WARN:
                    info = "ACTION_SHOW_WARN";
                    break;
                default:
                    info = "UNKNOWN";
                    break;
            }
        }
        return info;
    }
}
