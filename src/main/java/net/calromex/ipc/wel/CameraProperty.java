package net.calromex.ipc.wel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.misc.objc.NSNotificationCenter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class CameraProperty extends Activity implements android.view.View.OnClickListener {

	static final String PROPERTY_HOST = "host";
	static final String PROPERTY_PORT = "port";
	static final String PROPERTY_USER = "user";
	static final String PROPERTY_PWD = "password";
	static final String PROPERTY_ID = "id";
	private EditText host;
	private EditText port;
	private EditText user;
	private EditText password;
	private Button returnBtn;
	private Button preview;

	private ArrayList<TextButton> buttons;
	private String hostPre;
	private String portPre;

	private String accessMode;
	IpCamera camera = null;
	String id = null;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_property);
		initButtons();
		setTabButton(buttons.get(0));
		accessMode = "Default";
		Bundle extras = getIntent().getExtras();
		camera = (IpCamera) extras.getSerializable("camera");
		id = extras.getString("camera_id");
		System.out.println("camera*****" + camera);
		addWidget();
		if (camera != null) {
			host.setText(camera.getHost());
			port.setText(String.valueOf(camera.getPort()));
			user.setText(camera.getUser());
			password.setText(camera.getPwd());
		}
		if (id == null) {
			id = "";
		}
	}

	private void setTabButton(TextButton button) {
		for (int i = 0; i < buttons.size(); i++) {
			if (button == buttons.get(i)) {
				buttons.get(i).setEnabled(false);
				showTabContent(i);
			} else {
				buttons.get(i).setEnabled(true);
			}
		}
	}

	private void showTabContent(int position) {
		switch (position) {
		case 0:
			accessMode = "Default";
			break;
		case 1:
			accessMode = "9299";
			break;
		case 2:
			accessMode = "DDNS";
			break;
		}
	}

	private void initButtons() {
		buttons = new ArrayList<TextButton>();
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				setTabButton((TextButton) v);
			}
		};

		initButton((TextButton) findViewById(R.id.b1), listener);
		initButton((TextButton) findViewById(R.id.b2), listener);
		initButton((TextButton) findViewById(R.id.b3), listener);
	}

	private void initButton(TextButton button, View.OnClickListener listener) {
		button.setOnClickListener(listener);
		buttons.add(button);
	}

	private void addWidget() {
		host = (EditText) findViewById(R.id.host);
		port = (EditText) findViewById(R.id.port);
		user = (EditText) findViewById(R.id.user);
		password = (EditText) findViewById(R.id.password);

		returnBtn = (Button) findViewById(R.id.btnReturn);
		returnBtn.setOnClickListener(this);
		preview = (Button) findViewById(R.id.btnPreview);
		preview.setOnClickListener(this);

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnReturn:
			NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
			nc.postNotification("return", null, null);
			break;
		case R.id.btnPreview:
			if (accessMode == "Default") {
				checkPreview();
			} else {
				// the 9299 and DDNS modes fetch a page first, which must not hold up the UI thread
				new Thread() {
					public void run() {
						checkPreview();
					}
				}.start();
			}
			break;
		default:
			break;
		}
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
		String scanResult;
		if (resultCode == RESULT_OK) {
			Bundle bundle = intent.getExtras();
			scanResult = bundle.getString("result");
			String[] rsStr = scanResult.split(";");
			Log.e("result length", String.valueOf(rsStr.length));
			for (int i = 0; i < rsStr.length; i++) {
				String[] rsSubStr = rsStr[i].split(":");
				if (rsSubStr.length > 1) {
					switch (i) {
					case 0:
						host.setText(rsSubStr[1]);
						break;
					case 1:
						port.setText(rsSubStr[1]);
						break;
					case 2:
						user.setText(rsSubStr[1]);
						break;
					case 3:
						password.setText(rsSubStr[1]);
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public static byte[] read(InputStream inStream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, len);
		}
		inStream.close();
		return outputStream.toByteArray();
	}

	public static String getHtml(String path) throws Exception {

		// 获取url对象
		URL url = new URL(path);

		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		try {
			// 设置读取超时时间（毫秒）
			urlConnection.setReadTimeout(5000);

			// 设置请求方式
			urlConnection.setRequestMethod("GET");

			// 判断是否请求成功
			if (urlConnection.getResponseCode() == 200) {
				// 获取返回过来的数据---输入流
				InputStream inputStream = urlConnection.getInputStream();
				// 读取数据
				byte[] data = read(inputStream);
				String html = new String(data, "UTF-8");
				return html;
			}
			return null;
		} finally {
			// also closes the stream when reading fails
			urlConnection.disconnect();
		}
	}

	private void checkPreview() {
		String pageUrl = null;
		if (accessMode == "Default") {
			hostPre = host.getText().toString();
			portPre = port.getText().toString();
		} else if (accessMode == "9299") {

			if (!host.getText().toString().contains("http://")) {
				pageUrl = "http://" + host.getText().toString();
			} else {
				pageUrl = host.getText().toString();
			}
			try {
				String htmlContent = getHtml(pageUrl);

				String location = htmlContent.split("location=\\'")[1];
				location = location.split("\\'")[0];
				String devinfo = location.substring(7);
				hostPre = devinfo.split("\\:")[0];
				portPre = devinfo.split("\\:")[1];
			} catch (Exception e) {
				e.printStackTrace();
				// no address from this page, not the one of an earlier try
				hostPre = null;
				portPre = null;
			}
		} else {
			String ddnsHost = host.getText().toString();
			ddnsHost = ddnsHost.replace("http://", "");

			String strResult = null;
			StringBuffer host_e = new StringBuffer();
			StringBuffer port_e = new StringBuffer();
			Boolean host_flag = false;
			Boolean port_flag = false;
			try {
				// a host with no domain part fails here and leaves host and port empty
				String[] e_domain = ddnsHost.split("\\.");
				String e_user = e_domain[0];
				String e_host = e_domain[1];
				String url = "http://user." + e_host + ".hk/api/getdevinfo.asp?id=" + e_user;

				strResult = getHtml(url);

				// Fields are separated by \u0005: host follows the 3rd separator, port the 5th
				int j = 0;
				char c[] = strResult.toCharArray();
				for (int i = 0; i < c.length; i++) {

					if (('\u0005' == c[i])) {
						j++;
						if (j == 3) {
							host_flag = true;
						}
						if (j == 5) {
							port_flag = true;
						}
					}
					if ((i + 1) < c.length) {
						if ((c[i + 1] == '\u0005') & host_flag) {
							host_flag = false;
						}
						if (host_flag) {
							host_e.append(c[i + 1]);
						}
						if ((c[i + 1] == '\u0005') & port_flag) {
							port_flag = false;
						}
						if (port_flag) {
							port_e.append(c[i + 1]);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			hostPre = host_e.toString();
			portPre = port_e.toString();
		}
		// the fetch modes come back here on a worker thread; the views are used on the UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				String userValue = user.getText().toString();
				String passwordValue = password.getText().toString();
				if (hostPre == null || portPre == null || hostPre.equals("") || portPre.equals("") || userValue.equals("")) {
					Toast.makeText(CameraProperty.this, getResources().getString(R.string.invalid_setting), Toast.LENGTH_SHORT).show();
					return;
				} else {
					try {
						Integer.parseInt(portPre);
					} catch (NumberFormatException e) {
						Toast.makeText(CameraProperty.this, "Invalid Port Setting", Toast.LENGTH_SHORT).show();
						return;
					}
					CameraApp app = (CameraApp) getApplicationContext();
					camera = new IpCamera(id, "", hostPre, portPre, userValue, passwordValue, 200);
					app.AddTempCamera(camera);
					NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
					nc.postNotification("show video", camera, null);

				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.postNotification("return", null, null);
	}

}
