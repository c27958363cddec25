package net.calromex.ipc.wel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;

import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;

/** Job 1: the start loads config.txt and the bottom radio buttons switch the tabs. */
public class ConfigTest extends AppTestBase {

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
		out.write(("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><cameras number=\"1\">"
				+ "<camera id=\"C1\" name=\"Garage\" host=\"127.0.0.1\" port=\"" + closedPort()
				+ "\" user=\"admin\" password=\"pw\" audio_play_time=\"200\" /></cameras>").getBytes("UTF-8"));
		out.close();
		restartApp();
		MainActivity activity = launch();

		assertTrue(activity.getApplication() instanceof CameraApp);
		CameraList list = cameraScreen();
		assertEquals("Offline 1", title(list, 2));
		assertEquals("Garage", row(list, 2, 0));

		((RadioButton) activity.findViewById(R.id.videoListBtn)).performClick();
		idle();
		assertTrue(activity.getCurrentActivity() instanceof VideoList);
		((RadioButton) activity.findViewById(R.id.instructionBtn)).performClick();
		idle();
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
}
