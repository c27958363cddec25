/*
 * Collects a bug report from five text fields and sends it as an email. The send button builds an
 * Email from the fields, hands it to an EmailHandler and shows the returned status as a short
 * toast. The cancel button only posts a "show instruction" notification for whichever observer
 * switches the view.
 */
package net.calromex.ipc.wel;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.misc.objc.NSNotificationCenter;

public class BugFeedback extends Activity {

	private CameraToast toast = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bug_freadback);
		
		// Created here and hidden in onPause, so onPause depends on onCreate having run first.
		toast = new CameraToast(this);
		
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NSNotificationCenter.defaultCenter().postNotification("show instruction", null, null);
			}
		});
		
		Button send = (Button) findViewById(R.id.send);
		send.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Email email = getEmail();
				EmailHandler emailHandler = new EmailHandler();
				
				// The status's toString is what the user sees, whether or not the send worked. No
				// field is checked first, so blank fields reach the handler as empty strings.
				EmailHandler.EMAILHANDLER_ERROR error = emailHandler.send(email);
				toast.show(error.toString(), Toast.LENGTH_SHORT);
			}
		});
		
		
	}

	private Email getEmail() {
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
