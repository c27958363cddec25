/*
 * Tests how the camera list and the tab bar behave at start, after a restart and once the main
 * screen is destroyed. Each test builds state through AppTestBase helpers such as addCamera,
 * restartApp and launch, then reads the camera list through title and row. Those two helpers look
 * up the expandable list on the screen and read one value from the Map that its adapter returns
 * for a group or child.
 */
package net.calromex.ipc.wel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;

import com.misc.objc.NSNotificationCenter;

import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;

/** Job 1: the start loads config.txt and the bottom radio buttons switch the tabs. */
public class ConfigTest extends AppTestBase {

	/**
	 * In these tests group 1 is titled "Online n" and group 2 "Offline n". A missing
	 * CAMERA_STATE_NAME key makes toString throw a NullPointerException rather than return null.
	 */
	static String title(Activity list, int group) {
		ExpandableListAdapter adapter = ((ExpandableListView) list.findViewById(R.id.alarm_online_offline_list))
				.getExpandableListAdapter();
		return ((Map<?, ?>) adapter.getGroup(group)).get(CameraList.CAMERA_STATE_NAME).toString();
	}

	static String row(Activity list, int group, int child) {
		ExpandableListAdapter adapter = ((ExpandableListView) list.findViewById(R.id.alarm_online_offline_list))
				.getExpandableListAdapter();
		return ((Map<?, ?>) adapter.getChild(group, child)).get(CameraList.CAMERA_NAME).toString();
	}

	@Test
	public void startLoadsSavedConfigAndRadioButtonsSwitchTabs() throws Exception {
		FileOutputStream out = app.openFileOutput("config.txt", 0);
		// Two cameras go into config.txt: C1 on a closedPort() port and C2 with the non-numeric
		// port "none".
		out.write(("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><cameras number=\"2\">"
				+ "<camera id=\"C1\" name=\"Garage\" host=\"127.0.0.1\" port=\"" + closedPort()
				+ "\" user=\"admin\" password=\"pw\" audio_play_time=\"200\" />"
				+ "<camera id=\"C2\" name=\"Shed\" host=\"127.0.0.1\" port=\"none\" user=\"admin\" password=\"pw\""
				+ " audio_play_time=\"200\" /></cameras>").getBytes("UTF-8"));
		out.close();
		// The file is written before restartApp and launch, so the start that follows finds it in
		// place.
		restartApp();
		MainActivity activity = launch();

		assertTrue(activity.getApplication() instanceof CameraApp);
		CameraList list = cameraScreen();
		// "Offline 2" counts both cameras as offline, C2 with its "none" port as well.
		assertEquals("Offline 2", title(list, 2));
		assertEquals("Garage", row(list, 2, 0));

		((RadioButton) activity.findViewById(R.id.videoListBtn)).performClick();
		idle();
		assertTrue(activity.getCurrentActivity() instanceof VideoList);
		((RadioButton) activity.findViewById(R.id.instructionBtn)).performClick();
		idle();
		// The instruction screen is found inside the group hosting that tab, so it is checked
		// through tab() and the tab tag instead of activity.getCurrentActivity().
		assertTrue(tab("instructionTab").getCurrentActivity() instanceof Instruction);
		assertEquals("instructionTab", activity.getTabHost().getCurrentTabTag());
		((RadioButton) activity.findViewById(R.id.cameraListBtn)).performClick();
		idle();
		assertTrue(activity.getCurrentActivity() instanceof CameraActivityGroup);
	}

	@Test
	public void savedNameComesBackAfterRestart() throws Exception {
		addCamera("C1", "Front door", closedPort());
		restartApp();
		launch();

		assertEquals("Front door", row(cameraScreen(), 2, 0));
	}

	@Test
	public void destroyedScreensStopListening() throws Exception {
		MainActivity activity = launch();
		CameraList list = cameraScreen();
		ActivityGroup cameraTab = tab("cameraListTab");
		activity.findViewById(R.id.instructionBtn).performClick();
		idle();
		ActivityGroup instructionTab = tab("instructionTab");
		// The main activity is destroyed before the camera is added and the notifications are
		// posted, so any screen still subscribed would react to them.
		main.pause().stop().destroy();

		addCamera("C1", "Garage", closedPort());
		NSNotificationCenter.defaultCenter().postNotification(CameraActivityGroup.ACTION_SHOW_LIST, null, null);
		NSNotificationCenter.defaultCenter().postNotification(InstrucationGroups.ACTION_SHOW_BUG_FEEDBACK, null, null);
		idle();
		// The title carries no count, so the destroyed list was not rebuilt after the new camera
		// and ACTION_SHOW_LIST.
		assertEquals("Offline", title(list, 2));
		// Neither group started the screen named by its notification after being destroyed.
		assertNull(cameraTab.getLocalActivityManager().getActivity(CameraList.class.toString()));
		assertNull(instructionTab.getLocalActivityManager().getActivity(BugFeedback.class.toString()));
	}
}
