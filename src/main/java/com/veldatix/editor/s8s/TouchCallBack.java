/*
 * Receives touch down, up and move positions as x and y coordinates.
 */
package com.veldatix.editor.s8s;

public interface TouchCallBack {
	public void addTouchDown(float x,float y);
	public void addTouchUp(float x,float y);
	public void addTouchMove(float x,float y);
}
