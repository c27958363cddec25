/*
 * A live-view screen for one IP camera: it draws decoded frames, plays camera audio, streams
 * microphone audio back for talk, records, takes snapshots and sends pan/tilt, preset, patrol,
 * flip and resolution commands. The camera comes from the intent in onCreate, and the UI wires
 * each control to it. From onResume to onPause the screen listens for notifications from the
 * shared NSNotificationCenter. Status notifications drive the flow: CONNECTED starts video at the
 * current resolution, a stopped video restarts it, and audio or talk PLAYING/STOPPED start or end
 * the playback looper thread and the capture thread. The fields iscapturing and mChildHandler are
 * the only links from the UI side to those threads.
 */
package net.calromex.ipc.wel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.misc.objc.NSData;
import com.misc.objc.NSNotification;
import com.misc.objc.NSNotificationCenter;
import com.misc.objc.NSSelector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.calromex.ipc.wel.IpCamera.PTZ_COMMAND;

public class CameraVideo extends Activity {
	// 分辨率
	private static final byte VIDEO_ACTIVE_RESOLUTION_160_120 = 0x02;
	/**
	 * These codes are both what get_resolution returns and what set_resolution takes; the record
	 * and radio-button switches map each one to its pixel size, and any other value matches no
	 * case there.
	 */
	private static final byte VIDEO_ACTIVE_RESOLUTION_320_240 = 0x08;
	private static final byte VIDEO_ACTIVE_RESOLUTION_640_480 = 0x20;
	
	private static final byte VIDEO_ACTIVE_NORMAL = 0x00; // 正常显示
	private static final byte VIDEO_ACTIVE_FLIP_VERTICAL = 0x01; // 上下翻转 
	private static final byte VIDEO_ACTIVE_HORIZONTAL_MIRRORING = 0x02; // 左右翻转

	private static final int DIALOG_RESET_GO_ID = 0;
	private static final int DIALOG_RESET_SET_ID = 1;
	
	Display display;
	//image是用于显示视频图象的控件
	private ImageView image;
	/**
	 * Set in onCreate from the intent extras and read by every handler and notification callback;
	 * it is also the object filter in addObserver, so only notifications posted for this camera
	 * reach most callbacks.
	 */
	public static IpCamera camera;
	Thread captureThread = null; // 语音采集线程
	Thread playThread = null; // 语音播放线程
	/**
	 * Handler bound to the audio playback thread's looper; it is null until that thread has built
	 * its AudioTrack, and it goes back to null when the loop quits, so OnAudio drops data while it
	 * is null.
	 */
	private Handler mChildHandler;
	/**
	 * Volatile because the capture thread polls it while the UI and notification side set it;
	 * clearing it ends the capture loop after the current read.
	 */
	volatile boolean iscapturing = false;
	RadioButton radio160;
	RadioButton radio320;
	RadioButton radio640;
	
	private DialogToast dialogProgress;
	CameraToast toast;
	/**
	 * Shared by both preset dialogs and changed only when an item is tapped, so confirming without
	 * a tap sends the last value chosen in either dialog, or 1 at first.
	 */
	private String selectedReset = "1";
	private ImageView ivReset_set;
	private ImageView ivReset_go;
	// 图像控件首次布局时的尺寸，切回竖屏时用于恢复显示大小
	private int imageWidth;
	private int imageHeight;
	/**
	 * Lets the layout listener record the image size only on the first layout pass, so later
	 * full-screen layouts cannot overwrite the size that portrait mode restores.
	 */
	private boolean getImageInfoFlag = true;
	/**
	 * Toggled by the lock button; when true, turning back to portrait keeps the full-screen
	 * layout.
	 */
	private boolean fullScreenLocked = false;

