/*
 * A ViewPager adapter with one page per ImgInfo, backed by a growing cache of MyFrameLayout views.
 * instantiateItem reuses a cached view that is not attached to a window, or inflates a new one by
 * layout name. It then binds the item and the shared ImgManager to that view and adds it to the
 * pager. destroyItem only detaches the view, so the view stays cached for reuse. getItemPosition
 * always reports POSITION_NONE, and destroy recycles and drops every cached view.
 */
package com.veldatix.ebag.ui.hw;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.veldatix.libs.http.ImgInfo;
import com.veldatix.libs.http.ImgManager;

import java.util.ArrayList;
import java.util.List;

public class ImgInfoPagerAdapter extends PagerAdapter {

	private List<ImgInfo>	items;
	private Context			mContext;
	private List<MyFrameLayout>	views	= new ArrayList<MyFrameLayout>();
	private String					packageName;
	private Resources				resource;
	private ImgManager imgManager;

	public ImgInfoPagerAdapter(List<ImgInfo> items, Context context, ImgManager imgManager) {
		this.items = items;
		mContext = context;
		packageName = mContext.getPackageName();
		resource = mContext.getResources();
		this.imgManager=imgManager;
	}

	/**
	 * Resolves a layout by name at runtime; getIdentifier returns 0 when no such layout exists.
	 */
	private int rlayout(String name) {
		return resource.getIdentifier(name, "layout", packageName);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object arg2) {
		Debug.i();
		View view = (View) arg2;
		container.removeView(view);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object instantiateItem(View arg0, int position) {
		Debug.i();
		// reuse a page view that is currently detached, otherwise inflate a new one
		MyFrameLayout view = null;
		for (MyFrameLayout iterable : views) {
			// A detached view is free, since the pager has removed it through destroyItem.
			if (!iterable.isOnAttachedToWindow()) {
				view = iterable;
				break;
			}
		}

		if (view == null) {
			view = (MyFrameLayout) View.inflate(mContext, rlayout("layout_hpa_page_item"), null);
			views.add(view);
		}
		view.setImgInfo(items.get(position),imgManager);
		((ViewPager) arg0).addView(view, 0);
		return view;
	}

	public View getItemView(int position) {
		Debug.i();
		return null;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	/**
	 * Searches every cached view, attached or not, and returns the first whose bound URL matches,
	 * or null.
	 */
	public View getCurrentView(String imgUrl) {
		for (MyFrameLayout i : views) {
			// This compares the URL text, so an equal string held by the ImgInfo matches.
			if (TextUtils.equals(i.getImgInfo().url, imgUrl)) {
				return i;
			}
		}
		return null;
	}

	public void destroy() {
		for (MyFrameLayout iterable : views) {
			iterable.recycle();
			iterable.removeAllViews();
		}
		views.clear();
	}

	@Override
	protected void finalize() throws Throwable {
		Debug.i("mmm views.size()=" + items.size());
		super.finalize();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager drop and re-instantiate every page after
		// notifyDataSetChanged.
		return PagerAdapter.POSITION_NONE;
	}

}
