package com.veldatix.clipimage;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sizes of the clip frame in pixels: its first size, the touch radius of its corners, the margin it keeps
 * from the view's edges and its smallest and largest size (the largest is the screen until the caller sets it).
 */
public class Options {
	public int clipWidth;
	public int clipHeight;
	public int iconClick;
	public int paddingWidth;
	public int paddingHeight;
	public int min_width;
	public int min_height;
	public int max_width;
	public int max_height;

	public Options(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float d = dm.density;
		// Sizes are in dp, turned into pixels. At density 2 the first frame is 300 px.
		clipWidth = clipHeight = (int) (150 * d);
		iconClick = (int) (24 * d);
		paddingWidth = paddingHeight = (int) (10 * d);
		min_width = min_height = (int) (40 * d);
		// The screen's size in pixels, not the view's size.
		max_width = dm.widthPixels;
		max_height = dm.heightPixels;
	}
}
