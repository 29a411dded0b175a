/*
 * Serializable holder of three strings for pointer down, move and up.
 */
package com.veldatix.movepen.entity;

import java.io.Serializable;

/**
 * 点的坐标转换
 */
public class PointTrabsaciton implements Serializable {
	public String down;
	public String move;
	public String up;
}
