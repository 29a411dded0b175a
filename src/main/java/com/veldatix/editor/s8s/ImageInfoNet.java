/*
 * Image metadata as exchanged in JSON: size, scope, url, attachment id and an optional nested
 * ImageInfoShow. parse reads an object into the fields and toJson writes them back, with url under
 * "name", which parse reads first.
 */
package com.veldatix.editor.s8s;

import org.json.JSONObject;

public class ImageInfoNet {

	private int width = 0;
	private int height = 0;
	private int scope = 0;
	private String url = "";
	private ImageInfoShow imageInfo = null;
	private String attachment_id = "";

	public ImageInfoNet() {

	}

	/**
	 * Malformed content is logged and leaves every field at its default.
	 */
	public ImageInfoNet(String content) {
		try {
			JSONObject json = new JSONObject(content);
			parse(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ImageInfoNet(JSONObject json) {
		parse(json);
	}
	
	private void parse(JSONObject json) {
		setWidth(json.optInt("width"));
		setHeight(json.optInt("height"));
		setAttachment_id(json.optString("attachment_id"));
		setScope(json.optInt("scope"));
		// name wins over image_name; with neither, url stays empty. Missing numbers read as 0 and
		// a missing attachment_id as empty through optInt and optString.
		if(json.has("name")) {
			setUrl(json.optString("name"));
		} else if(json.has("image_name")) {
			setUrl(json.optString("image_name"));
		}
		if(json.has("info")) {
			try {
				// An empty info object leaves imageInfo null, and an info value that is not an
				// object is logged and leaves it null as well.
				if(json.getJSONObject("info").length() > 0) {
					imageInfo = new ImageInfoShow(json.getJSONObject("info"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}


	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getAttachment_id() {
		return attachment_id;
	}

	public void setAttachment_id(String attachment_id) {
		this.attachment_id = attachment_id;
	}

	public int getScope() {
		return scope;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Each call copies this object's attachment_id onto the nested info, overwriting what it held.
	 */
	public ImageInfoShow getImageInfo() {
		if(imageInfo != null)
		imageInfo.setAttachment_id(attachment_id);
		return imageInfo;
	}

	public void setImageInfo(ImageInfoShow imageInfo) {
		this.imageInfo = imageInfo;
	}
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("width", width);
			json.put("height", height);
			json.put("scope", scope);
			json.put("name", url);
			// A null imageInfo leaves "info" out of the JSON.
			if(imageInfo != null)
			json.put("info", imageInfo.toJson());
			json.put("attachment_id", attachment_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

}
