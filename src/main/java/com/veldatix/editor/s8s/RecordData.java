/*
 * Carries a user's text, audio reference, duration, platform and image list, read from org.json
 * input and written back by tosString. All three constructors go through the setters, so setTime's
 * seconds-to-milliseconds rule applies on every path. JSON errors are printed rather than thrown.
 */
package com.veldatix.editor.s8s;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordData {
    private int userid;
    private String content;
    private String mp3;
    private int s8s_id;
    /**
     * Defaults to 1; the String constructor replaces it with optInt, which yields 0 when the key
     * is absent.
     */
    private int platform = 1;
    private int time;
    private JSONArray images;


    public RecordData() {
    }

    public RecordData(JSONObject jsonObject) {
        // Absent keys give 0, an empty string or, for images, null, so a sparse object still
        // builds.
        setUserid(jsonObject.optInt("userid"));
        setContent(jsonObject.optString("content"));
        setMp3(jsonObject.optString("mp3_url"));
        setPlatform(1);
        setTime(jsonObject.optInt("timelength"));
        setImages(jsonObject.optJSONArray("images"));
    }

    public RecordData(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            setUserid(jsonObject.optInt("userid"));
            setContent(jsonObject.optString("content"));
            setMp3(jsonObject.optString("mp3_url"));
            setPlatform(jsonObject.optInt("platform"));
            setTime(jsonObject.optInt("timelength"));
            // getJSONArray throws when images is absent or not an array; the fields set above keep
            // their values and images stays null.
            setImages(jsonObject.getJSONArray("images"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public RecordData(int userid, String content, int mp3, int time, JSONArray images) {
        setUserid(userid);
        setContent(content);
        // The int is stored as decimal text, e.g. 42 becomes "42".
        setMp3(String.valueOf(mp3));
        setPlatform(1);
        setTime(time);
        setImages(images);
    }

    public String tosString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", userid);
            jsonObject.put("content", content);
            jsonObject.put("mp3", mp3);
            jsonObject.put("platform", platform);
            jsonObject.put("timelength", time);
            // org.json drops a key whose value is null, so null content or images are omitted from
            // the output.
            jsonObject.put("images", images);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getMp3() {
        return mp3;
    }

    public void setMp3(String mp3) {
        this.mp3 = mp3;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public int getTime() {
        return time;
    }

    // Values below 1000 are taken as seconds and stored as milliseconds
    public void setTime(int time) {
        if (time < 1000) {
            // Example: 5 becomes 5000 while 1500 is kept; negatives also land here, so -2 becomes
            // -2000.
            this.time = time * 1000;
        } else {
            this.time = time;
        }
    }

    public JSONArray getImages() {
        return images;
    }

    public void setImages(JSONArray images) {
        this.images = images;
    }

    public int getS8sId() {
        return s8s_id;
    }

    public void setS8sId(int s8s_id) {
        this.s8s_id = s8s_id;
    }
}
