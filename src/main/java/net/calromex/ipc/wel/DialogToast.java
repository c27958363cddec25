package net.calromex.ipc.wel;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Untitled dialog showing the progress layout, put up while a camera search or connection is
 * running. Build it on the parent activity when the caller sits inside an ActivityGroup.
 */
public class DialogToast extends Dialog {

	public DialogToast(Context context) {
		super(context);
		// Must come before setContentView: Android refuses window features once content has been
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_progress);
	}
}
