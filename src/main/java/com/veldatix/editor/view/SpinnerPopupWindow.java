/*
 * Shows a string list as a drop-down under an anchor view and writes the picked entry into a
 * TextView. init(data) must run before show or dismiss: it inflates the list, builds the
 * PopupWindow and wires the click handler. Until init has run, show and dismiss swallow the
 * resulting exception and do nothing. A click sets the TextView text, forwards the click to the
 * caller's listener with the anchor view in place of the row, and closes the popup.
 */
package com.veldatix.editor.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.veldatix.s8seditor.R;

public class SpinnerPopupWindow {
	protected ListView mListView;
	private CustomAdapter mAdapter;
	private Context mContext;
	protected OnItemClickListener mItemClickListener;
	private PopupWindow mPopupWindow = null;
	private String []mData;
	private View mParentView;
	private TextView mParentTV;
	private boolean isSetData;
	
	public SpinnerPopupWindow(Context context, View view,TextView tv,OnItemClickListener listener) {
		mContext = context;
		mParentTV = tv;
		mParentView = view;
		mItemClickListener = listener;
	}
	
	public void init(String []data ){
		initUI(data);
		setItemClickListener();
	}
	
	protected void initUI(String []data) {
		// Marks the popup as built so that isSetData lets callers avoid building it again.
		isSetData = true;
		mData = data;
		View popupWindowView = View.inflate(mContext, R.layout.s8s_spinner_popwindow, null);
		mListView = (ListView)popupWindowView.findViewById(R.id.lv_sp_selection);
		mAdapter = new CustomAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setCacheColorHint(Color.parseColor("#00000000"));
		mParentView.measure(0, 0);
		// The popup is focusable and sized to its content; show later resets its width to the
		// anchor's width.
		mPopupWindow = new PopupWindow(popupWindowView, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setOutsideTouchable(true);
		// With outside touch and focus enabled, setting a background lets a touch outside the list
		// close the popup.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	}
	
	protected void setItemClickListener(){
		mListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if(mParentTV!=null){
					mParentTV.setText(mData[position]);
				}
				if(mItemClickListener!=null){
					mItemClickListener.onItemClick(parent, mParentView, position, id);
				}
				mPopupWindow.dismiss();
			}
		});
	}
	
	/**
	 * The listener is read at click time, so replacing it after init still takes effect.
	 */
	public void setOnItemClickListener(OnItemClickListener listener){
		mItemClickListener = listener;
	}
	
	public void show()
	{
		try {
			// The width is read at show time, so the list matches the anchor even if the anchor
			// was resized after init.
			mPopupWindow.setWidth(mParentView.getWidth());
            mPopupWindow.showAsDropDown(mParentView, 0, 0);
		} catch (Exception e) {}
	}
	
	public boolean isSetData()
	{
		return isSetData;
	}
	
	public void dismiss()
	{
		try {
			mPopupWindow.dismiss();
		} catch (Exception e) {}
	}
	
	public void setInitItem(String item){
		// An empty string leaves the current text unchanged.
		if(!"".equals(item)){
			mParentTV.setText(item);
		}
	}
	
	public class CustomAdapter extends BaseAdapter{

		public int getCount() {
			return mData.length;
		}

		public Object getItem(int position) {
			return mData[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View layout = convertView;
			// Reuses a recycled row when one is given and inflates a new one only otherwise.
			if(layout == null){
				layout = LayoutInflater.from(mContext).inflate(R.layout.s8s_item_popwindow, null);
			}
			TextView textView = (TextView)layout.findViewById(R.id.tv_school_name);
			textView.setText(mData[position]);
			return layout;
		}
	}
}