	/**
	 * Builds the two preset dialogs, using the parent activity as their context. Android keeps
	 * managed dialogs once they are created, so each builder runs only once per id and the same
	 * dialog, with its last checked item, comes back on later showDialog calls. Go-to sends reset
	 * type 0 and set sends type 1. The entries of reset_array must parse as integers, and only 1
	 * to 6 reach a command in setPTZResetCmd.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_RESET_GO_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
			builder.setTitle(R.string.goreset);
			builder.setIcon(R.drawable.r_go);
			// Item index 1 starts checked, but selectedReset changes only on a tap, so the checked
			// row and the value sent can differ until the user taps.
			builder.setSingleChoiceItems(R.array.reset_array, 1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							selectedReset = getResources().getStringArray(
									R.array.reset_array)[which];
						}
					});
			builder.setPositiveButton(R.string.reset_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Restores the normal icon that the click handler swapped to the
							// selected one; cancelling the dialog leaves the selected icon in
							// place.
							setPTZResetCmd(0,
									Integer.parseInt(selectedReset));
							ivReset_go.setImageResource(R.drawable.rggg);
						}
					});
			dialog = builder.create();
			break;
		}
		case DIALOG_RESET_SET_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
			builder.setTitle(R.string.setreset);
			builder.setIcon(R.drawable.r_set);
			builder.setSingleChoiceItems(R.array.reset_array, 1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							selectedReset = getResources().getStringArray(
									R.array.reset_array)[which];
							Log.e("select type", selectedReset);
						}
					});
			builder.setPositiveButton(R.string.reset_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setPTZResetCmd(1,
									Integer.parseInt(selectedReset));
							ivReset_set.setImageResource(R.drawable.rsss);
						}
					});
			dialog = builder.create();
			break;
		}
		}
		return dialog;
	}
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Looks up the camera and views, then attaches every control listener. It starts no video
        // or audio; onResume does that.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_video);

		display = getWindowManager().getDefaultDisplay();

        System.out.println("CameraVideo\u00b5\u00c4onCreate\u00b7\u00bd\u00b7\u00a8");
        Bundle bundle = getIntent().getExtras();
        // The extras must hold the camera under "camera", or the cast and every later camera call
        // fail.
        camera = (IpCamera)bundle.getSerializable("camera");

		CameraApp app = (CameraApp) getApplicationContext();
		image = (ImageView) findViewById(R.id.imageView1);
		
		// The progress dialog uses the parent activity as its context, like the preset dialogs.
		dialogProgress = new DialogToast(getParent());
		dialogProgress.setCanceledOnTouchOutside(false);
		radio640 = (RadioButton) findViewById(R.id.radioOne);
		radio320 = (RadioButton) findViewById(R.id.radioTwo);
		radio160 = (RadioButton) findViewById(R.id.radioThree);
		
		
		// Measured size is known only after layout, so it is read in a global layout callback
		// rather than here.
		ViewTreeObserver vto = image.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (getImageInfoFlag) {
					getImageInfoFlag = false;
					imageHeight = image.getMeasuredHeight();
					imageWidth = image.getMeasuredWidth();
				}
			}
		});
		final ImageView ivLeft = (ImageView) findViewById(R.id.iv_left);
		// Press starts a pan and release sends PT_STOP, so the camera moves only while the finger
		// is down; the up, down and right pads follow the same pattern.
		ivLeft.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ivLeft.setImageResource(R.drawable.glll_sel);
					camera.ptz_control(PTZ_COMMAND.P_LEFT);
					break;
				case MotionEvent.ACTION_UP:
					ivLeft.setImageResource(R.drawable.glll);
					camera.ptz_control(PTZ_COMMAND.PT_STOP);
					break;
				}
				// Returning true consumes the DOWN event, which is needed for this view to receive
				// the matching UP that stops the motion.
				return true;
			}
		});
		final ImageView ivlock = (ImageView) findViewById(R.id.iv_lock);
		ivlock.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The flag flips on press only, so one tap toggles once; release just restores the
				// icon.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ivlock.setImageResource(R.drawable.lock_sel);
					// This toggle decides whether portrait keeps the full-screen layout.
					// It is read in onConfigurationChanged.
					if (fullScreenLocked) {
						fullScreenLocked = false;
						Toast.makeText(CameraVideo.this,
								R.string.unlock_fullscreen, Toast.LENGTH_SHORT)
								.show();
					} else {
						fullScreenLocked = true;
						Toast.makeText(CameraVideo.this,
								R.string.lock_fullscreen, Toast.LENGTH_SHORT)
								.show();
					}
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					ivlock.setImageResource(R.drawable.lock);
				}
				return true;
			}
		});
		final ImageView ivRight = (ImageView) findViewById(R.id.iv_right);
		ivRight.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ivRight.setImageResource(R.drawable.grrr_sel);
					camera.ptz_control(PTZ_COMMAND.P_RIGHT);
					break;
				case MotionEvent.ACTION_UP:
					ivRight.setImageResource(R.drawable.grrr);
					camera.ptz_control(PTZ_COMMAND.PT_STOP);
					break;
				}
				return true;
			}
		});

		final ImageView ivDown = (ImageView) findViewById(R.id.iv_down);
		ivDown.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ivDown.setImageResource(R.drawable.gddd_sel);
					camera.ptz_control(PTZ_COMMAND.T_DOWN);
					break;
				case MotionEvent.ACTION_UP:
					ivDown.setImageResource(R.drawable.gddd);
					camera.ptz_control(PTZ_COMMAND.PT_STOP);
					break;
				}
				return true;
			}
		});

		final ImageView ivUp = (ImageView) findViewById(R.id.iv_up);
		ivUp.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ivUp.setImageResource(R.drawable.guuu_sel);
					camera.ptz_control(PTZ_COMMAND.T_UP);
					break;
				case MotionEvent.ACTION_UP:
					ivUp.setImageResource(R.drawable.guuu);
					camera.ptz_control(PTZ_COMMAND.PT_STOP);
					break;
				}
				return true;
			}
		});

		ivReset_set = (ImageView) findViewById(R.id.iv_reset_set);
		ivReset_set.setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				ivReset_set.setImageResource(R.drawable.rsss_sel);
				// The selected icon stays until the dialog's OK handler swaps it back.
				showDialog(DIALOG_RESET_SET_ID);

			}

		});

		ivReset_go = (ImageView) findViewById(R.id.iv_reset_go);
		ivReset_go.setOnClickListener(new ImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				ivReset_go.setImageResource(R.drawable.rggg_sel);
				showDialog(DIALOG_RESET_GO_ID);
			}

		});
		
		final Button back = (Button)findViewById(R.id.btnReturn);
		back.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				// Posts a "return" notification rather than finishing, leaving the navigation to
				// whoever observes it; the back key does the same.
				NSNotificationCenter.defaultCenter().postNotification("return", null, null);
			}
		});
		final Button save = (Button)findViewById(R.id.btnSave);
        // The save button is shown and wired only when this camera is in the application's
        // temporary list, found by the list's equals check; it posts the camera with a "show user
        // info" notification.
        if (!app.camera_temp_list.contains(camera))
        {
        	save.setVisibility(View.INVISIBLE);
        }
        else
        {
        	save.setVisibility(View.VISIBLE);
        	save.setOnClickListener(new View.OnClickListener()
    		{
    			public void onClick(View v) {
    				NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
    				nc.postNotification("show user info", camera, null);
    			}
    		});
        }
		ToggleButton audio = (ToggleButton)findViewById(R.id.btnAudio);
		audio.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	 ToggleButton tbtn = (ToggleButton)findViewById(R.id.btnAudio);
		         if(tbtn.isChecked()) {
		        	 camera.play_audio();
		         } else {
		        	 camera.stop_audio();
		         }
		     }
		});
		
		ToggleButton talk = (ToggleButton)findViewById(R.id.btnTalk);
		talk.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	 ToggleButton tbtn = (ToggleButton)findViewById(R.id.btnTalk);
		         if(tbtn.isChecked()) {
		        	 camera.start_talk();
		         } else {
		        	 camera.stop_talk();
		         }
		     }
		});
		
		ToggleButton record = (ToggleButton)findViewById(R.id.btnRecord);
		final TextView rtv = (TextView)findViewById(R.id.recordStatus);
		record.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	 final ToggleButton tbtn = (ToggleButton)findViewById(R.id.btnRecord);
		         // Checked means start: the status text is set first, then the file size is chosen
		         // from the current resolution code.
		         if(tbtn.isChecked()) {
		        	 rtv.post(new Runnable() {
		        		 public void run() {
		        			 rtv.setText(RECORD_STATUS.PLAYING.toString()); 
		        		 }
		        	 });
		        	 // If the code matches none of the three cases, recording starts with width
		        	 // and height left at 0.
		        	 int record_width = 0, record_height = 0;
		        	 Log.e("record camera.get_resolution", String.valueOf(camera.get_resolution()));
		        	 switch(camera.get_resolution()) {
		        	 case VIDEO_ACTIVE_RESOLUTION_160_120:
		        		 record_width = 160; record_height = 120;
		        		 break;
		        	 case VIDEO_ACTIVE_RESOLUTION_320_240:
		        		 record_width = 320; record_height = 240;
		        		 break;
		        	 case VIDEO_ACTIVE_RESOLUTION_640_480:
		        		 record_width = 640; record_height = 480;
		        		 break;
		        	 }
		        	 Time t = new Time();
		        	 t.setToNow();
		        	 // Time.month counts from zero, so one is added; every field is zero-padded so
		        	 // file names sort by capture time.
		        	 String filename = String.format("/record%04d%02d%02d%02d%02d%02d.avi", t.year, t.month + 1, t.monthDay, t.hour,
		        			 t.minute, t.second);
		        	 // Recording starts only when external storage is mounted; otherwise a toast
		        	 // explains and no recording starts.
		        	 if (Environment.getExternalStorageState().equals(
		        			 android.os.Environment.MEDIA_MOUNTED)) {
		        		 camera.start_record(Environment.getExternalStorageDirectory() + filename, record_width, record_height);
		        	 } else {
		        		 Toast.makeText(CameraVideo.this, "Please insert SD card for storage", Toast.LENGTH_SHORT).show();
		        	 }
		         } else {
		        	 // Unchecking stops recording and sets the status text directly, since the
		        	 // click arrives on the UI thread.
		        	 camera.stop_record();
		        	 rtv.setText(RECORD_STATUS.STOPPED.toString());
		         }
		     }
		});
		
		final ToggleButton verPatrol = (ToggleButton)findViewById(R.id.btnVerPatrol);
		verPatrol.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		         if(verPatrol.isChecked()) {
		        	 camera.ptz_control(PTZ_COMMAND.T_PATROL);
		         } else {
		        	 camera.ptz_control(PTZ_COMMAND.T_PATROL_STOP);
		         }
		     }
		});
		
		final ToggleButton levPatrol = (ToggleButton)findViewById(R.id.btnLevPatrol);
		levPatrol.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		         if(levPatrol.isChecked()) {
		        	 camera.ptz_control(PTZ_COMMAND.P_PATROL);
		         } else {
		        	 camera.ptz_control(PTZ_COMMAND.P_PATROL_STOP);
		         }
		     }
		});
		
		final ToggleButton mirror = (ToggleButton)findViewById(R.id.btnMirror);
		mirror.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		         // Mirror and flip each send only their own code, so turning one on replaces what
		         // the other set, and turning either off sends normal for both.
		         if(mirror.isChecked()) {
		        	 camera.set_flip(VIDEO_ACTIVE_HORIZONTAL_MIRRORING);
		         } else {
		        	 camera.set_flip(VIDEO_ACTIVE_NORMAL);
		         }
		     }
		});
		
		final ToggleButton flip = (ToggleButton)findViewById(R.id.btnFlip);
		flip.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		         if(flip.isChecked()) {
		        	 camera.set_flip(VIDEO_ACTIVE_FLIP_VERTICAL);
		         } else {
		        	 camera.set_flip(VIDEO_ACTIVE_NORMAL);
		         }
		     }
		});
		
		ImageButton snapshot = (ImageButton)findViewById(R.id.btnSnapshot);
		snapshot.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	// 完成抓图
		    	 // 保存图片到DCIM/camera/中
        		if (Environment.getExternalStorageState().equals(
        				android.os.Environment.MEDIA_MOUNTED)) {
		    		// The whole save runs on the UI thread: fetching the snapshot, compressing at
		    		// quality 100 and writing the file.
		    		try {
						Bitmap bitmap = camera.snap_shot();
						// no picture came back from the camera
						if (null == bitmap) {
							// A missing bitmap is turned into an IOException so it reaches the
							// same error toast as a failed write.
							throw new IOException("no snapshot");
						}
						File sdcardDir = Environment.getExternalStorageDirectory();
						Time t = new Time();
						t.setToNow();
						// The file lands in DCIM/camera under the external storage root, named by
						// the same zero-padded timestamp scheme as recordings.
						String filename = sdcardDir.getCanonicalPath() + "/DCIM/camera" + String.format("/CalroMex%04d%02d%02d%02d%02d%02d.jpg", t.year, t.month + 1, t.monthDay, 
								t.hour, t.minute, t.second);
						File file = new File(filename);
						FileOutputStream out = new FileOutputStream(file);
						// Closing in finally releases the stream even when compress or flush
						// throws.
						try {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
							out.flush();
						} finally {
							out.close();
						}
						Toast.makeText(CameraVideo.this, "Sava picture success", Toast.LENGTH_SHORT).show();
					} catch (FileNotFoundException e) {
						Toast.makeText(CameraVideo.this, "Sava picture error", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					} catch (IOException e) {
						Toast.makeText(CameraVideo.this, "Sava picture error", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
        		} else {
       				Toast.makeText(CameraVideo.this, "Please insert SD card for storage", Toast.LENGTH_SHORT).show();
       			}
		     }
		});
		
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		// A resolution change first stops video and any recording, because a recording keeps the
		// size it was started with.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			 
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				camera.stop_video();
				camera.stop_record();
				((ToggleButton)findViewById(R.id.btnRecord)).setChecked(false);
				// setChecked(false) above does not fire the record button's click listener, so the
				// status text is reset here by hand.
				rtv.setText(RECORD_STATUS.STOPPED.toString());
				switch(checkedId) {
					case R.id.radioOne:
						camera.set_resolution(VIDEO_ACTIVE_RESOLUTION_640_480);
						break;
					case R.id.radioTwo:
						camera.set_resolution(VIDEO_ACTIVE_RESOLUTION_320_240);
						break;
					case R.id.radioThree:
						camera.set_resolution(VIDEO_ACTIVE_RESOLUTION_160_120);
						break;
				}
				// Video restarts after the new resolution is set, so frames arrive at the new
				// size.
				camera.play_video();
			}
		});
    }
    
    
	/**
	 * Type 0 maps nodes 1 to 6 to go-to-preset commands and any other type maps them to set-preset
	 * commands; a node outside 1 to 6 sends nothing.
	 */
	private void setPTZResetCmd(int resetType, int resetNode) {
		if(resetType == 0)
		{
			switch (resetNode) {
			case 1:	
				camera.ptz_control(PTZ_COMMAND.PT_GO_RESET1);
				break;
			case 2:
				camera.ptz_control(PTZ_COMMAND.PT_GO_RESET2);
				break;
			case 3:
				camera.ptz_control(PTZ_COMMAND.PT_GO_RESET3);
				break;
			case 4:
				camera.ptz_control(PTZ_COMMAND.PT_GO_RESET4);
				break;
			case 5:
				camera.ptz_control(PTZ_COMMAND.PT_GO_RESET5);
				break;
			case 6:
				camera.ptz_control(PTZ_COMMAND.PT_GO_RESET6);
				break;
			}
		}
		else
		{
			switch (resetNode) {
			case 1:	
				camera.ptz_control(PTZ_COMMAND.PT_SET_RESET1);
				break;
			case 2:
				camera.ptz_control(PTZ_COMMAND.PT_SET_RESET2);
				break;
			case 3:
				camera.ptz_control(PTZ_COMMAND.PT_SET_RESET3);
				break;
			case 4:
				camera.ptz_control(PTZ_COMMAND.PT_SET_RESET4);
				break;
			case 5:
				camera.ptz_control(PTZ_COMMAND.PT_SET_RESET5);
				break;
			case 6:
				camera.ptz_control(PTZ_COMMAND.PT_SET_RESET6);
				break;
			}
		}
        
	}
	/**
	 * Registers the status, frame and audio-status callbacks, matched by the method names in the
	 * selectors, so those public methods must keep their names. All but audio status are filtered
	 * to this camera. Audio data is subscribed separately in startAudioPlay.
	 */
	private void addObserver()
	{
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.addObserver(this, new NSSelector("cameraStatusChanged"), "IPCamera_CameraStatusChanged_Notification", camera);
		nc.addObserver(this, new NSSelector("videoStatusChanged"), "IPCamera_VideoStatusChanged_Notification", camera);
		// Audio status is registered with a null object, so it arrives for any camera that posts
		// it.
		nc.addObserver(this, new NSSelector("OnAudioStatusChanged"), "IPCamera_AudioStatusChanged_Notification", null);
		nc.addObserver(this, new NSSelector("talkStatusChanged"), "IPCamera_TalkStatusChanged_Notification", camera);
		nc.addObserver(this, new NSSelector("videoShow"), "IPCamera_Image_Notification", camera);
	}
	/**
	 * Runs for each frame notification: it drops frames from other cameras and stale frames,
	 * decodes the JPEG or other bitmap bytes, and posts the bitmap to the image view.
	 */
	public void videoShow(NSNotification note)
	{
		final Bitmap bitmap;
		IpCamera cmr = (IpCamera)note.object();

		// equals, not identity, decides whether the frame belongs to this screen's camera.
		if (!cmr.equals(camera))
			return;
		int play_time = (Integer)note.userInfo().get("tick");
		int now_time = IpCamera.times(null);
		// A frame is kept if its tick is no more than 10 behind IpCamera.times; for example tick
		// 100 at time 105 gives -5 and is shown, while at time 115 it gives -15 and is dropped.
		if (play_time - now_time >= -10)
		{
			NSData data = (NSData)note.userInfo().get("data");
			try
			{
				bitmap = BitmapFactory.decodeByteArray(data.bytes(), 0, data.length());
			}
			catch (OutOfMemoryError e)
			{
				// On out-of-memory the frame is skipped, the frame observer is removed and added
				// again, and a collection is requested before the next frame.
				NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
				nc.removeObserver(this, "IPCamera_Image_Notification", camera);
				nc.addObserver(this, new NSSelector("videoShow"), "IPCamera_Image_Notification", camera);
				System.gc();
				return;
			}
			final ImageView iv = (ImageView) findViewById(R.id.imageView1);
			// The bitmap is handed to the view through post so it is set on the UI thread whatever
			// thread delivered the notification.
			iv.post(new Runnable()
			{
				public void run()
				{
					iv.setImageBitmap(bitmap);
				}
			});
		}
		
		
	}
	/**
	 * Video is stopped, the observers are registered, and the camera is started on a background
	 * thread if needed. Video plays here at once only if the camera is already connected;
	 * otherwise the CONNECTED notification handled in cameraStatusChanged starts it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Stopping first means the play_video call below, or the one after CONNECTED, begins from
		// a stopped stream.
		camera.stop_video();
		addObserver();
		System.out.println("CameraVideo\u00b5\u00c4onResume\u00b7\u00bd\u00b7\u00a8");
		// The sensor decides the orientation, and turning the device drives
		// onConfigurationChanged.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		final TextView tv = (TextView)findViewById(R.id.cameraStatus);
		String status = camera.camera_status.toString();
        tv.setText(status);
        
		// start runs off the UI thread; its status changes come back through cameraStatusChanged.
		if (!camera.started) {
			
            new Thread (new Runnable() {
            	public void run() {
            		camera.start();
            	}
            }).start(); 
		}
        // Status is read again, but the new thread has usually not connected yet, so this branch
        // mainly serves a camera that was already connected.
        status = camera.camera_status.toString();
        System.err.println("CameraVideo\u00b5\u00c4onResume\u00b7\u00bd\u00b7\u00a8" + status);
        if (status.equals("CONNECTED")) {
        	// Checking the radio button for the current code can fire the group listener if the
        	// checked button changes, which restarts video at that same resolution.
        	switch(camera.get_resolution()) {
        	case VIDEO_ACTIVE_RESOLUTION_160_120:
				radio160.post(new Runnable() {
            	 public void run() {
            		 radio160.setChecked(true);  
            	 }
				});
				break;
			case VIDEO_ACTIVE_RESOLUTION_320_240:
				radio320.post(new Runnable() {
            	 public void run() {
            		 radio320.setChecked(true);  
            	 }
				});
				break;
			case VIDEO_ACTIVE_RESOLUTION_640_480:
				radio640.post(new Runnable() {
            	 public void run() {
            		 radio640.setChecked(true);  
            	 }
				});
				break;
        	}
        	camera.play_video();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		// This removes every observer registered for this activity, including the audio one, so no
		// callbacks arrive while paused. The STOPPED statuses then never come, so playback and
		// capture are ended here.
		nc.removeObserver(this);
		// These two calls only signal the worker threads; the playback looper quits when it
		// handles the null message, and the capture loop ends after its current read.
		stopAudioPlay();
		stopCapturing();
		camera.stop_video();
		camera.stop_audio();
		camera.stop_talk();
		camera.stop_record();
	}
	
	/**
	 * Shows the new connection status, and on CONNECTED selects the matching resolution button and
	 * starts video, like onResume.
	 */
	public void cameraStatusChanged(NSNotification note)
	{
		final TextView tv = (TextView)findViewById(R.id.cameraStatus);
		final String status = note.userInfo().get("status").toString();
		tv.post(new Runnable()
		{
			public void run() {
				tv.setText(status);
			}
		});
		// The string compare matches the status's toString value, so it depends on that spelling
		// staying CONNECTED.
		if (status.equals("CONNECTED")) {
        	switch(camera.get_resolution()) {
        	case VIDEO_ACTIVE_RESOLUTION_160_120:
				radio160.post(new Runnable() {
            	 public void run() {
            		 radio160.setChecked(true);  
            	 }
				});
				break;
			case VIDEO_ACTIVE_RESOLUTION_320_240:
				radio320.post(new Runnable() {
            	 public void run() {
            		 radio320.setChecked(true);  
            	 }
				});
				break;
			case VIDEO_ACTIVE_RESOLUTION_640_480:
				radio640.post(new Runnable() {
            	 public void run() {
            		 radio640.setChecked(true);  
            	 }
				});
				break;
        	}
        	camera.play_video();
		}
	}
	
