/*
 * Holds where one image sits on an editor canvas: its displayed width, height and top-left offset,
 * the canvas size those values were fitted to, the image's size before fitting, plus rotation, a
 * clear flag, an attachment id and a scope code. Instances come either from already computed
 * numbers or from a JSON object, and toJson and tosString write the same twelve keys back out. The
 * JSON constructor reads neither old_width, old_height nor attachment_id, so after a write and a
 * read those hold 0, 0 and null.
 */
package com.veldatix.editor.s8s;

import org.json.JSONObject;

public class ImageInfoShow
{
    /**
     * Displayed size and offset are in canvas pixels for the canvas recorded in screen_width and
     * screen_height; PageManager rescales all four when the canvas size differs.
     */
    private int image_width = 0;
    private int image_height = 0;
    private int  show_left = 0;
    private int  show_top = 0;
    private int screen_width = 0;
    private int screen_height = 0;

    /**
     * Size of the image before fitting to the canvas; PageManager saves these, not image_width and
     * image_height, as the image's width and height.
     */
    private int old_width = 0;
    private int old_height = 0;

    private String attachment_id = null;

    private float rotate = 0;
    private boolean clear = true;

    /**
     * Integer code copied from the image source; PageManager sets 2 for local images shown through
     * showLocalImage.
     */
    private int scope = 0;

    /**
     * Always starts with no rotation and clear set to true; attachment_id stays null until set.
     */
    public ImageInfoShow(int width, int height, int left, int top,
                         int s_width, int s_height, int o_width, int o_height, int s)
    {
        image_width = width;
        image_height = height;
        show_left = left;
        show_top = top;
        screen_width = s_width;
        screen_height = s_height;
        old_width = o_width;
        old_height = o_height;
        rotate = 0;
        clear = true;
        scope = s;
    }

    public ImageInfoShow(JSONObject jsonObject)
    {
        // optInt yields 0 for any missing or non-numeric key, so an object without screen_width
        // gives 0 here.
        image_width = jsonObject.optInt("image_width");

        image_height = jsonObject.optInt("image_height");
        show_left = jsonObject.optInt("show_left");
        show_top = jsonObject.optInt("show_top");
        screen_width = jsonObject.optInt("screen_width");
        screen_height = jsonObject.optInt("screen_height");

        scope = jsonObject.optInt("scope");

        // A missing rotate or clear falls back to 0 and true, matching the other constructor.
        rotate = (float)jsonObject.optDouble("rotate", 0);
        clear = jsonObject.optBoolean("clear", true);
    }

    public String tosString()
    {
        JSONObject jsonObject = new JSONObject();
        // With the Android org.json classes, put declares JSONException and rejects a NaN or
        // infinite rotate; the catch logs it and the keys put before the failure are still
        // returned.
        try {
            jsonObject.put("image_width", image_width);
            jsonObject.put("image_height", image_height);
            jsonObject.put("show_left", show_left);
            jsonObject.put("show_top", show_top);
            jsonObject.put("screen_width", screen_width);
            jsonObject.put("screen_height", screen_height);
            jsonObject.put("old_width", old_width);
            jsonObject.put("old_height", old_height);
            // In org.json, putting a null value removes the key, so attachment_id is absent from
            // the output while it is null.
            jsonObject.put("attachment_id", attachment_id);
            jsonObject.put("rotate", rotate);
            jsonObject.put("clear", clear);
            jsonObject.put("scope", scope);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Same keys as tosString, returned as an object so it can be nested in a larger JSON value.
     */
    public JSONObject toJson()
    {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("image_width", image_width);
            jsonObject.put("image_height", image_height);
            jsonObject.put("show_left", show_left);
            jsonObject.put("show_top", show_top);
            jsonObject.put("screen_width", screen_width);
            jsonObject.put("screen_height", screen_height);
            jsonObject.put("old_width", old_width);
            jsonObject.put("old_height", old_height);
            jsonObject.put("attachment_id", attachment_id);
            jsonObject.put("rotate", rotate);
            jsonObject.put("clear", clear);
            jsonObject.put("scope", scope);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public String tosString2()
    {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("image_width", image_width);
            jsonObject.put("image_height", image_height);
            jsonObject.put("show_left", show_left);
            jsonObject.put("show_top", show_top);
            jsonObject.put("screen_width", screen_width);
            jsonObject.put("screen_height", screen_height);
            jsonObject.put("attachment_id", attachment_id);
            jsonObject.put("rotate", rotate);
            jsonObject.put("clear", clear);
            jsonObject.put("scope", scope);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return tosString();
    }

    public int getWidth()
    {
        return image_width;
    }

    public void setWidth(int nWidth)
    {
        image_width = nWidth;
    }

    public int getHeight() {
        return image_height;
    }

    public void setHeight(int nHeight) {
        image_height = nHeight;
    }

    public int getLeft() {
        return show_left;
    }

    public void setLeft(int nLeft) {
        show_left = nLeft;
    }

    public int getTop() {
        return show_top;
    }

    public void setTop(int nTop) {
	  show_top = nTop;
    }

    public int getScreen_width() {
        return screen_width;
    }

    public void setScreen_width(int width) {
        screen_width = width;
    }

    public int getScreen_height() {
        return screen_height;
    }

    public void setScreen_height(int height) {
        screen_height = height;
    }

    public int getOld_width() {
	return old_width;
    }

    public void setOld_width(int width) {
	old_width = width;
    }
    
    public int getOld_height() {
        return old_height;
    }

    public void setOld_height(int height) {
        old_height = height;
    }
    public String getAttachment_id() {
        return attachment_id;
    }

    public void setAttachment_id(String id) {
        attachment_id = id;
    }
    
    public int getScope() {
        return scope;
    }
    
    public void setScope(int s) {
	    scope = s;
    }

    public float getRotate() {
        return rotate;
    }

    public void setRotate(float r) {
        rotate = r;
    }

    public boolean isClear() {
        return clear;
    }

    public void setClear(boolean c) {
        clear = c;
    }
}
