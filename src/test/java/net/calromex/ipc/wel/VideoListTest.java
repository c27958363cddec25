package net.calromex.ipc.wel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.misc.objc.NSData;
import com.misc.objc.NSDictionary;
import com.misc.objc.NSNotificationCenter;

import org.junit.Test;

import standin.StandInCamera;

/** Job 16: the 2x2 video grid, its pages and a tile tap. */
public class VideoListTest extends AppTestBase {

	/**
	 * Within a tile, child 0 holds the name, 1 the camera status and 2 the video status. Child 3
	 * is the image.
	 */
	private static String tileText(GridView grid, int tile, int child) {
		return ((TextView) ((ViewGroup) grid.getChildAt(tile)).getChildAt(child)).getText().toString();
	}

	/**
	 * The gesture is down, move to the midpoint, then up, all at y 100 and 10 ms apart. For 100 to
	 * 300 the move lands at 200, and this rightward swipe goes back a page.
	 */
	private static void swipe(VideoList videoList, View grid, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		videoList.onTouch(grid, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		videoList.onTouch(grid, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		videoList.onTouch(grid, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
		idle();
	}

	@Test
	public void gridShowsLiveTilesPagesAndOpensATile() throws Exception {
		StandInCamera cam = standIn("CAM1", false);
		IpCamera lobby = addCamera("CAM1", "Lobby", cam.port());
		int port = closedPort();
		// CAM2 to CAM5 make five cameras in total: four tiles on the first page and one on the
		// second.
		for (int i = 2; i <= 5; i++) {
			addCamera("CAM" + i, "Cam" + i, port);
		}
		MainActivity activity = launch();
		CameraList list = cameraScreen();
		waitUntil("online", () -> ConfigTest.title(list, 1).equals("Online 1"));
		activity.findViewById(R.id.videoListBtn).performClick();
		// the camera reports before the grid has laid out its tiles
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		// These notifications go out before the grid has tiles, so the CONNECTED check below shows
		// a tile picks up state reported before it existed.
		nc.postNotification(IpCamera.IPCamera_CameraStatusChanged_Notification, lobby, new NSDictionary("status", "CONNECTED"));
		nc.postNotification(IpCamera.IPCamera_VideoStatusChanged_Notification, lobby, new NSDictionary("status", "PLAYING"));
		// Four zero bytes are sent as image data.
		nc.postNotification(IpCamera.IPCamera_Image_Notification, lobby, new NSDictionary("data", new NSData(new byte[4], 0, 4)));
		idle();
		VideoList videoList = (VideoList) activity.getCurrentActivity();
		GridView grid = (GridView) videoList.findViewById(R.id.gridView);
		waitUntil("four tiles", () -> grid.getChildCount() == 4);
		assertEquals("Lobby", tileText(grid, 0, 0));
		assertEquals("Cam4", tileText(grid, 3, 0));
		ImageView image = (ImageView) ((ViewGroup) grid.getChildAt(0)).getChildAt(3);
		// The current drawable is kept so the next wait can see it replaced by a real frame.
		Drawable placeholder = image.getDrawable();
		assertEquals("CONNECTED", tileText(grid, 0, 1));
		assertEquals("DISCONNECTED", tileText(grid, 1, 1));
		waitUntil("live frames", () -> image.getDrawable() != placeholder);
		waitUntil("tile shows playing", () -> tileText(grid, 0, 2).equals("PLAYING"));
		cam.stop();
		waitUntil("tile follows status", () -> tileText(grid, 0, 1).equals("DISCONNECTED")
				&& tileText(grid, 0, 2).equals("STOPPED"));

		videoList.findViewById(R.id.btnNextPage).performClick();
		// The second page holds only Cam5, and next is disabled on it.
		waitUntil("second page", () -> grid.getChildCount() == 1);
		assertEquals("Cam5", tileText(grid, 0, 0));
		assertFalse(videoList.findViewById(R.id.btnNextPage).isEnabled());
		swipe(videoList, grid, 100, 300);
		waitUntil("first page again", () -> grid.getChildCount() == 4);
		assertEquals("Lobby", tileText(grid, 0, 0));

		// The tap switches to the camera tab, and the static CameraVideo.camera names the tapped
		// camera.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		idle();
		assertEquals("cameraListTab", activity.getTabHost().getCurrentTabTag());
		assertTrue(cameraScreen() instanceof CameraVideo);
		assertEquals("Lobby", CameraVideo.camera.getName());
	}
}
