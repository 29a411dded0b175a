/*
 * Request data for an upload: the same six identifiers as CorrectInfoEntity.Info plus a pic map
 * from string keys to lists of strings. setInfo fills all six identifiers in one call, while every
 * other setter sets one field, so pic must still be set separately.
 */
package com.veldatix.librarycorrectwork.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class UploadUrlEntity implements Serializable{
	
	private static final long serialVersionUID = 8028754645278620222L;
	private String course_hour_publish_id;
	private String teacher_id;
	private String course_resource_id;
	private String dcom_entity_id;
	private String qti_question_id;
	private String studentid;
	/**
	 * Stored as given by setPic and null until then.
	 */
	private Map<String, List<String>> pic;
	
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
	
	public Map<String, List<String>> getPic() {
		return pic;
	}
	public void setPic(Map<String, List<String>> pic) {
		this.pic = pic;
	}
	public String getTeacher_id() {
		return teacher_id;
	}
	public void setTeacher_id(String teacher_id) {
		this.teacher_id = teacher_id;
	}
	/**
	 * info must be non-null, or the first getter call throws NullPointerException. The six strings
	 * are copied by reference and pic is left untouched, so calling this after setPic keeps the
	 * map.
	 */
	public void setInfo(CorrectInfoEntity.Info info) {
		this.course_hour_publish_id = info.getCourse_hour_publish_id();
		this.course_resource_id = info.getCourse_resource_id();
		this.dcom_entity_id = info.getDcom_entity_id();
		this.qti_question_id = info.getQti_question_id();
		this.studentid = info.getStudentid();
		this.teacher_id = info.getTeacher_id();
	}

	
	
}