	/**
	 * A STOPPED video status ends audio playback and, if the camera is still started, asks for
	 * video again.
	 */
	public void videoStatusChanged(NSNotification note)
	{
		final String videoStatus = note.userInfo().get("status").toString();
		final TextView tv = (TextView)findViewById(R.id.videoStatus);
		tv.post(new Runnable()
		{
			public void run() {
				tv.setText(videoStatus);
			}
		});
		Log.e("videoStatusChanged videoStatus", "videoStatus: " + videoStatus);
		if (videoStatus.equals("STOPPED")) { 
			stopAudioPlay();
			if (camera.started)
				camera.play_video();
		} 
	}
	/**
	 * Reads the current code and checks exactly one of the three buttons; an unknown code leaves
	 * them as they are.
	 */
	private void selectResolution() {
		RadioButton radio640 = (RadioButton) findViewById(R.id.radioOne);
		RadioButton radio320 = (RadioButton) findViewById(R.id.radioTwo);
		RadioButton radio160 = (RadioButton) findViewById(R.id.radioThree);
		
		switch(camera.get_resolution()) {
		case VIDEO_ACTIVE_RESOLUTION_160_120:
			radio640.setChecked(false);
			radio320.setChecked(false);
			radio160.setChecked(true);
			break;
		case VIDEO_ACTIVE_RESOLUTION_320_240:
			radio640.setChecked(false);
			radio320.setChecked(true);
			radio160.setChecked(false);
			break;
		case VIDEO_ACTIVE_RESOLUTION_640_480:
			radio640.setChecked(true);
			radio320.setChecked(false);
			radio160.setChecked(false);
			break;
		
		}
	}
	
