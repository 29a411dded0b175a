/*
 * Drives a full-screen image pager inside a given root view. The constructor parses the source
 * JSON into an ImgManager, builds the pager from the manager's items and picks the starting page.
 * Button clicks rotate, zoom or delete the current page. Each edit is written back to the manager:
 * a rotation stores the degree with flag ROTATED, and a deletion stores flag 2. close passes the
 * manager's changed items, as a string, to the OnCloseListener.
 */
package com.veldatix.ebag.ui.hw;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldatix.libs.http.Debug;
import com.veldatix.libs.http.ImgInfo;
import com.veldatix.libs.http.ImgManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PagedViewHolder implements View.OnClickListener, ScaleView.OnRotateListener {
	private int id_hpa_iv_img_view;
	private TextView hpa_num;
	private ScaleViewPager viewPager;
	private ImageView hpa_bt_del;
	private Button hpa_bt_scale_in, hpa_bt_scale_de;
	private View hpa_ly_delete_dlg;
	private View mRootView ;
	private Context mContext;
	private String packageName;
	private Resources resource;
	private ImgManager imgManager;
	/**
	 * Items shown by the pager, taken from imgManager; confirmed deletions remove entries here.
	 */
	ArrayList<ImgInfo> imgList;
	private ImgInfoPagerAdapter pagerAdapter;
	private RelativeLayout hpa_title;
	/**
	 * Zero-based page on screen, kept in step with the pager by onPageSelected.
	 */
	private int currentIndex = 0;
	public PagedViewHolder(Context context, View rootView, boolean deletable, String jsonSrc, String jsonChanged) {
		this.mContext = context;
		packageName = mContext.getPackageName();
		resource = mContext.getResources();
		mRootView = rootView;
		id_hpa_iv_img_view = rid("hpa_iv_img_view");
		// Must be set before initView, which reads it to show or hide the delete button.
		showDelButton = deletable;
		init();
		// initView must run before the pager and counter are used below, because it is what looks
		// them up in the root view.
		initView();
		imgManager = new ImgManager(mContext);
		JSONArray jarry;
		try {
			// The source is parsed as a JSON array first, so only a well-formed array reaches the
			// manager; on a parse error setData is skipped and the failure is only logged.
			jarry = new JSONArray(jsonSrc);
			imgManager.setData(jarry.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		imgList = imgManager.getAllItems();
		for(int i=0; i<imgList.size(); i++){
			ImgInfo info = imgList.get(i);
			// The start page is the last item whose flag is 1, or 0 when there is none: flags
			// 0,1,0,1 start on index 3 and show 4/4.
			if (info.flag == 1){
				currentIndex = i;
			}
			int size = imgList.size();
			try {
				Debug.i(info.toJSON().toString(2));
			} catch (JSONException e) {
			}
		}
		pagerAdapter = new ImgInfoPagerAdapter(imgList, mContext, imgManager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(currentIndex);
		hpa_num.setText(currentIndex+1+"/"+pagerAdapter.getCount());
	}
	
	/**
	 * Hands clean-up to the adapter, then requests a garbage collection.
	 */
	public void destroy(){
		pagerAdapter.destroy();
		java.lang.System.gc();
	}
	
	/**
	 * Ids are looked up by name in the app's own package, so the root layout must declare views
	 * with these exact names; getIdentifier returns 0 for a missing name.
	 */
	private int rid(String key){
		int id = resource.getIdentifier(key, "id", packageName);
		return id;
	}
	private int rdimen(String key){
		int id = resource.getIdentifier(key, "dimen", packageName);
		return id;
	}
	private int rlayout(String key){
		int id = resource.getIdentifier(key, "layout", packageName);
		return id;
	}
	private int rdrawable(String key){
		int id = resource.getIdentifier(key, "drawable", packageName);
		return id;
	}
	private float dimen(int id){
		return mContext.getResources().getDimension(id);
		
	}
	
	
	private void init(){
	}

	private boolean showDelButton = false;
	private void initView(){
		mRootView.findViewById(rid("hpa_bt_quit")).setOnClickListener(this);
		
		mRootView.findViewById(rid("hpa_bt_r_left")).setOnClickListener(this);
		mRootView.findViewById(rid("hpa_bt_r_right")).setOnClickListener(this);
		
		hpa_bt_scale_in = (Button) mRootView.findViewById(rid("hpa_bt_scale_in"));
		hpa_bt_scale_in.setOnClickListener(this);
		hpa_bt_scale_de = (Button) mRootView.findViewById(rid("hpa_bt_scale_de"));
		hpa_bt_scale_de.setOnClickListener(this);
		
		hpa_bt_del = (ImageView) mRootView.findViewById(rid("hpa_bt_del"));
		hpa_bt_del.setOnClickListener(this);
		if(showDelButton){
			hpa_bt_del.setVisibility(View.VISIBLE);
		} else {
			hpa_bt_del.setVisibility(View.INVISIBLE);
		}
		hpa_ly_delete_dlg = mRootView.findViewById(rid("hpa_ly_delete_dlg"));
		hpa_title = (RelativeLayout) mRootView.findViewById(rid("hpa_title"));
		// The counter size depends on the title bar's measured height, which exists only after
		// layout, and the listener removes itself so it runs once. hpa_num is assigned below,
		// before any layout pass. The size is 3/10 of the height after integer division, in sp:
		// 100 px gives 30, 95 px gives 27.
		hpa_title.getViewTreeObserver()
		.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				hpa_title.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);
				int h = hpa_title.getMeasuredHeight();
				hpa_num.setTextSize(h/10*3);
			}
		});

		hpa_num = (TextView) mRootView.findViewById(rid("hpa_num"));
		hpa_num.setText("");
		
		mRootView.findViewById(rid("hpa_bt_del_ok")).setOnClickListener(this);
		mRootView.findViewById(rid("hpa_bt_del_cancel")).setOnClickListener(this);
		viewPager = (ScaleViewPager) mRootView.findViewById(rid("pv_img_pager"));
		// Keeps currentIndex and the counter in step when the user swipes.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				currentIndex = position;
				updatePage();
			}
		});
	}
	/**
	 * Counter is 1-based over the current list size, so after a delete 2/5 becomes 2/4.
	 */
	private void updatePage(){
		int size = imgList.size();
		hpa_num.setText(currentIndex+1+"/"+size);
	}

	/**
	 * Ids are resolved by name on every click and compared in turn; the first match handles the
	 * click.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == rid("hpa_bt_quit")){
			close();
		}
		else if(id == rid("hpa_bt_next")){
			int size = imgList.size();
			if(viewPager.getCurrentItem()<size-1){
				currentIndex++;
				viewPager.setCurrentItem(currentIndex);
			}
		}else if(id == rid("hpa_bt_prev")){
			if(viewPager.getCurrentItem()>0){
				currentIndex--;
				viewPager.setCurrentItem(currentIndex);
			}
		}
		else if(id == rid("hpa_bt_r_left")){
			// Acts on the current page's view, found through the adapter by the item's url; this
			// holder registers as rotate listener so the new angle is written back by onRotate.
			if(imgList.size() > 0){
				ImgInfo info = imgList.get(viewPager.getCurrentItem());
				View v2 = pagerAdapter.getCurrentView(info.url);
				if(v2 != null){
					ScaleView iv = (ScaleView) v2.findViewById(id_hpa_iv_img_view);
					if(iv != null){
						iv.setOnRotateListener(this);
						iv.rotate(-90);
					}
				}
			}
		} else if(id == rid("hpa_bt_r_right")){
			if(imgList.size() > 0){
				ImgInfo info = imgList.get(viewPager.getCurrentItem());
				View v2 = pagerAdapter.getCurrentView(info.url);
				if(v2 != null){
					ScaleView iv = (ScaleView) v2.findViewById(id_hpa_iv_img_view);
					if(iv != null){
						iv.setOnRotateListener(this);
						iv.rotate(90);
					}
				}
			}
		} else if(id == rid("hpa_bt_scale_in")){
			// Each tap zooms the current page by 10%, in with 1.1 and out with 0.9.
			if(imgList.size() > 0){
				ImgInfo info = imgList.get(viewPager.getCurrentItem());
				View v2 = pagerAdapter.getCurrentView(info.url);
				if(v2 != null){
					ScaleView iv = (ScaleView) v2.findViewById(id_hpa_iv_img_view);
					if(iv != null){
						iv.scale(1.1f);
					}
				}
			}
		} else if(id == rid("hpa_bt_scale_de")){
			if(imgList.size() > 0){
				ImgInfo info = imgList.get(viewPager.getCurrentItem());
				View v2 = pagerAdapter.getCurrentView(info.url);
				if(v2 != null){
					ScaleView iv = (ScaleView) v2.findViewById(id_hpa_iv_img_view);
					if(iv != null){
						iv.scale(0.9f);
					}
				}
			}
		} else if(id == rid("hpa_bt_del")){
			// Only shows the confirmation overlay; the item is removed on hpa_bt_del_ok.
			hpa_ly_delete_dlg.setVisibility(View.VISIBLE);
		}else if (id == rid("hpa_bt_del_ok")) {
			hpa_ly_delete_dlg.setVisibility(View.GONE);
			if (imgList.size() > 0) {
				ImgInfo info = imgList.get(viewPager.getCurrentItem());
				// The item is written back to the manager with flag 2 and then leaves the list
				// shown by the pager.
				info.flag = 2;
				imgManager.insertOrReplaceItem(info, false);
				imgList.remove(info);
			}
			// Removing the last item closes the viewer instead of leaving an empty pager.
			if (imgList.size() > 0) {
				pagerAdapter.notifyDataSetChanged();
				updatePage();
			} else {
				close();
			}
		} else if (id == rid("hpa_bt_del_cancel")) {
			hpa_ly_delete_dlg.setVisibility(View.GONE);
		}

	}
	
	public static interface OnCloseListener{
		void onClose(String jsonChanged);
	}
	private OnCloseListener onCloseListener;
	public void setOnCloseListener(OnCloseListener listener){
		onCloseListener = listener;
	}
	
	/**
	 * Does nothing without a listener, and the view is not hidden here.
	 */
	public void close() {
		if (onCloseListener != null) {
			onCloseListener.onClose(imgManager.getChangedItems().toString());
		}
		
	}

	@Override
	public void onRotate(String fileName, float angle) {
		// Angles within 0.1 of zero snap to 0; the int cast then truncates toward zero, so 89.96
		// is stored as 89 and -90.0 as -90.
		if(Math.abs(angle) < 0.1){
			angle = 0;
		}
		Debug.i("fileName="+fileName+", rotate "+angle);
		if(fileName != null){
			ImgInfo info = imgManager.getItemByFileName(fileName);
			if(info != null){
				info.degree = (int) angle;
				info.flag = ImgInfo.ROTATED;
				imgManager.insertOrReplaceItem(info, false);
			}
		}
	}
}
