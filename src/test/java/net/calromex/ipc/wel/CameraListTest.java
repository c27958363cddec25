/*
 * Drives the camera tab of the app started by AppTestBase, with a local camera on loopback for the
 * online case and a closed port for the offline one. Group 0 is Alarm, 1 Online and 2 Offline; a
 * group's title shows its row count only when it has rows, so an empty one reads "Alarm". Status
 * changes arrive on camera threads, so checks that depend on them go through waitUntil; UI-only
 * steps need just idle().
 */
package net.calromex.ipc.wel;

import static net.calromex.ipc.wel.ConfigTest.row;
import static net.calromex.ipc.wel.ConfigTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;

import com.misc.objc.NSDictionary;
import com.misc.objc.NSNotificationCenter;

import java.io.FileInputStream;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCamera;

/** Jobs 2, 3, 15 and 19: the camera list, its edit mode, alarms and return navigation. */
public class CameraListTest extends AppTestBase {

	static ExpandableListView listView(CameraList list) {
		return (ExpandableListView) list.findViewById(R.id.alarm_online_offline_list);
	}

	/**
	 * The packed group/child position is turned into the list's flat position, which also counts
	 * group headers, because performItemClick takes a flat position.
	 */
	static void tapRow(CameraList list, int group, int child) {
		ExpandableListView elv = listView(list);
		int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		elv.performItemClick(null, flat, 0);
		idle();
	}

	/** Clicks a row's edit or delete button, as the editable adapter builds the row. */
	static void clickRowButton(CameraList list, int group, int child, int button) {
		ExpandableListView elv = listView(list);
		// A null convertView makes the adapter inflate and bind a fresh row, so an EditableAdapter
		// sets its listeners on it and the click posts the same "click button" notification,
		// carrying that row's map, as a tap on screen would.
		View row = elv.getExpandableListAdapter().getChildView(group, child, false, null, elv);
		row.findViewById(button).performClick();
		idle();
	}

	private String savedConfig() throws Exception {
		// The "\\A" delimiter matches only at the start of input, so next() returns the whole file
		// as one token.
		Scanner scanner = new Scanner(new FileInputStream(app.getFileStreamPath("config.txt")), "UTF-8");
		String config = scanner.useDelimiter("\\A").next();
		scanner.close();
		return config;
	}

	@Test
	public void groupsFollowCameraStatusAndRowTapsAct() throws Exception {
		StandInCamera cam = standIn("CAM1", false);
		addCamera("CAM1", "Lobby", cam.port());
		addCamera("CAM2", "Yard", closedPort());
		launch();
		CameraList list = cameraScreen();

		waitUntil("Lobby online", () -> title(list, 1).equals("Online 1"));
		assertEquals("Offline 1", title(list, 2));
		assertEquals("Alarm", title(list, 0));
		assertEquals("Yard", row(list, 2, 0));

		tapRow(list, 2, 0);
		// A tap on an offline row only shows a toast; a tap on an online row opens the video
		// screen.
		assertEquals("Disconnect", ShadowToast.getTextOfLatestToast());
		tapRow(list, 1, 0);
		assertTrue(cameraScreen() instanceof CameraVideo);
	}

	@Test
	public void alarmMovesCameraToAlarmGroupAndBack() throws Exception {
		StandInCamera cam = standIn("CAM1", false);
		IpCamera camera = addCamera("CAM1", "Lobby", cam.port());
		launch();
		CameraList list = cameraScreen();
		waitUntil("online", () -> title(list, 1).equals("Online 1"));

		// Once the alarm status reaches CameraList, the camera leaves the Online group, so that
		// title drops its count and reads "Online".
		cam.raiseAlarm(1);
		waitUntil("alarm", () -> title(list, 0).equals("Alarm 1"));
		assertEquals("Online", title(list, 1));
		// a repeated connected status leaves the camera in the alarm group alone
		NSNotificationCenter.defaultCenter().postNotification(IpCamera.IPCamera_CameraStatusChanged_Notification,
				camera, new NSDictionary("status", IpCamera.CAMERA_STATUS.CONNECTED));
		idle();
		assertEquals("Alarm 1", title(list, 0));
		assertEquals("Online", title(list, 1));
		cam.clearAlarm();
		waitUntil("alarm cleared", () -> title(list, 1).equals("Online 1"));
		assertEquals("Alarm", title(list, 0));
	}

