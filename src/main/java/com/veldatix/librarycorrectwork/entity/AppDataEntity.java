/*
 * Serializable holder for one stroke's data string with its width, colour, style and type.
 */
package com.veldatix.librarycorrectwork.entity;

import java.io.Serializable;

public class AppDataEntity implements Serializable {

	public String app_data;
	public int strokeWidth;
	public int rgb;
	public int style;
	public int type;
	public AppDataEntity() {}

}
