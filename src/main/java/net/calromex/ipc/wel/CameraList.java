/*
 * Lists the app's cameras in an expandable list with three groups, alarm, online and offline,
 * built from the three camera lists held by CameraApp, and puts the camera count in each group
 * title. Two adapters share the same groupData and childData, so rebuilding or removing rows shows
 * in whichever adapter is set; swapping adapters switches between browse rows and edit rows. Other
 * screens talk to it through NSNotificationCenter: observers are added in onCreate and removed in
 * onDestroy. Status and add/delete notifications go through a Handler, so the rebuild runs on the
 * handler's thread. Taps on rows and on the edit and delete buttons are turned into further
 * notifications.
 */
package net.calromex.ipc.wel;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.misc.objc.NSDictionary;
import com.misc.objc.NSNotification;
import com.misc.objc.NSNotificationCenter;
import com.misc.objc.NSSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CameraList extends Activity {
	/**
	 * One row list per group, in the same order as groupData. Each row map holds drawable ids, the
	 * camera name and the IpCamera itself under CAMERA_OBJECT.
	 */
	private List<List<Map<String, Object>>> childData = new ArrayList<List<Map<String, Object>>>();
	/**
	 * Fixed order alarm=0, online=1, offline=2; ShowCameraList, setGroupTitle and the child click
	 * listener all rely on these positions.
	 */
	private List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
	static final String CAMERA = "camera";
	static final String CAMERA_NAME = "camera_name";
	static final String CAMERA_STATE = "camera_state";
	static final String CAMERA_STATE_NAME = "camera_state_name";
	static final String CAMERA_EDIT = "camera_edit";
	static final String CAMERA_DELETE = "camera_delete";
	static final String CAMERA_INTO = "camera_into";
	static final String CAMERA_OBJECT = "camera_object";

	static final String CAMERA_IP = "camera_ip";
	static final String CAMERA_PORT = "camera_port";
	static final String CAMERA_ID = "camera_id";
	private EditableAdapter editAdapter;
	private NonEditableAdapeter noneditAdapter;
	/**
	 * These three maps are the same objects stored in groupData, so putting a new title changes
	 * that group's row in place.
	 */
	Map<String, String> alarmTitleContent = new HashMap<String, String>();
	Map<String, String> onlineTitleContent = new HashMap<String, String>();
	Map<String, String> offlineTitleContent = new HashMap<String, String>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.camera_list);

		// Each selector name must match a public method below that takes one NSNotification.
		addObserver();

		alarmTitleContent.put(CAMERA_STATE_NAME, getResources().getString(R.string.alarm));
		onlineTitleContent.put(CAMERA_STATE_NAME, getResources().getString(R.string.online));
		offlineTitleContent.put(CAMERA_STATE_NAME, getResources().getString(R.string.offline));

		groupData.add(alarmTitleContent);
		groupData.add(onlineTitleContent);
		groupData.add(offlineTitleContent);

		// The adapters differ only in row layout and bound keys: edit rows show state and name,
		// browse rows also show the into icon.
		editAdapter = new EditableAdapter(this, groupData,
				R.layout.alarm_online_offline_title_item, new String[] { CAMERA_STATE_NAME }, new int[] { R.id.title },
				childData, R.layout.live_item, new String[] { CAMERA_STATE, CAMERA_NAME }, new int[] { R.id.state,
						R.id.ip });
		noneditAdapter = new NonEditableAdapeter(this, groupData, R.layout.alarm_online_offline_title_item,
				new String[] { CAMERA_STATE_NAME }, new int[] { R.id.title }, childData, R.layout.lvitem_new,
				new String[] { CAMERA_STATE, CAMERA_NAME, CAMERA_INTO }, new int[] { R.id.state, R.id.ip, R.id.into });

		elv = (ExpandableListView) findViewById(R.id.alarm_online_offline_list);
		elv.setAdapter(noneditAdapter);
		elv.setOnChildClickListener(elv_onClick_listener);

		Button addNew = (Button) findViewById(R.id.btnAddNew);
		addNew.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
				// Passes this activity as the notification object; the receiver decides what "show
				// search" opens.
				nc.postNotification("show search", CameraList.this, null);
			}
		});
		Button edit_finish = (Button) findViewById(R.id.btnEdit);
		edit_finish.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button starts in browse mode; each mode method below swaps its label and its
				// listener to the other mode.
				beginEditCameraList(null);

			}
		});
	}

	private void addObserver() {
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.addObserver(this, new NSSelector("cameraStatusChanged"), "AppCameraStatusChanged", null);
		nc.addObserver(this, new NSSelector("cameraStatusChanged"), "AppCameraAddOrDelete", null);
		nc.addObserver(this, new NSSelector("beginEditCameraList"), "begin edit", null);
		nc.addObserver(this, new NSSelector("finishEditCameraList"), "finish edit", null);
		nc.addObserver(this, new NSSelector("listButtonClicked"), "click button", null);

	}

	/**
	 * Rebuilds every row from CameraApp's lists and retitles the groups. With two alarm cameras
	 * the alarm title becomes the alarm string plus " 2"; with none it is the plain string. It
	 * always ends with the browse adapter set.
	 */
	protected void ShowCameraList() {
		System.out.println("ShowCameraList");
		CameraApp app = (CameraApp) getApplicationContext();
		// Clearing first keeps exactly three group lists after the three adds below; without it
		// childData would grow on each refresh.
		childData.clear();
		List<Map<String, Object>> alarmCameraList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> onlineCameraList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> offlineCameraList = new ArrayList<Map<String, Object>>();

		int alarmnum = 0;
		int onlinenum = 0;
		int offlinenum = 0;
		Iterator<IpCamera> it = app.camera_alarm_list.iterator();
		while (it.hasNext()) {
			alarmnum = alarmnum + 1;
			IpCamera camera = it.next();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(CAMERA_STATE, R.drawable.alarm);
			map.put(CAMERA_NAME, camera.getName());
			map.put(CAMERA_INTO, R.drawable.into_icon);
			map.put(CAMERA_EDIT, R.drawable.ic_menu_edit);
			map.put(CAMERA_DELETE, android.R.drawable.ic_delete);
			map.put(CAMERA_OBJECT, camera);
			alarmCameraList.add(map);

		}
		if (alarmnum > 0) {
			alarmTitleContent.put(CAMERA_STATE_NAME, getResources().getString(R.string.alarm) + " " + alarmnum);

		} else {
			alarmTitleContent.put(CAMERA_STATE_NAME, getResources().getString(R.string.alarm));
		}
		// Stores the same map object again, which keeps groupData's position 0 pointing at the
		// alarm title.
		groupData.set(0, alarmTitleContent);
		it = app.camera_online_list.iterator();
		while (it.hasNext()) {
			onlinenum = onlinenum + 1;
			IpCamera camera = it.next();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(CAMERA_STATE, R.drawable.online);
			map.put(CAMERA_NAME, camera.getName());
			map.put(CAMERA_INTO, R.drawable.into_icon);
			map.put(CAMERA_EDIT, R.drawable.ic_menu_edit);
			map.put(CAMERA_DELETE, android.R.drawable.ic_delete);
			map.put(CAMERA_OBJECT, camera);
			onlineCameraList.add(map);

		}
		if (onlinenum > 0) {
			onlineTitleContent.put(CAMERA_STATE_NAME, getResources().getString(R.string.online) + " " + onlinenum);
		} else {
			onlineTitleContent.put(CAMERA_STATE_NAME, getResources().getString(R.string.online));
		}
		groupData.set(1, onlineTitleContent);
		it = app.camera_offline_list.iterator();
		while (it.hasNext()) {
			offlinenum = offlinenum + 1;
			IpCamera camera = it.next();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(CAMERA_STATE, R.drawable.offline);
			map.put(CAMERA_NAME, camera.getName());
			map.put(CAMERA_INTO, R.drawable.into_icon);
			map.put(CAMERA_EDIT, R.drawable.ic_menu_edit);
			map.put(CAMERA_DELETE, android.R.drawable.ic_delete);
			map.put(CAMERA_OBJECT, camera);
			offlineCameraList.add(map);

		}
		if (offlinenum > 0) {
			offlineTitleContent.put(CAMERA_STATE_NAME, getResources().getString(R.string.offline) + " " + offlinenum);
		} else {
			offlineTitleContent.put(CAMERA_STATE_NAME, getResources().getString(R.string.offline));
		}
		groupData.set(2, offlineTitleContent);

		// The add order must match the group order in groupData, or rows would appear under the
		// wrong title.
		childData.add(alarmCameraList);
		childData.add(onlineCameraList);
		childData.add(offlineCameraList);
		// Groups are expanded after each rebuild and adapter swap, so every camera row stays
		// visible.
		elv.setAdapter(noneditAdapter);
		((BaseExpandableListAdapter) elv.getExpandableListAdapter()).notifyDataSetChanged();
		int groupCount = elv.getExpandableListAdapter().getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			elv.expandGroup(i);
		}

	}

	/**
	 * Returns to browse rows and makes the button start edit mode again. The notification argument
	 * is unused, so the button listener passes null.
	 */
	public void finishEditCameraList(NSNotification noti) {
		elv.setAdapter(noneditAdapter);
		int groupCount = elv.getExpandableListAdapter().getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			elv.expandGroup(i);
		}
		Button edit_finish = (Button) findViewById(R.id.btnEdit);
		edit_finish.setText(R.string.edit_camera);
		edit_finish.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				beginEditCameraList(null);

			}
		});

	}

	/**
	 * Shows the edit layout over the same data and makes the button finish edit mode.
	 */
	public void beginEditCameraList(NSNotification noti) {
		elv.setAdapter(editAdapter);
		int groupCount = elv.getExpandableListAdapter().getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			elv.expandGroup(i);
		}
		Button edit_finish = (Button) findViewById(R.id.btnEdit);
		edit_finish.setText(R.string.edit_finish);
		edit_finish.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishEditCameraList(null);
			}
		});

	}

	/**
	 * Handles both "AppCameraStatusChanged" and "AppCameraAddOrDelete". Posting to refresh_lv
	 * defers the rebuild to the handler's thread, not the thread that posted the notification.
	 */
	public void cameraStatusChanged(NSNotification noti) {

		Message msg = refresh_lv.obtainMessage();

		refresh_lv.sendMessage(msg);

	}

	/**
	 * userInfo must hold Integer values under "button id", "group pos" and "child_count"; a
	 * missing key unboxes null and throws. The notification object must be the row map.
	 */
	public void listButtonClicked(NSNotification noti) {
		int btn_id = (Integer) noti.userInfo().get("button id");
		int group_pos = (Integer) noti.userInfo().get("group pos");
		int child_count = (Integer) noti.userInfo().get("child_count");
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		NSDictionary params = new NSDictionary();

		if (btn_id == R.id.edit) {
			System.out.println("edit=start");
			// Passes the camera as the object and its host, identity and port as parameters.
			IpCamera camera = (IpCamera) ((Map<String, Object>) noti.object()).get(CAMERA_OBJECT);
			params.put("host", camera.getHost());
			params.put("id", camera.getIdentity());
			params.put("port", camera.getPort());
			nc.postNotification("show property", camera, params);
			System.out.println("edit=end");

		} else if (btn_id == R.id.delete) {
			IpCamera camera = (IpCamera) ((Map<String, Object>) noti.object()).get(CAMERA_OBJECT);
			// The title is updated from the count before removal. For example, child_count 3 gives
			// a title ending in " 2", and child_count 1 gives the plain title.
			camera.stop();
			setGroupTitle(group_pos, (child_count - 1));
			// remove(Object) drops the first row map equal to the given one; HashMap equality
			// compares the keys and values.
			childData.get(group_pos).remove(noti.object());
			CameraApp app = (CameraApp) getApplicationContext();
			app.DeleteCamera(camera);
			((BaseExpandableListAdapter) elv.getExpandableListAdapter()).notifyDataSetChanged();
			int groupCount = elv.getExpandableListAdapter().getGroupCount();
			for (int i = 0; i < groupCount; i++) {
				elv.expandGroup(i);
			}

		}
	}

	/**
	 * Rewrites one group's title from the given count. Positions outside 0 to 2 are ignored.
	 */
	private void setGroupTitle(int group_pos, int sum) {
		// Uses the same title format as ShowCameraList: the count follows a space only when it is
		// above zero.
		switch (group_pos) {
		case 0:
			if (sum > 0)
				alarmTitleContent.put(CAMERA_STATE_NAME, getResources().getString(R.string.alarm) + " " + sum);
			else
				alarmTitleContent.put(CAMERA_STATE_NAME, getResources().getString(R.string.alarm));
			groupData.set(0, alarmTitleContent);
			break;
		case 1:
			if (sum > 0)
				onlineTitleContent.put(CAMERA_STATE_NAME, getResources().getString(R.string.online) + " " + sum);
			else
				onlineTitleContent.put(CAMERA_STATE_NAME, getResources().getString(R.string.online));
			groupData.set(1, onlineTitleContent);
			break;
		case 2:
			if (sum > 0)
				offlineTitleContent.put(CAMERA_STATE_NAME, getResources().getString(R.string.offline) + " " + sum);
			else
				offlineTitleContent.put(CAMERA_STATE_NAME, getResources().getString(R.string.offline));
			groupData.set(2, offlineTitleContent);
			break;

		}
	}

	/**
	 * Any message leads to a full rebuild; the message content is not read. The Handler is bound
	 * to the thread that builds the activity.
	 */
	Handler refresh_lv = new Handler() {
		public void handleMessage(Message msg) {
			ShowCameraList();
		}
	};
	/**
	 * Assigned in onCreate; methods that use it must not run before then.
	 */
	private ExpandableListView elv = null;
	private ExpandableListView.OnChildClickListener elv_onClick_listener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// Alarm and online rows open video for their camera; offline rows only show a toast.
			// Returning false does not mark the click as handled.
			switch (groupPosition) {
			case 0:
				IpCamera camera = (IpCamera) childData.get(groupPosition).get(childPosition).get(CAMERA_OBJECT);
				NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
				nc.postNotification("show video", camera, null);
				break;
			case 1:
				camera = (IpCamera) childData.get(groupPosition).get(childPosition).get(CAMERA_OBJECT);
				nc = NSNotificationCenter.defaultCenter();
				nc.postNotification("show video", camera, null);
				break;
			case 2:
				toast("Disconnect");
				break;
			}

			return false;
		}

	};

	private void toast(String string) {
		Toast.makeText(this, string, Toast.LENGTH_LONG).show();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Portrait is forced on each resume, and the list is then rebuilt so changes made while
		// the activity was paused show.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ShowCameraList();

	}

	/** The observers added in onCreate go with the activity. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		NSNotificationCenter.defaultCenter().removeObserver(this);
	}

}
