/*
 * Serializable PC message: source, command id and a content string, plus inner classes for a list
 * of stroke records.
 */
package com.veldatix.movepen.entity;

import java.io.Serializable;
import java.util.List;

/***
 * pc封装类
 * 
 */
public class PCDataEntity implements Serializable{
	public int source;
	public int cmd_id;
	public String content;
	
	/**
	 * Non-static inner class, so each instance needs an enclosing PCDataEntity.
	 */
	public class PcDate {
		public List<PointDate> data;
		public class PointDate {
			public String app_data;
			public int type;
			public int rgb;
			
			public int stokeWidth;
			public int style;
			
		}
	}
}