	/**
	 * Stops audio data delivery first, then sends a null message that makes the playback thread
	 * quit its looper; if the handler is not set yet, only the observer removal happens.
	 */
	protected void stopAudioPlay() {
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.removeObserver(this, "IPCamera_Audio_Notification", camera);
		if (mChildHandler != null) {
			Message msg = mChildHandler.obtainMessage();
			msg.obj = null;
			mChildHandler.sendMessage(msg);
		}
		playThread = null;
	}
	/**
	 * Forwards each audio notification to the playback thread so decoding and playing never run on
	 * the posting thread.
	 */
	public void OnAudio(NSNotification note)
	{
		if (mChildHandler != null) {
			Message msg = mChildHandler.obtainMessage();
			msg.obj = note;
			mChildHandler.sendMessage(msg);
		}
	}
	/**
	 * The local camera, taken from the notification, is used only for the log line.
	 */
	public void OnAudioStatusChanged(NSNotification note)
	{
		IpCamera camera = (IpCamera)note.object();
		Log.e("AUDIO STATUS", camera.getHost() + ":" + note.userInfo().get("status").toString());
		final String status = note.userInfo().get("status").toString();
		final TextView tv = (TextView)findViewById(R.id.audioStatus);
		tv.post(new Runnable()
		{
			public void run() {
				tv.setText(status);
			}
		});
		// PLAYING builds a new playback thread and STOPPED sends it the quit message.
		if (status.equals("PLAYING")) {
			startAudioPlay();
		} else if (status.equals("STOPPED")) {
			stopAudioPlay();
		}
	}
	
