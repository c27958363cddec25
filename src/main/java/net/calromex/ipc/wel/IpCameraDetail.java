/*
 * Builds an Email from the form's to, Cc, Bcc, subject and content fields and sends it through a
 * new EmailHandler when send is tapped, then shows the returned error value as a short toast;
 * cancel instead posts a "show instruction" notification to the default NSNotificationCenter.
 */
package net.calromex.ipc.wel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.misc.objc.NSNotificationCenter;

public class IpCameraDetail extends Activity {

	/**
	 * Created in onCreate and hidden in onPause, so it is set before either click handler or
	 * onPause can use it.
	 */
	private CameraToast toast = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ipcamera_detail);

		toast = new CameraToast(this);

		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NSNotificationCenter.defaultCenter().postNotification(
						"show instruction", null, null);
			}
		});

		Button send = (Button) findViewById(R.id.send);
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Email e = getEmail();
				EmailHandler eh = new EmailHandler();
				EmailHandler.EMAILHANDLER_ERROR error = eh.send(e);
				// The result is shown whatever its value, and its toString text is the only
				// feedback given for a send.
				toast.show(error.toString(), Toast.LENGTH_SHORT);
			}
		});

	}
	
	/**
	 * Reads each field's text when called, so every tap builds a fresh Email from what is on
	 * screen at that moment.
	 */
	private Email getEmail()
	{
		Email email = new Email();
		EditText to = (EditText) findViewById(R.id.to);
		String tmp = to.getText().toString();
		email.setTo(tmp);
	
		EditText cc = (EditText) findViewById(R.id.Cc);
		tmp = cc.getText().toString();
		email.setCc(tmp);
	
		EditText bcc = (EditText) findViewById(R.id.Bcc);
		tmp = bcc.getText().toString();
		email.setBcc(tmp);
	
		EditText subject = (EditText) findViewById(R.id.subject);
		tmp = subject.getText().toString();
		email.setSubject(tmp);
	
		EditText content = (EditText) findViewById(R.id.content);
		tmp = content.getText().toString();
		email.setContent(tmp);
	
		return email;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		toast.hide();

	}
	
	
}
