/*
 * Serializable holder for one stroke record: data string, type, colour, width, style.
 */
package com.veldatix.movepen.entity;

import java.io.Serializable;

/***
 * app数据
 * 
 */
public class AppDataEntity implements Serializable{
	public String app_data;
	public int type;
	public int rgb;
	public int strokeWidth;
	public int style;
}