	/**
	 * The playback thread builds an 8 kHz mono 16-bit track, then runs a looper whose handler
	 * plays each forwarded note. Audio data is subscribed only after the thread starts, and notes
	 * that arrive before the handler exists are dropped by OnAudio.
	 */
	protected void startAudioPlay() { 
		playThread = new Thread(new Runnable() {
			public void run() {
				final SimpleAudioTrack audioTrack;
				try
				{
					// If the track cannot be created, the thread ends before the looper exists, so
					// mChildHandler stays null and audio data is ignored.
					audioTrack = new SimpleAudioTrack(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
					audioTrack.init();
					Log.e("AudioTrack","Ready");
				}
				catch (Throwable t)
				{
					Log.e("AudioTrack","Playback Failed");
					return;
				}
				Looper.prepare();
				// The handler is built after Looper.prepare, so it belongs to this thread and its
				// messages are handled here in order.
				mChildHandler = new Handler() {
					public void handleMessage(Message msg) {
						NSNotification note = (NSNotification)msg.obj;
						if (note == null) {
							mChildHandler = null;
							Log.e("AudioTrack","Playback Quit");
							// A null note is the stop signal; clearing the handler first makes
							// further OnAudio calls drop data.
							Looper.myLooper().quit();
						} else {
							int play_time = (Integer)note.userInfo().get("tick");
							int now_time = IpCamera.times(null);
							// 丢弃过时的音频数据
							if (play_time - now_time >= -10)
							{	
								NSData data = (NSData)note.userInfo().get("data");					
								audioTrack.playAudioTrack(data.bytes(), 0, data.length()); 
								
							}
						}
					}
				};
				// Blocks here handling messages until quit is called.
				Looper.loop();
			}
		});
		playThread.start();
		
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		nc.addObserver(this, new NSSelector("OnAudio"), "IPCamera_Audio_Notification", camera);
	}
	
	/**
	 * PLAYING starts microphone capture and STOPPED ends it; the status text is then posted to the
	 * UI thread.
	 */
	public void talkStatusChanged(NSNotification note)
	{
		final String speakStatus = note.userInfo().get("status").toString();
		final TextView tv = (TextView)findViewById(R.id.speakStatus);
		if (speakStatus.equals("PLAYING"))
			beginCapture();
		else if (speakStatus.equals("STOPPED"))
			stopCapturing();
		
		tv.post(new Runnable() {
			public void run() {
				tv.setText(speakStatus);
			}
		});
	}
	
	/**
	 * The early return keeps a second capture thread from starting while one is running.
	 */
	protected void beginCapture() {
		if (iscapturing)
			return;
		iscapturing = true;
		captureThread = new Thread() {
			public void run() {
				AudioRecord audioRecord = null;
			    try {
			    	int frequency = 8000;
			    	int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			    	int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
			    	// The minimum buffer is doubled for the recorder's internal buffer, while each
			    	// read asks for IpCamera.AUDIO_BUFFER_SIZE bytes.
			    	int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
			    	
			    	int bufferSizeInBytes = 2 * bufferSize;
			    	audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, bufferSizeInBytes);
			    	byte[] buffer = new byte[IpCamera.AUDIO_BUFFER_SIZE];
			    	audioRecord.startRecording();
			    	Log.e("AudioTrack", "Begin Recording");
			    	// Each pass blocks in read, then sends exactly the number of bytes read to the
			    	// camera's talk channel.
			    	while (iscapturing) {
				    	int bufferReadResult = audioRecord.read(buffer, 0, buffer.length);
				    	camera.talk(buffer, bufferReadResult);
				    }
				    audioRecord.stop();
				    Log.e("AudioTrack", "Stop Recording");
				    
			    } catch (Throwable t) {
			        Log.e("AudioRecord","Recording Failed");
			    } finally {
			    	// releasing also stops a recorder that a failed read left running
			    	if (null != audioRecord) {
			    		audioRecord.release();
			    	}
			    }
			}
		};
		captureThread.start();
	}
	
