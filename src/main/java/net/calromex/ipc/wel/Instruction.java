package net.calromex.ipc.wel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.misc.objc.NSNotificationCenter;

/**
 * First page of the instructions tab. Its two title buttons ask InstrucationGroups to open the
 * IP camera detail form and the bug feedback form.
 */
public class Instruction extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instruction);

		// The layout's generic title buttons are reused: the left opens the detail form, the right
		// the feedback form.
		Button detail = (Button) findViewById(R.id.title_left_btn);
		detail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// No object or userInfo is sent; the notification name alone says what to show.
				NSNotificationCenter.defaultCenter().postNotification(
						InstrucationGroups.ACTION_SHOW_IPCAMERA_DETAIL, null, null);
			}
		});

		Button feedback = (Button) findViewById(R.id.title_right_btn);
		feedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NSNotificationCenter.defaultCenter().postNotification(
						InstrucationGroups.ACTION_SHOW_BUG_FEEDBACK, null, null);
			}
		});
	}
}
