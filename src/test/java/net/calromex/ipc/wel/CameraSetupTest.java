package net.calromex.ipc.wel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCamera;

/** Jobs 4, 5, 6 and 14: LAN search, the property view, a scan result and saving a camera. */
public class CameraSetupTest extends AppTestBase {

	private CameraSearch openSearch() {
		launch();
		cameraScreen().findViewById(R.id.btnAddNew).performClick();
		idle();
		return cameraScreen();
	}

	private CameraProperty openManualProperty() {
		openSearch().findViewById(R.id.btnManual).performClick();
		idle();
		return cameraScreen();
	}

	private static int rows(CameraSearch search) {
		return ((ListView) search.findViewById(R.id.cameraListView)).getAdapter().getCount();
	}

	@Test
	public void searchListsEachCameraOnceAndRefreshes() throws Exception {
		StandInCamera cam = standIn("CAM9", true);
		CameraSearch search = openSearch();
		waitUntil("camera found", () -> rows(search) == 1);
		joinSearchThreads();
		idle();
		assertTrue(cam.events().contains("search MO_I"));
		assertTrue(cam.events().contains("search B4"));
		assertEquals(1, rows(search));
		Map<?, ?> row = (Map<?, ?>) ((ListView) search.findViewById(R.id.cameraListView)).getAdapter().getItem(0);
		assertEquals("CAM9", row.get("camera_id"));
		assertEquals(String.valueOf(cam.port()), row.get("camera_port"));

		cam.stop();
		search.findViewById(R.id.btnRefresh).performClick();
		assertEquals(0, rows(search));
		joinSearchThreads();
		idle();
		assertEquals(0, rows(search));
		assertEquals("No camera found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void previewChecksFieldsThenShowsVideo() throws Exception {
		StandInCamera cam = standIn("CAM1", false);
		CameraProperty property = openManualProperty();
		assertEquals("", text(property, R.id.host));

		type(property, R.id.user, USER);
		property.findViewById(R.id.btnPreview).performClick();
		assertEquals("Invalid Setting", ShadowToast.getTextOfLatestToast());
		type(property, R.id.host, "127.0.0.1");
		type(property, R.id.port, "80a");
		property.findViewById(R.id.btnPreview).performClick();
		assertEquals("Invalid Port Setting", ShadowToast.getTextOfLatestToast());

		type(property, R.id.port, String.valueOf(cam.port()));
		type(property, R.id.password, PWD);
		property.findViewById(R.id.btnPreview).performClick();
		idle();
		CameraVideo video = cameraScreen();
		waitUntil("connected", () -> text(video, R.id.cameraStatus).equals("CONNECTED"));
		assertEquals("CAM1", CameraVideo.camera.getIdentity());
		assertTrue(app.camera_temp_list.contains(CameraVideo.camera));
	}

	@Test
	public void mode9299ReadsTheCameraAddressFromItsPage() throws Exception {
		StandInCamera cam = standIn("CAM1", false);
		CameraProperty property = openManualProperty();
		TextButton b1 = (TextButton) property.findViewById(R.id.b1);
		TextButton b2 = (TextButton) property.findViewById(R.id.b2);
		assertFalse(b1.isEnabled());
		b2.performClick();
		assertFalse(b2.isEnabled());
		assertTrue(b1.isEnabled());
		assertTrue(b2.getCurrentTextColor() != b1.getCurrentTextColor());

		type(property, R.id.host, "127.0.0.1:" + cam.port());
		type(property, R.id.user, USER);
		type(property, R.id.password, PWD);
		property.findViewById(R.id.btnPreview).performClick();
		assertTrue("the page is fetched off the UI thread", cameraScreen() instanceof CameraProperty);
		waitUntil("video", () -> cameraScreen() instanceof CameraVideo);
		assertTrue(cam.events().contains("page"));
		assertEquals("127.0.0.1", CameraVideo.camera.getHost());
		assertEquals(String.valueOf(cam.port()), CameraVideo.camera.getPort());
	}

	/** The third mode asks the lookup service (user.ddns.hk, on 127.0.0.1 by the test hosts file). */
	@Test
	public void modeDdnsLooksTheCameraUp() throws Exception {
		StandInCamera cam = standIn("CAM1", false);
		List<String> asked = new ArrayList<String>();
		HttpServer lookup = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		lookup.createContext("/api/getdevinfo.asp", exchange -> {
			asked.add(exchange.getRequestURI().getQuery());
			byte[] body = ("0\u0005cam1\u00051\u0005127.0.0.1\u00050\u0005" + cam.port()).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		lookup.start();
		try {
			CameraProperty property = openManualProperty();
			property.findViewById(R.id.b3).performClick();
			type(property, R.id.host, "cam1");
			type(property, R.id.user, USER);
			type(property, R.id.password, PWD);
			property.findViewById(R.id.btnPreview).performClick();
			waitUntil("no domain, no camera", () -> "Invalid Setting".equals(ShadowToast.getTextOfLatestToast()));
			type(property, R.id.host, "cam1.ddns");
			property.findViewById(R.id.btnPreview).performClick();
			waitUntil("video", () -> cameraScreen() instanceof CameraVideo);
		} finally {
			lookup.stop(0);
		}
		assertEquals("[id=cam1]", asked.toString());
		assertEquals("127.0.0.1", CameraVideo.camera.getHost());
		assertEquals(String.valueOf(cam.port()), CameraVideo.camera.getPort());
	}

	@Test
	public void scanResultFillsTheForm() {
		CameraProperty property = openManualProperty();
		Intent result = new Intent().putExtra("result", "h:10.1.1.7;p:8081;u:guest;w:secret");
		property.handleActivityResult(0, Activity.RESULT_OK, result);

		assertEquals("10.1.1.7", text(property, R.id.host));
		assertEquals("8081", text(property, R.id.port));
		assertEquals("guest", text(property, R.id.user));
		assertEquals("secret", text(property, R.id.password));
	}

	@Test
	public void saveCameraChecksBufferTimeAndAddsItForGood() throws Exception {
		StandInCamera cam = standIn("CAM1", false);
		CameraProperty property = openManualProperty();
		type(property, R.id.host, "127.0.0.1");
		type(property, R.id.port, String.valueOf(cam.port()));
		type(property, R.id.user, USER);
		type(property, R.id.password, PWD);
		property.findViewById(R.id.btnPreview).performClick();
		idle();
		cameraScreen().findViewById(R.id.btnSave).performClick();
		idle();

		CameraUserProperty user = cameraScreen();
		assertEquals("127.0.0.1", text(user, R.id.name));
		type(user, R.id.name, "Porch");
		type(user, R.id.audioBufferTime, "10001");
		user.findViewById(R.id.btnSave).performClick();
		assertEquals("Invalid Buffer Time Setting", ShadowToast.getTextOfLatestToast());
		assertTrue(app.camera_list.isEmpty());

		type(user, R.id.audioBufferTime, "500");
		user.findViewById(R.id.btnSave).performClick();
		idle();
		assertEquals(1, app.camera_list.size());
		assertTrue(app.camera_temp_list.isEmpty());
		assertEquals(1, CameraApp.readConfig(app.openFileInput("config.txt")).size());
		CameraList list = cameraScreen();
		waitUntil("saved camera online", () -> ConfigTest.title(list, 1).equals("Online 1"));
		assertEquals("Porch", ConfigTest.row(list, 1, 0));
	}
}
