package net.calromex.ipc.wel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.misc.objc.NSNotificationCenter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInCamera;

/**
 * Starts the app from MainActivity under Robolectric, with stand-in cameras on loopback, and
 * stops every camera, observer and search thread afterwards so none outlives its test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String USER = "admin";
	static final String PWD = "pw";

	protected CameraApp app;
	protected ActivityController<MainActivity> main;
	private final List<StandInCamera> standIns = new ArrayList<StandInCamera>();

	@Before
	public void setUpApp() {
		app = (CameraApp) RuntimeEnvironment.getApplication();
	}

	/** A stand-in camera on 127.0.0.1, answering the LAN search on UDP 10000 when asked. */
	protected StandInCamera standIn(String id, boolean answerSearch) throws Exception {
		StandInCamera cam = new StandInCamera(id, USER, PWD);
		cam.start(answerSearch);
		standIns.add(cam);
		return cam;
	}

	protected MainActivity launch() {
		// setup() drives the activity through create, start, resume and visible.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return main.get();
	}

	protected ActivityGroup tab(String tag) {
		return (ActivityGroup) main.get().getLocalActivityManager().getActivity(tag);
	}

	/** The activity the camera tab shows now. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T cameraScreen() {
		// Unchecked: a wrong T only fails with ClassCastException where the result is assigned.
		return (T) tab("cameraListTab").getLocalActivityManager().getCurrentActivity();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Runs the UI thread's due work and lets 20 ms of its clock pass (layout, delayed posts). */
	protected static void idle() {
		// The main looper is paused under Robolectric, so work runs only when its clock is
		// advanced like this.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
	}

	/** Runs the UI thread until the condition holds; notifications arrive from other threads. */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// Gives those threads real time; idle() advances only the looper's clock.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected IpCamera addCamera(String id, String name, int port) {
		IpCamera camera = new IpCamera(id, name, "127.0.0.1", String.valueOf(port), USER, PWD, 200);
		app.AddCamera(camera);
		return camera;
	}

	/** A loopback port where nothing listens: a camera there stays offline. */
	protected static int closedPort() throws Exception {
		// Port 0 lets the system choose a free port. Closing the socket leaves it with no
		// listener.
		java.net.ServerSocket socket = new java.net.ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/** Starts the app's state again on the config.txt it has saved, as a new process would. */
	protected void restartApp() {
		stopCameras();
		// Registrations and lists are dropped first so onCreate rebuilds everything from
		// config.txt alone.
		NSNotificationCenter.defaultCenter().removeObserver(app);
		app.camera_list.clear();
		app.camera_offline_list.clear();
		app.camera_online_list.clear();
		app.camera_alarm_list.clear();
		app.onCreate();
	}

	private void stopCameras() {
		for (IpCamera camera : app.camera_list) {
			camera.stop();
		}
		for (IpCamera camera : app.camera_temp_list) {
			camera.stop();
		}
	}

	protected static void joinSearchThreads() throws InterruptedException {
		// Every live thread. Each search thread gets up to 5 s to finish and is left running after
		// that.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof SearchCamera || thread instanceof IpCamera.SearchThread) {
				thread.join(5000);
			}
		}
	}

	@After
	public void tearDownApp() throws Exception {
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.removeObserver(app);
		if (main != null) {
			// Observers are removed for each tab group and its known child screens, so none
			// receive notifications in later tests.
			for (String tag : new String[] { "cameraListTab", "videoListTab", "instructionTab" }) {
				Activity group = main.get().getLocalActivityManager().getActivity(tag);
				if (group instanceof ActivityGroup) {
					LocalActivityManager lam = ((ActivityGroup) group).getLocalActivityManager();
					for (Class<?> cls : new Class<?>[] { CameraList.class, CameraSearch.class, CameraProperty.class,
							CameraVideo.class, CameraUserProperty.class, Instruction.class, IpCameraDetail.class,
							BugFeedback.class }) {
						// Child activities are looked up under cls.toString() ids.
						Activity child = lam.getActivity(cls.toString());
						if (child != null) {
							nc.removeObserver(child);
						}
					}
				}
				if (group != null) {
					nc.removeObserver(group);
				}
			}
		}
		// Stopped twice, 100 ms apart, so anything started during the first round is stopped as
		// well.
		for (int i = 0; i < 2; i++) {
			stopCameras();
			Thread.sleep(100);
		}
		joinSearchThreads();
		for (StandInCamera cam : standIns) {
			cam.stop();
		}
	}
}
