/*
 * Upload body for correction results: six identifier strings and a pic map from string keys to
 * string lists. setInfo fills the identifiers from a CorrectInfoEntity.Info, while pic is set on
 * its own through setPic.
 */
package com.veldatix.movepen.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 上传数据信息
 * 
 */
public class UploadUrlEntity implements Serializable {

	/**
	 * A fixed value keeps serialized instances readable only as long as it stays unchanged.
	 */
	private static final long serialVersionUID = 8028754645278620222L;

	private String course_hour_publish_id;
	private String course_resource_id;
	private String dcom_entity_id;
	private String qti_question_id;
	private String studentid;
	private String teacher_id;
	/**
	 * Holds the map passed to setPic as is, without copying it, and stays null until setPic is
	 * called.
	 */
	private Map<String,List<String>> pic;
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

	public void setDcom_entity_id(String dcom_entity_id) {
		this.dcom_entity_id = dcom_entity_id;
	}

	public String getQti_question_id() {
		return qti_question_id;
	}

	public void setQti_question_id(String qti_question_id) {
		this.qti_question_id = qti_question_id;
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
	 * Overwrites all six identifiers, even with null values, and throws NullPointerException if
	 * info is null. It leaves pic untouched, so setInfo and setPic may run in either order.
	 */
	public void setInfo(CorrectInfoEntity.Info info){
		this.course_hour_publish_id = info.getCourse_hour_publish_id();
		this.course_resource_id = info.getCourse_resource_id();
		this.dcom_entity_id = info.getDcom_entity_id();
		this.qti_question_id = info.getQti_question_id();
		this.studentid = info.getStudentid();
		this.teacher_id = info.getTeacher_id();
	}

	
}
