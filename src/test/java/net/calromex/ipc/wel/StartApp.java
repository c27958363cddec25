package net.calromex.ipc.wel;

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
		// Groups 0 to 2 are the camera screen's three headers. The other tests read group 1 as
		// online and group 2 as offline.
		for (int group = 0; group < 3; group++) {
			System.out.println("Group: " + ConfigTest.title(cameraScreen(), group));
		}
	}
}
