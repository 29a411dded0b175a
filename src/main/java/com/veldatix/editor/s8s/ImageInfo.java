/*
 * Mutable holder for the state of one image in the editor, from its page and upload identifiers to
 * its display info and save flag. Every getter returns the field as set and every setter stores
 * its argument without checks.
 */
package com.veldatix.editor.s8s;

public class ImageInfo {
	/**
	 * Starts as null, unlike the other strings, which start empty.
	 */
	private String image_path;// 所在的那一页标示
	private String image_cache = "";
	private String image_uuid = "";// 上传标示
	private String image_url = "";// 存储数据库标示
	private int image_type = 0;
	/**
	 * Stays null until setmImageInfo is called, so callers of getmImageInfo may get null.
	 */
	private ImageInfoShow mImageInfo = null;
	/**
	 * Starts false and changes only through setImage_save.
	 */
	private boolean image_save = false;// 是否保存到了网络
	private int image_scope = 0; // 图片标号
	private String attachment_id = "";

	public ImageInfo(){
		
	}
	public String getAttachment_id() {
		return attachment_id;
	}

	public void setAttachment_id(String attachment_id) {
		this.attachment_id = attachment_id;
	}

	public String getImage_path() {
		return image_path;
	}

	public void setImage_path(String image_path) {
		this.image_path = image_path;
	}

	public String getImage_cache() {
		return image_cache;
	}

	public void setImage_cache(String image_cache) {
		this.image_cache = image_cache;
	}

	public String getImage_uuid() {
		return image_uuid;
	}

	public void setImage_uuid(String image_uuid) {
		this.image_uuid = image_uuid;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public int getImage_type() {
		return image_type;
	}

	public void setImage_type(int image_type) {
		this.image_type = image_type;
	}

	public ImageInfoShow getmImageInfo() {
		return mImageInfo;
	}

	public void setmImageInfo(ImageInfoShow mImageInfo) {
		this.mImageInfo = mImageInfo;
	}

	public boolean isImage_save() {
		return image_save;
	}

	public void setImage_save(boolean image_save) {
		this.image_save = image_save;
	}

	public int getImage_scope() {
		return image_scope;
	}

	public void setImage_scope(int image_scope) {
		this.image_scope = image_scope;
	}

}