	@Test
	public void editModeEditsAndDeletesRows() throws Exception {
		int port = closedPort();
		addCamera("CAM1", "Lobby", port);
		addCamera("CAM2", "Yard", port);
		launch();
		CameraList list = cameraScreen();
		assertEquals("Offline 2", title(list, 2));

		list.findViewById(R.id.btnEdit).performClick();
		assertTrue(listView(list).getExpandableListAdapter() instanceof EditableAdapter);
		// Row 0 of Offline is Lobby, the first camera added; deleting it also rewrites config.txt
		// without it.
		clickRowButton(list, 2, 0, R.id.delete);
		assertEquals("Offline 1", title(list, 2));
		assertEquals(1, app.camera_list.size());
		assertEquals("Yard", app.camera_list.get(0).getName());
		assertFalse(savedConfig().contains("Lobby"));

		// After the delete, row 0 is Yard, and the edit button opens CameraProperty filled in from
		// that camera's settings.
		clickRowButton(list, 2, 0, R.id.edit);
		CameraProperty property = cameraScreen();
		assertEquals("127.0.0.1", text(property, R.id.host));
		assertEquals(String.valueOf(port), text(property, R.id.port));
		assertEquals(USER, text(property, R.id.user));
		assertEquals(PWD, text(property, R.id.password));
	}

	@Test
	public void editingAnOfflineCameraAndSavingReplacesIt() throws Exception {
		addCamera("CAM1", "Lobby", closedPort());
		launch();
		CameraList list = cameraScreen();
		list.findViewById(R.id.btnEdit).performClick();
		clickRowButton(list, 2, 0, R.id.edit);

		// Preview, then Save on the video screen, leads to CameraUserProperty; saving there under
		// a new name replaces the edited camera, so the list still holds one camera.
		cameraScreen().findViewById(R.id.btnPreview).performClick();
		idle();
		CameraVideo video = cameraScreen();
		video.findViewById(R.id.btnSave).performClick();
		idle();
		CameraUserProperty user = cameraScreen();
		type(user, R.id.name, "Lobby 2");
		user.findViewById(R.id.btnSave).performClick();
		idle();

		assertEquals(1, app.camera_list.size());
		assertEquals("Lobby 2", app.camera_list.get(0).getName());
		assertEquals("Lobby 2", row((CameraList) cameraScreen(), 2, 0));
	}

	@Test
	public void returnWalksBackThroughTheCameraTab() throws Exception {
		// Walks forward through search, manual setup, preview and user settings, then checks that
		// each Return goes back exactly one screen, in reverse order.
		launch();
		cameraScreen().findViewById(R.id.btnAddNew).performClick();
		idle();
		assertTrue(cameraScreen() instanceof CameraSearch);
		cameraScreen().findViewById(R.id.btnManual).performClick();
		idle();
		CameraProperty property = cameraScreen();
		type(property, R.id.host, "127.0.0.1");
		type(property, R.id.port, String.valueOf(closedPort()));
		type(property, R.id.user, USER);
		property.findViewById(R.id.btnPreview).performClick();
		idle();
		cameraScreen().findViewById(R.id.btnSave).performClick();
		idle();
		assertTrue(cameraScreen() instanceof CameraUserProperty);
		cameraScreen().findViewById(R.id.btnReturn).performClick();
		idle();
		assertTrue(cameraScreen() instanceof CameraVideo);

		cameraScreen().findViewById(R.id.btnReturn).performClick();
		idle();
		assertTrue(cameraScreen() instanceof CameraProperty);
		cameraScreen().findViewById(R.id.btnReturn).performClick();
		idle();
		assertTrue(cameraScreen() instanceof CameraSearch);
		cameraScreen().findViewById(R.id.btnReturn).performClick();
		idle();
		assertTrue(cameraScreen() instanceof CameraList);
	}
}
