/*
 * Serializable trio of public strings for down, move and up, all null until assigned.
 */
package com.veldatix.librarycorrectwork.entity;

import java.io.Serializable;

public class PointTrabsaciton implements Serializable{
	public String down;
	public String move;
	public String up;
}
