package com.veldatix.editor.s8s;

import org.json.JSONObject;

/**
 * A picture taken on this device: its uuid, its size in pixels and its scope.
 */
public class ImageLocal {
	private String uuid;
	private int width;
	private int height;
	private int scope;

	public ImageLocal() {
	}

	/**
	 * The "id" key feeds uuid. Missing numeric keys leave width, height and scope at 0.
	 */
	public ImageLocal(JSONObject json) {
		uuid = json.optString("id");
		width = json.optInt("width");
		height = json.optInt("height");
		scope = json.optInt("scope");
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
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

	public int getScope() {
		return scope;
	}
}
