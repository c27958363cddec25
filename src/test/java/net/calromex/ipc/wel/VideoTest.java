package net.calromex.ipc.wel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInCamera;

/** Jobs 7 to 13: live video from the camera list, PTZ, settings, listen, talk, record, snapshot. */
public class VideoTest extends AppTestBase {
	/**
	 * Set by openVideo; the tests below use it only after calling openVideo.
	 */
	private StandInCamera cam;

	/** Opens live video of an online camera from the camera list, as a person would. */
	private CameraVideo openVideo() throws Exception {
		cam = standIn("CAM1", false);
		addCamera("CAM1", "Lobby", cam.port());
		launch();
		CameraList list = cameraScreen();
		waitUntil("online", () -> ConfigTest.title(list, 1).equals("Online 1"));
		CameraListTest.tapRow(list, 1, 0);
		CameraVideo video = cameraScreen();
		waitUntil("video playing", () -> text(video, R.id.videoStatus).equals("PLAYING"));
		return video;
	}

	/** The device has an SD card. */
	@Before
	public void mountStorage() {
		// Runs before each test, so recording and snapshots have external storage to write to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Every event has coordinates 0,0 and times 0, and only the action differs.
	 */
	private static void touch(View view, int action) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/**
	 * The Robolectric shadow picks the list item, and the positive button confirms it.
	 */
	private void choosePreset(CameraVideo video, int button, int item) {
		video.findViewById(button).performClick();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void waitForEvent(String event) throws Exception {
		// The wait is up to 5000 ms, polling every 20 ms, and the event text must match exactly.
		assertTrue("camera got " + event, cam.waitFor(event, 5000));
	}

	@Test
	public void liveVideoConnectsAndDrawsFrames() throws Exception {
		CameraVideo video = openVideo();
		ImageView image = (ImageView) video.findViewById(R.id.imageView1);
		waitUntil("a frame", () -> image.getDrawable() != null);

		assertEquals("CONNECTED", text(video, R.id.cameraStatus));
		// These are logged for command 2 with a matching user and password, command 16, and a
		// media connection whose link id matches a session.
		assertTrue(cam.events().contains("verify ok"));
		assertTrue(cam.events().contains("params fetch"));
		assertTrue(cam.events().contains("media login"));
		assertEquals(View.INVISIBLE, video.findViewById(R.id.btnSave).getVisibility());
	}

	@Test
	public void ptzMovesWhilePressedAndRunsPatrolsAndPresets() throws Exception {
		CameraVideo video = openVideo();
		View up = video.findViewById(R.id.iv_up);
		touch(up, MotionEvent.ACTION_DOWN);
		// A press sends decoder 0 and the release sends decoder 1; the left press sends decoder 4.
		waitForEvent("decoder 0");
		touch(up, MotionEvent.ACTION_UP);
		waitForEvent("decoder 1");
		touch(video.findViewById(R.id.iv_left), MotionEvent.ACTION_DOWN);
		waitForEvent("decoder 4");

		video.findViewById(R.id.btnVerPatrol).performClick();
		// The same button sends 26 and then 27, so it toggles; the other patrol button sends 28.
		waitForEvent("decoder 26");
		video.findViewById(R.id.btnVerPatrol).performClick();
		waitForEvent("decoder 27");
		video.findViewById(R.id.btnLevPatrol).performClick();
		waitForEvent("decoder 28");

		// Item 2 of the go dialog gives decoder 35, and item 4 of the set dialog gives decoder 38.
		choosePreset(video, R.id.iv_reset_go, 2);
		waitForEvent("decoder 35");
		choosePreset(video, R.id.iv_reset_set, 4);
		waitForEvent("decoder 38");
	}

	@Test
	public void resolutionMirrorAndFlipReachTheCameraAndComeBack() throws Exception {
		CameraVideo video = openVideo();
		video.findViewById(R.id.radioOne).performClick();
		waitForEvent("params set 0 32");
		waitUntil("resolution back", () -> CameraVideo.camera.get_resolution() == 0x20);
		// Video must play again after the resolution change.
		waitUntil("video again", () -> text(video, R.id.videoStatus).equals("PLAYING"));

		video.findViewById(R.id.btnMirror).performClick();
		waitForEvent("params set 5 2");
		waitUntil("mirror back", () -> CameraVideo.camera.get_flip() == 2);
		video.findViewById(R.id.btnFlip).performClick();
		// Parameter 5 is sent as 1, not 3, so flip replaces mirror instead of adding to it;
		// cam.flip() confirms the last value.
		waitForEvent("params set 5 1");
		waitUntil("flip back", () -> CameraVideo.camera.get_flip() == 1);
		assertEquals(1, cam.flip());
	}

	@Test
	public void listenPlaysDecodedAudio() throws Exception {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// The listener runs as PCM is written, so writes and the read below both lock on played.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (played) {
				played.write(data, 0, data.length);
			}
		});
		CameraVideo video = openVideo();
		video.findViewById(R.id.btnAudio).performClick();
		waitUntil("audio playing", () -> text(video, R.id.audioStatus).equals("PLAYING"));
		// Each 40 ms packet decodes to 320 16-bit samples, which is 640 bytes, so this waits for
		// five packets.
		waitUntil("pcm played", () -> played.size() >= 640 * 5);

