package com.veldatix.editor.view;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog that tells its listener when it is closed by confirming (dismiss(true)); dismiss()
 * closes it without telling.
 */
public class WeikeDialog extends Dialog {
	public interface DialogListener {
		void onDialogDismiss();
	}

	private DialogListener mListener;

	public WeikeDialog(Context context, int theme) {
		super(context, theme);
	}

	public void setDialogListener(DialogListener listener) {
		mListener = listener;
	}

	/**
	 * The dialog closes before the listener is called, so the listener sees it already dismissed.
	 * Without a listener nothing is told.
	 */
	public void dismiss(boolean confirm) {
		dismiss();
		if (confirm && mListener != null) mListener.onDialogDismiss();
	}
}
