/*
 * Edits the name and audio buffer time of the camera passed in the launching intent under the
 * "camera" key. onResume loads that camera into the two fields. Save checks the buffer time, moves
 * the camera from the app's temporary set into its regular one, calls SaveConfig and posts "show
 * list". Return and the back key both post "show video" with the current camera instead of
 * finishing.
 */
package net.calromex.ipc.wel;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.misc.objc.NSNotificationCenter;

public class CameraUserProperty extends Activity implements View.OnClickListener {

	private Button returnBtn;
	private Button saveBtn;

	IpCamera camera = null;
	private EditText name;

	private EditText bufferTime;

	static final String PROPERTY_NAME = "name";
	static final String PROPERTY_AUDIO_TIME = "bufTime";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_user_property);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		addWidget();
		
	}

	protected void onResume() {
		super.onResume();
		// The intent must carry extras holding a serializable IpCamera under "camera". The camera
		// is read again on every resume, since onPause sets the field to null.
		Bundle bundle = this.getIntent().getExtras();
		camera = (IpCamera) bundle.getSerializable("camera");

		bundle.clear();
		System.out.println("CameraUserProperty*****Oncreate"+(camera != null ? camera.getHost() : null));
		System.out.println("camera发送接收*****"+camera);
		if (camera != null) {
			bufferTime.setText(String.valueOf(camera.getAudio_buffer_time()));

			name.setText(camera.getName());

			// A null or empty name falls back to the host, so the name field shows the host
			// instead.
			if(camera.getName()!=null&&!camera.getName().isEmpty()){
				name.setText(camera.getName());
			}else{
				name.setText(camera.getHost());
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		camera = null;

	}

	private void addWidget() {
		name = (EditText) findViewById(R.id.name);

		bufferTime = (EditText) findViewById(R.id.audioBufferTime);

		returnBtn = (Button) findViewById(R.id.btnReturn);
		returnBtn.setOnClickListener(this);

		saveBtn = (Button) findViewById(R.id.btnSave);
		saveBtn.setOnClickListener(this);
	}

	public void onClick(View v) {
		NSNotificationCenter nc = null;

		switch (v.getId()) {
		case R.id.btnReturn:
			nc = NSNotificationCenter.defaultCenter();
			nc.postNotification("show video", camera, null);
			break;
		case R.id.btnSave:
			saveCameraInfo();
			break;
		}
	}

	private void saveCameraInfo() { // 设置
		// Accepts a buffer time from 0 to 10000 inclusive. Text that is not an integer becomes -1
		// and fails the check, so "abc" or "12000" toasts an error while "500" is saved. The
		// setter receives the entered text, not the parsed int.
		String nameStr = name.getText().toString();
		String bufferTime_Str = bufferTime.getText().toString();
		int bufferTimeValue;
		try {
			bufferTimeValue = Integer.parseInt(bufferTime_Str);
		} catch (NumberFormatException e) {
			bufferTimeValue = -1;
		}
		if ((bufferTimeValue > 10000) || (bufferTimeValue < 0)) {
			Toast.makeText(this, "Invalid Buffer Time Setting",
					Toast.LENGTH_SHORT).show();
		} else {
			camera.setName(nameStr);
			camera.setAudio_buffer_time(bufferTime_Str);

			System.out.println("camera connect status==" + camera.camera_status);

			
			CameraApp app = (CameraApp) getApplicationContext();
			// Deleting before adding moves the camera out of the temporary set into the regular
			// one before SaveConfig is called.
			app.DeleteTempCamera(camera);
			app.AddCamera(camera);
			
			
			app.SaveConfig();
			NSNotificationCenter nc = NSNotificationCenter.defaultCenter();

			nc.postNotification("show list", camera, null);

		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		CameraApp app = (CameraApp) getApplicationContext();
		// remove the temporary camera added when the property view was opened
		if (camera != null) {
			app.DeleteTempCamera(camera);
		}
	}
	

	@Override
    public void onBackPressed() {
              NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
                nc.postNotification("show video", camera, null);
        }
}
