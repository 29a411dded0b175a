/*
 * Measures every child, then runs one row walk twice: in onMeasure to find the height, and in
 * onLayout to position the children. The measured width is always the full width offered.
 */
package com.veldatix.editor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its tags out left to right, wrapping to a new row where a tag does not fit.
 */
public class TagLayout extends ViewGroup {
	public TagLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		int height = place(maxWidth, false);
		// Bottom padding is added here because place counts only the top padding.
		setMeasuredDimension(maxWidth, resolveSize(height + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		place(r - l, true);
	}

	/** Walks the rows; answers the bottom of the last one. */
	private int place(int maxWidth, boolean layout) {
		int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// A tag wraps only if its row already holds one, so a tag wider than the row sits
			// alone. With 300 px and 120 px tags, the third tag would end at 360, so it starts a
			// new row.
			if (x + w > maxWidth - getPaddingRight() && x > getPaddingLeft()) {
				x = getPaddingLeft();
				y += rowHeight;
				rowHeight = 0;
			}
			if (layout) {
				child.layout(x + lp.leftMargin, y + lp.topMargin, x + lp.leftMargin + child.getMeasuredWidth(),
						y + lp.topMargin + child.getMeasuredHeight());
			}
			x += w;
			// A row is as tall as its tallest tag, margins included.
			rowHeight = Math.max(rowHeight, h);
		}
		return y + rowHeight;
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		// Rejecting other params makes addView convert them through generateLayoutParams(p), so
		// the cast in place always succeeds.
		return p instanceof MarginLayoutParams;
	}
}
