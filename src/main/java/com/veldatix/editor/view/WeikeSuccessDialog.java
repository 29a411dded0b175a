/*
 * Dialog shown after a save that offers to record again or to view the result through UiControl,
 * and it ignores touches outside it. Re-record calls rerecordWeike and then dismisses the dialog,
 * while the view button calls returnWeike and leaves the dialog open. With the one-argument
 * constructor mUiControl stays null, so re-record only dismisses and view does nothing.
 */
package com.veldatix.editor.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.veldatix.editor.UiControl;
import com.veldatix.s8seditor.R;

public class WeikeSuccessDialog extends Dialog {
	Context mContext;

	private UiControl mUiControl;

	public WeikeSuccessDialog(Context context, int theme, UiControl uiControl) {
		super(context, theme);
		mContext = context;
		mUiControl = uiControl;
	}

	public WeikeSuccessDialog(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s8s_dialog_savesuccess);
		setCanceledOnTouchOutside(false);

		Button reRecord = (Button) findViewById(R.id.s8s_weike_record);
		reRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mUiControl != null) {
					mUiControl.rerecordWeike();
				}
				dismiss();
			}
		});
		Button look = (Button) findViewById(R.id.s8s_weike_look);
		look.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mUiControl != null) {
					mUiControl.returnWeike();
				}
			}
		});
	}

}
