/*
 * Serializable holder for exercise-correction data. It pairs one Info of six identifier strings
 * with a list of ImgInfo entries, each holding a position, several image URLs and text.
 * UploadUrlEntity.setInfo copies the Info fields into an upload body, so Info is where those
 * identifiers come from. Every field starts null or zero, and the class never creates the list
 * itself.
 */
package com.veldatix.movepen.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 习题解析信息
 * 
 */
public class CorrectInfoEntity implements Serializable {

	/**
	 * Keeps the serialized form readable only while this value is unchanged; changing it makes
	 * data written earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -3228575625712334187L;
	/**
	 * The fields carry the same names as their types. In expressions such as the setters, the
	 * simple name resolves to the field; in declarations it resolves to the type.
	 */
	private Info Info;
	private List<ImgInfo> ImgInfo;
	
	public Info getInfo() {
		return Info;
	}
	public void setInfo(Info info) {
		Info = info;
	}
	/**
	 * Returns the stored list itself, so changes made by the caller show up in this object.
	 */
	public List<ImgInfo> getImgInfo() {
		return ImgInfo;
	}
	public void setImgInfo(List<ImgInfo> imgInfo) {
		ImgInfo = imgInfo;
	}


	/**
	 * Nested classes are Serializable, so a filled instance can be written with Java
	 * serialization.
	 */
	public static class Info implements Serializable {
		/**
		 * UploadUrlEntity.setInfo copies each of these six strings by name, so adding a field here
		 * needs a matching copy there.
		 */
		private String course_hour_publish_id;
		private String course_resource_id;
		private String dcom_entity_id;
		private String qti_question_id;
		private String studentid;
		private String teacher_id;
		public String getCourse_hour_publish_id() {
			return course_hour_publish_id;
		}
		public void setCourse_hour_publish_id(String course_hour_publish_id) {
			this.course_hour_publish_id = course_hour_publish_id;
		}
		public String getCourse_resource_id() {
			return course_resource_id;
		}
		public void setCourse_resource_id(String course_resource_id) {
			this.course_resource_id = course_resource_id;
		}
		public String getDcom_entity_id() {
			return dcom_entity_id;
		}
		public String getQti_question_id() {
			return qti_question_id;
		}
		public void setQti_question_id(String qti_question_id) {
			this.qti_question_id = qti_question_id;
		}
		public void setDcom_entity_id(String dcom_entity_id) {
			this.dcom_entity_id = dcom_entity_id;
		}
		public String getStudentid() {
			return studentid;
		}
		public void setStudentid(String studentid) {
			this.studentid = studentid;
		}
		public String getTeacher_id() {
			return teacher_id;
		}
		public void setTeacher_id(String teacher_id) {
			this.teacher_id = teacher_id;
		}
		
		
	}


	/**
	 * Info and ImgInfo declare no serialVersionUID, so the runtime derives one from the class
	 * shape and any field change stops older serialized data from being read.
	 */
	public static class ImgInfo implements Serializable {
		/**
		 * Stays 0 when never set.
		 */
		private int position;
		private String baserUrl;
		private String mixUrl;
		private String text;
		private String nativeEraserUrl;
		private String nativeMixUrl;//原生的图片
		
		public int getPosition() {
			return position;
		}
		public void setPosition(int position) {
			this.position = position;
		}

		public String getMixUrl() {
			return mixUrl;
		}
		public void setMixUrl(String mixUrl) {
			this.mixUrl = mixUrl;
		}
		public String getBaserUrl() {
			return baserUrl;
		}
		public void setBaserUrl(String baserUrl) {
			this.baserUrl = baserUrl;
		}
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
		public String getNativeEraserUrl() {
			return nativeEraserUrl;
		}
		public void setNativeEraserUrl(String nativeEraserUrl) {
			this.nativeEraserUrl = nativeEraserUrl;
		}
		
		public String getNativeMixUrl() {
			return nativeMixUrl;
		}
		public void setNativeMixUrl(String nativeMixUrl) {
			this.nativeMixUrl = nativeMixUrl;
		}
		
	}
}
