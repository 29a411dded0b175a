/*
 * Upload dialog that ignores touches outside it and can replace its text with a tip passed in by
 * the caller.
 */
package com.veldatix.editor.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.veldatix.s8seditor.R;

public class UploadDialog extends Dialog {
	Context mContext;
	private String mTextTips=null;
	public UploadDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	public UploadDialog(Context context, int theme,String txt) {
		super(context, theme);
		mContext = context;
		mTextTips=txt;
	}
	public UploadDialog(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s8s_dialog_upload);
		setCanceledOnTouchOutside(false);
		
		// Only the three-argument constructor sets a tip; otherwise the text from the layout
		// stays.
		if(mTextTips!=null)
		{
			TextView mTextView=(TextView)this.findViewById(R.id.s8s_upload_textview);
			mTextView.setText(mTextTips);
		}
	}

}
