/*
 * Plays one audio source at a time with Android's MediaPlayer on a worker thread, with two
 * volatile flags linking the caller and the worker. play stops any running playback, and the
 * worker then prepares and starts a player, publishes it under the object's lock, and polls every
 * 50 ms until bRun clears or playback ends. stop clears bRun and blocks until the worker's cleanup
 * resets isPlaying.
 */
package com.veldatix.lame;

import android.media.MediaPlayer;

public class Mp3Player {
    private MediaPlayer  player = null;
    private volatile boolean isPlaying = false;
    private volatile boolean bRun = false;
    private String mp3_url = null;

    public Mp3Player(){
        isPlaying = false;
    }

    public void setURL(String url){
        mp3_url = url;
    }

    public void play(){
        if(mp3_url != null){
            play(mp3_url);
        }
    }

    public void play(final String fn){
        if(bRun){
            stop();
        }
        // These flags are set before the new thread starts, so a stop() that comes right
        // after play() waits for it.
        isPlaying = true;
        bRun = true;

        new Thread(){
            @Override
            public void run() {
                MediaPlayer mp = new MediaPlayer();
                try {
                    mp.setDataSource(fn);
                    mp.prepare();
                    mp.start();
                    // The player is published only once started, so getProgress and setProgress
                    // see a playing player.
                    synchronized (Mp3Player.this) {
                        player = mp;
                    }
                    do {
                        Thread.sleep(50);
                    } while (bRun && mp.isPlaying());
                } catch (Exception e) {
                }finally{
                    // Clearing and releasing under the same lock keeps getProgress and setProgress
                    // off a released player.
                    synchronized (Mp3Player.this) {
                        player = null;
                        if(mp.isPlaying()){
                            mp.stop();
                        }
                        mp.release();
                    }

                    // These are reset only after release, so a waiting stop() returns once the
                    // player is gone.
                    bRun = false;
                    isPlaying = false;
                }
            }
        }.start();
    }

    public synchronized int getProgress(){
        if(player != null  && isPlaying)
            return player.getCurrentPosition();

        return 0;
    }

    public synchronized void setProgress(int pos){
        if(player != null  && isPlaying){
            player.pause();
            player.seekTo(pos);
            player.start();
        }
    }

    /**
     * This waits in 50 ms steps, and it returns at once when nothing is playing.
     */
    public void stop(){
        bRun = false;
        while(isPlaying){
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }

    }
}