		short[] pcm;
		synchronized (played) {
			pcm = new short[played.size() / 2];
			// The PCM is read as little-endian 16-bit samples.
			ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
		}
		int loud = 0;
		for (short sample : pcm) {
			if (Math.abs(sample) > 1000) {
				loud++;
			}
		}
		// A 500 Hz sine of amplitude 8000 spends far more than a quarter of its samples above
		// 1000.
		assertTrue("the camera's tone is heard", loud > pcm.length / 4);

		video.findViewById(R.id.btnAudio).performClick();
		waitForEvent("audio end");
	}

	@Test
	public void talkSendsEncodedMicrophoneAudio() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int n;

			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				try {
					// The 40 ms sleep paces reads like a live microphone.
					Thread.sleep(40);
				} catch (InterruptedException e) {
					return 0;
				}
				// n carries across reads, so the 400 Hz sine stays continuous. Samples are written
				// little-endian, and an odd last byte is left untouched.
				for (int i = 0; i + 1 < size; i += 2, n++) {
					short sample = (short) (8000 * Math.sin(2 * Math.PI * 400 * n / 8000.0));
					buffer[offset + i] = (byte) sample;
					buffer[offset + i + 1] = (byte) (sample >> 8);
				}
				return size;
			}
		});
		CameraVideo video = openVideo();
		video.findViewById(R.id.btnTalk).performClick();
		waitUntil("talk playing", () -> text(video, R.id.speakStatus).equals("PLAYING"));
		waitUntil("talk packets", () -> cam.talkPackets() >= 5);
		video.findViewById(R.id.btnTalk).performClick();
		waitForEvent("talk end");
		// The time field must be within 5 seconds of now.
		assertEquals("packets carry the time in seconds", System.currentTimeMillis() / 1000, cam.talkTime(), 5);

		int loud = 0;
		short[] heard = StandInCamera.decodeAdpcm(cam.talkAdpcm());
		for (short sample : heard) {
			if (Math.abs(sample) > 2000) {
				loud++;
			}
		}
		assertTrue("the camera hears the tone", loud > heard.length / 4);
	}

	@Test
	public void recordWritesAnAviOfWhatWasShown() throws Exception {
		CameraVideo video = openVideo();
		// Audio is started first so the recording holds audio blocks.
		video.findViewById(R.id.btnAudio).performClick();
		waitUntil("audio playing", () -> text(video, R.id.audioStatus).equals("PLAYING"));
		video.findViewById(R.id.btnRecord).performClick();
		idle();
		assertEquals("PLAYING", text(video, R.id.recordStatus));
		Thread.sleep(1500);
		video.findViewById(R.id.btnRecord).performClick();
		assertEquals("STOPPED", text(video, R.id.recordStatus));

		File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".avi"));
		assertEquals(1, files.length);
		// The status reads STOPPED at once, but the file counts as finished only when the RIFF
		// size at offset 4 equals the length minus 8.
		waitUntil("avi finished", () -> files[0].length() > 0 && new String(read(files[0]), 0, 4).equals("RIFF")
				&& ByteBuffer.wrap(read(files[0])).order(ByteOrder.LITTLE_ENDIAN).getInt(4) == files[0].length() - 8);
		ByteBuffer avi = ByteBuffer.wrap(read(files[0])).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("AVI ", fourcc(avi, 8));
		// indexOf returns the first match, and idx1 offsets are counted from this "movi" fourcc.
		int movi = indexOf(avi, "movi");
		int idx1 = indexOf(avi, "idx1");
		int frames = 0;
		int audioBlocks = 0;
		// Each idx1 entry is 16 bytes: id, flags, offset, size. The loop ends at the idx1 size
		// field.
		for (int entry = idx1 + 8; entry < idx1 + 8 + avi.getInt(idx1 + 4); entry += 16) {
			String id = fourcc(avi, entry);
			assertEquals(id, fourcc(avi, movi + avi.getInt(entry + 8)));
			// The chunk at that offset must carry the same id and length as its index entry.
			assertEquals(avi.getInt(entry + 12), avi.getInt(movi + avi.getInt(entry + 8) + 4));
			frames += id.equals("00dc") ? 1 : 0;
			audioBlocks += id.equals("01wb") ? 1 : 0;
		}
		assertTrue(frames > 3);
		assertTrue(audioBlocks > 3);
		// Offset 48 is the total-frames field of the avih header: 12 bytes of RIFF, 12 of LIST, 8
		// of the avih header, then the fifth dword.
		assertEquals(frames, avi.getInt(48));
	}

	@Test
	public void snapshotSavesAJpeg() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/camera");
		// The folder is created up front because the test lists it afterwards.
		dir.mkdirs();
		CameraVideo video = openVideo();
		video.findViewById(R.id.btnSnapshot).performClick();

		// The text is checked exactly as the app spells it.
		assertEquals("Sava picture success", ShadowToast.getTextOfLatestToast());
		assertTrue(cam.events().contains("snapshot"));
		File[] files = dir.listFiles();
		assertEquals(1, files.length);
		byte[] jpeg = read(files[0]);
		// A JPEG starts with FF D8.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);

		cam.stop();
		video.findViewById(R.id.btnSnapshot).performClick();
		assertEquals("Sava picture error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingTheVideoStopsPlaybackAndCapture() throws Exception {
		CameraVideo video = openVideo();
		video.findViewById(R.id.btnAudio).performClick();
		waitUntil("audio playing", () -> text(video, R.id.audioStatus).equals("PLAYING"));
		video.findViewById(R.id.btnTalk).performClick();
		waitUntil("talk playing", () -> text(video, R.id.speakStatus).equals("PLAYING"));

		// Changing tabs is enough to end audio and talk on the camera's side and to clear
		// playThread and iscapturing.
		main.get().findViewById(R.id.videoListBtn).performClick();
		idle();
		waitForEvent("audio end");
		waitForEvent("talk end");
		assertNull(video.playThread);
		assertFalse(video.iscapturing);
	}

	private static byte[] read(File file) {
		try {
			// IOException is wrapped unchecked so read can be called inside waitUntil lambdas.
			return Files.readAllBytes(file.toPath());
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static String fourcc(ByteBuffer buffer, int at) {
		return new String(buffer.array(), at, 4);
	}

	private static int indexOf(ByteBuffer buffer, String fourcc) {
		// ISO-8859-1 maps each byte to one char, so the string index equals the byte offset.
		return new String(buffer.array(), java.nio.charset.StandardCharsets.ISO_8859_1).indexOf(fourcc);
	}
}