	/**
	 * Only clears the flag and the reference; the thread finishes its current read, stops the
	 * recorder and releases it itself.
	 */
	protected void stopCapturing() {
		iscapturing = false;
		captureThread = null;
	}
    @Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("CameraVideo的onDestroy方法");
	}
    /**
     * Landscape hides the title, controls and the host's radio group, sizes the image to the
     * display and sets full screen. Portrait restores the first-layout size unless full screen is
     * locked.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	Log.e("横竖屏切换之横屏", "in onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.titleLayout);
		ScrollView scrollLayout = (ScrollView) findViewById(R.id.scrollLayout);
		LinearLayout lockLayout = (LinearLayout) findViewById(R.id.lockLayout);
		if (newConfig.orientation ==Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏：隐藏标题栏和radioGroup切换布局，视频区域全屏显示
			titleLayout.setVisibility(View.GONE);
			scrollLayout.setVisibility(View.GONE);
			lockLayout.setVisibility(View.VISIBLE);
			MainActivity.radioGroup.setVisibility(View.GONE);

			// In landscape the display's width and height already describe the turned screen, so
			// the image fills it.
			image.setLayoutParams(new FrameLayout.LayoutParams(display
					.getWidth(), display.getHeight()));
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			System.out.println("横竖屏切换之竖屏");
			// 未锁定全屏时将标题栏和radioGroup切换布局显示
			if (!fullScreenLocked) {
				titleLayout.setVisibility(View.VISIBLE);
				scrollLayout.setVisibility(View.VISIBLE);
				lockLayout.setVisibility(View.GONE);
				MainActivity.radioGroup.setVisibility(View.VISIBLE);
				image.setLayoutParams(new FrameLayout.LayoutParams(imageWidth,
						imageHeight));
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				titleLayout.setVisibility(View.GONE);
				scrollLayout.setVisibility(View.GONE);
				lockLayout.setVisibility(View.GONE);
				MainActivity.radioGroup.setVisibility(View.GONE);
				// Locked portrait sizes the image as display height by width plus half plus a
				// fifth of the width; for a 480 by 800 display that is 800 by 480+240+96 = 816,
				// with integer division.
				image.setLayoutParams(new FrameLayout.LayoutParams(display
						.getHeight(), display.getWidth() + display.getWidth()
						/ 2 + display.getWidth() / 5));
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
    }
	/**
	 * Back posts the same "return" notification as the return button instead of finishing the
	 * activity.
	 */
	@Override
	public void onBackPressed()
	{
		NSNotificationCenter.defaultCenter().postNotification("return", null, null);
	}
}
