package net.calromex.ipc.wel;

import android.widget.ExpandableListView;

import org.junit.Test;

/**
 * The start: launches MainActivity through the manifest (CameraApp is the application) and prints
 * what its first screen shows. Run with -Dtest=StartApp.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() {
		MainActivity activity = launch();
		System.out.println("Application: " + activity.getApplication().getClass().getName());
		System.out.println("Tabs: " + text(activity, R.id.cameraListBtn) + " | " + text(activity, R.id.videoListBtn)
				+ " | " + text(activity, R.id.instructionBtn));
		ExpandableListView list = (ExpandableListView) cameraScreen().findViewById(R.id.alarm_online_offline_list);
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			System.out.println("Group: " + list.getExpandableListAdapter().getGroup(i));
		}
	}
}
