package com.veldatix.lame;

import android.media.MediaPlayer;

public class Mp3Player {
    private MediaPlayer  player = null;
    private boolean isPlaying = false;
    private boolean bRun = false;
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

    /**
     * Any playback that is running is stopped first. stop() blocks until the old thread has
     * released its player.
     */
    public void play(final String fn){
        if(bRun){
            stop();
        }

        new Thread(){
            @Override
            public void run() {
                // These flags are only set once the new thread runs, so a stop() that comes right
                // after play() may find nothing to wait for.
                isPlaying = true;
                bRun = true;
                try {
                    player = new MediaPlayer();
                    player.setDataSource(fn);
                    player.prepare();
                    player.start();
                    // Polls every 50 ms until stop() clears bRun or the track ends, and then
                    // cleans up in finally.
                    do {
                        Thread.sleep(50);
                    } while (bRun && player.isPlaying());
                } catch (Exception e) {
                }finally{
                    if(player.isPlaying()){
                        player.stop();
                    }
                    player.release();
                    player = null;

                    bRun = false;
                    isPlaying = false;
                }
            }
        }.start();
    }

    public int getProgress(){
        if(player != null  && isPlaying)
            return player.getCurrentPosition();

        return 0;
    }

    public void setProgress(int pos){
        // The player is paused while it seeks and is then started again.
        if(player != null  && isPlaying){
            player.pause();
            player.seekTo(pos);
            player.start();
        }
    }

    public void stop(){
        bRun = false;
        // Blocks the calling thread until the playback thread has finished its cleanup.
        while(isPlaying){
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }

    }
}
