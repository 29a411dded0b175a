/*
 * Builds one JSON string from the selected images, videos and audio, with keys "image", "video"
 * and "audio", each mapped to an array. Each element has "src" set to the file path, and video and
 * audio elements also carry "time". A null list produces an empty array, so all three keys are
 * always present. For one image at /a.jpg and no other media, the result is
 * {"image":[{"src":"/a.jpg"}],"video":[],"audio":[]}.
 */
package com.veldatix.ebagteacher.selectmedia.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * A JSONException on one element is only logged and that element is skipped, while the other
     * elements are still added.
     */
    public static String getJSON(ArrayList<ImageBean> imageBeans, ArrayList<VideoBean> videoBeans,
            ArrayList<AudioBean> audioBeans) {
        JSONObject resultObj = new JSONObject();
        JSONArray imageObj = new JSONArray();
        JSONArray videoObj = new JSONArray();
        JSONArray audioObj = new JSONArray();

        if (imageBeans != null) {
            for (int i = 0; i < imageBeans.size(); i++) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("src", imageBeans.get(i).getFullPath());
                    imageObj.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (videoBeans != null) {
            for (int i = 0; i < videoBeans.size(); i++) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("src", videoBeans.get(i).getFullPath());
                    // Integer division turns milliseconds into whole seconds; 65999 becomes 65.
                    obj.put("time", videoBeans.get(i).getVideoLength() / 1000L);
                    videoObj.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (audioBeans != null) {
            for (int i = 0; i < audioBeans.size(); i++) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("src", audioBeans.get(i).getFullPath());
                    // Same millisecond-to-second truncation as for video.
                    obj.put("time", audioBeans.get(i).getAudioLength() / 1000L);
                    audioObj.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            resultObj.put("image", imageObj);
            resultObj.put("video", videoObj);
            resultObj.put("audio", audioObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultObj.toString();

    }
}
