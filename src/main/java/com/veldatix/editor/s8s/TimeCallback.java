/*
 * Lets TimeManager poll its owner for the current elapsed time.
 */
package com.veldatix.editor.s8s;

public interface TimeCallback{
	public long getTime();
}
