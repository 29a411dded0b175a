/*
 * For the getAudioDuration action, reads the duration of the local audio file named by the first
 * argument with MediaMetadataRetriever and returns it in milliseconds as a string.
 */
package org.apache.cordova.veldatix.media;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 多媒体
 */
public class MediaPlayerHandler extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (action.equals("getAudioDuration")) { //以毫秒为单位返回音频时长
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                String dataSource = data.getString(0);
                if (dataSource.contains("file://")){ //判断路径是否带 file://
                    dataSource = Uri.parse(dataSource).getPath();
                }
                mmr.setDataSource(dataSource);
                // If the file has no duration metadata, extractMetadata returns null and
                // String.valueOf sends the text null.
                callbackContext.success(String.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error("error");
            }
            return true;
        }
        return false;
    }
}
