/*
 * Describes one correction job: an Info with six string identifiers and a list of ImgInfo, one per
 * image, each holding a position, two server URLs, text, base64 data and two native URLs.
 * UploadUrlEntity.setInfo copies all six Info identifiers, so adding or renaming an Info field
 * means changing that method too.
 */
package com.veldatix.librarycorrectwork.entity;

import java.io.Serializable;
import java.util.List;

public class CorrectInfoEntity implements Serializable{
	
	/**
	 * A fixed serialVersionUID keeps stored instances readable; changing it makes deserializing
	 * earlier ones fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -3228575625712334187L;
	private Info Info;
	private List<ImgInfo> ImgInfo;
	
	public Info getInfo() {
		return Info;
	}
	public void setInfo(Info info) {
		// Here Info names the field, not the nested type, because a simple name used as an
		// expression resolves to the variable first.
		Info = info;
	}
	
	public List<ImgInfo> getImgInfo() {
		return ImgInfo;
	}
	public void setImgInfo(List<ImgInfo> imgInfo) {
		// The caller's list itself is stored, so later changes to that list show through
		// getImgInfo.
		ImgInfo = imgInfo;
	}
	
	public static class Info{
		private String course_hour_publish_id;
		private String course_resource_id;
		private String dcom_entity_id;
		private String qti_question_id;
		private String studentid;
		private String teacher_id;
		

		public String getCourse_hour_publish_id() {
			return course_hour_publish_id;
		}
		public void setCourse_hour_publish_id(String courseHourPublishId) {
			this.course_hour_publish_id = courseHourPublishId;
		}
		
		public String getCourse_resource_id() {
			return course_resource_id;
		}
		public void setCourse_resource_id(String courseResourceId) {
			this.course_resource_id = courseResourceId;
		}
		
		public String getDcom_entity_id() {
			return dcom_entity_id;
		}
		public void setDcom_entity_id(String dcomEntityId) {
			this.dcom_entity_id = dcomEntityId;
		}
		
		public String getQti_question_id() {
			return qti_question_id;
		}
		public void setQti_question_id(String qtiQuestionId) {
			this.qti_question_id = qtiQuestionId;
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
		public void setTeacher_id(String teacherId) {
			this.teacher_id = teacherId;
		}
		
	}
	
	public static class ImgInfo{
		private int position;
		private String baserUrl;
		private String mixUrl;
		private String text;
		private String base64;
		private String nativeEraserUrl;
		private String nativeMixUrl;
		
		public int getPosition() {
			return position;
		}
		/**
		 * position defaults to 0 when unset, which cannot be told apart from an explicit 0.
		 */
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
		
		public String getBase64(){
			return base64;
		}
		public void setBase64(String base64){
			this.base64 = base64;
		}
		
		public String getNativeEraserUrl(){
			return nativeEraserUrl;
		}
		public void setNativeEraserUrl(String url){
			this.nativeEraserUrl = url;
		}
		
		public String getNativeMixUrl(){
			return nativeMixUrl;
		}
		public void setNativeMixUrl(String url){
			this.nativeMixUrl = url;
		}
		
		
	}

}
