package net.calromex.ipc.wel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.misc.LibcMisc;
import com.misc.NetMisc;
import com.misc.RefInteger;
import com.misc.objc.CFReadStream;
import com.misc.objc.CFRunLoop;
import com.misc.objc.CFRunLoopTimer;
import com.misc.objc.CFStream;
import com.misc.objc.CFStreamClientCallBack;
import com.misc.objc.CFWriteStream;
import com.misc.objc.NSData;
import com.misc.objc.NSDictionary;
import com.misc.objc.NSMutableArray;
import com.misc.objc.NSMutableData;
import com.misc.objc.NSNotificationCenter;
import com.misc.objc.NSRange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One camera, with a control (op) connection for login and requests and an av connection for
 * video, audio and talk, both driven by the current thread's run loop. Public methods check the
 * status, post the work to the run loop and return at once; outcomes come as notifications.
 */
public class IpCamera implements CFStreamClientCallBack, Serializable {
	private static final long serialVersionUID = 1693364472586999561L;

	public static final String ACTION_CAMERA_EOS = "camera.endofsearch";
	public static final String ACTION_CAMERA_FOUND = "camera.found";
	public static final String EXTRA_CAMERA_ID = "dev_id";
	public static final String EXTRA_CAMERA_IP = "dev_ip";
	public static final String EXTRA_CAMERA_PORT = "dev_port";
	public static final String EXTRA_CAMERA_NUMS = "camera_num";
	public static final String EXTRA_CAMERA_NUMS_745 = "camera_num_745";
	
	// notification names
	public final static String IPCamera_CameraStatusChanged_Notification 	= "IPCamera_CameraStatusChanged_Notification";
	public final static String IPCamera_VideoStatusChanged_Notification 	= "IPCamera_VideoStatusChanged_Notification";
	public final static String IPCamera_AudioStatusChanged_Notification 	= "IPCamera_AudioStatusChanged_Notification";
	public final static String IPCamera_AlarmStatusChanged_Notification  	= "IPCamera_AlarmStatusChanged_Notification";
	public final static String IPCamera_TalkStatusChanged_Notification  	= "IPCamera_TalkStatusChanged_Notification";
	public final static String IPCamera_CameraParamChanged_Notification   	= "IPCamera_CameraParamChanged_Notification";
	public final static String IPCamera_Image_Notification = "IPCamera_Image_Notification";
	public final static String IPCamera_Audio_Notification = "IPCamera_Audio_Notification";
	
	public static boolean searching_flag = false;
	// set while a search is running
	static volatile int g_searching = 0;

	static final byte MO_I[] = { 'M', 'O', '_', 'I' };
	static final byte MO_O[] = { 'M', 'O', '_', 'O' };
	static final byte MO_V[] = { 'M', 'O', '_', 'V' };

	static final short AV_LOGIN_REQ = 0;
	static final short AV_VIDEO_DATA = 1;
	static final short AV_AUDIO_DATA = 2;
	static final short AV_TALK_DATA = 3;

	static final short OP_LOGIN_REQ = 0;
	static final short OP_LOGIN_RESP = 1;
	static final short OP_VERIFY_REQ = 2;
	static final short OP_VERIFY_RESP = 3;
	static final short OP_VIDEO_START_REQ = 4;
	static final short OP_VIDEO_START_RESP = 5;
	static final short OP_VIDEO_END = 6;
	static final short OP_AUDIO_START_REQ = 8;
	static final short OP_AUDIO_START_RESP = 9;
	static final short OP_AUDIO_END = 10;
	static final short OP_TALK_START_REQ = 11;
	static final short OP_TALK_START_RESP = 12;
	static final short OP_TALK_END = 13;
	static final short OP_DECODER_CONTROL_REQ = 14;
	static final short OP_PARAMS_FETCH_REQ = 16;
	static final short OP_PARAMS_FETCH_RESP = 17;
	static final short OP_PARAMS_CHANGED_NOTIFY = 18;
	static final short OP_PARAMS_SET_REQ = 19;
	static final short OP_ALARM_NOTIFY = 25;
	static final short OP_KEEP_ALIVE = 255;

	static final int AUDIO_PACKET_PAYLOAD_SIZE = 160;

	/**
	 * 160 ADPCM bytes hold 320 samples, which are 640 bytes of 16-bit PCM. This is the size talk()
	 * expects per call.
	 */
	public static final int AUDIO_BUFFER_SIZE = AUDIO_PACKET_PAYLOAD_SIZE * 4;	
	// server feedback
	public enum CAMERA_ERROR {
		OK, BAD_PARAMS, BAD_STATUS, INTERNAL_ERROR, SOCKET_ERROR, CANT_CONNECT, PEER_CLOSED, UNKNOWN_ERROR, BAD_ID, MAX_SESSION, BAD_AUTH, TIMEOUT, FORBIDDEN, UNSUPPORT
	}

	// camera status
	public enum CAMERA_STATUS {
		DISCONNECTED, DNSRESOLVING, CONNECTING, LOGINING, VERIFYING, CONNECTED;
	}

	// video, audio, talk status
	public enum PLAYING_STATUS {
		STOPPED, REQUESTING, PLAYING
	}

	// alarm status
	public enum ALARM_STATUS {
		NONE, MOTION_DETECTING, TRIGGER_DETECTING, SOUND_DETECTING, UNKNOWN_ALARM;
	}

	enum AvRcvState {
		AV_RCVSTATE_HDR // header
		, AV_RCVSTATE_AUDIO // audio
		, AV_RCVSTATE_VIDEO // video
	}

	// camera server object
	volatile InetSocketAddress endpoint = null; // information like addr/port, set by the DNS thread
	/**
	 * volatile because DnsResolveThread writes it off the run loop.
	 */
	public volatile CAMERA_STATUS camera_status; // camera status
	public CAMERA_ERROR error; // error message
	public boolean started; // return flag

	public PLAYING_STATUS video_status; // video streaming status
	public PLAYING_STATUS audio_status; // audio streaming status
	public PLAYING_STATUS talk_status;	// talk streaming status

	public ALARM_STATUS alarm_status;

	// socket
	CFReadStream av_r_stream;
	CFWriteStream av_w_stream;
	CFReadStream op_r_stream;
	CFWriteStream op_w_stream;

	RefInteger adpcm_decode_sample = new RefInteger(0);
	RefInteger adpcm_decode_index = new RefInteger(0);

	RefInteger adpcm_encode_sample = new RefInteger(0);
	RefInteger adpcm_encode_index = new RefInteger(0);

	NSMutableData av_r_data;
	NSMutableData av_w_data;
	NSMutableData op_r_data;
	NSMutableData op_w_data;

	// recorder
	AVIGenerator mAVIRecorder = null;

	AvDataBuffer av_buffer;
	
	AvRcvState av_state;
	
	private NSMutableArray audio_queue;
	private NSMutableArray video_queue;

	// ctrl params
	float volume;

	private long local_start_tick;
	private long camera_start_tick;
	CFRunLoopTimer timer;//长连接状态监控
	private long op_t;
	private long op_r_t;
	private long op_w_t;

	// camera param
	int resolution;
	int brightness;
	int contrast;
	int mode;
	int flip;

	// talk param
	int talk_tick;
	int talk_seq;
	byte[] linkid = null;

	// static variable
	static int index_adjust[] = { -1, -1, -1, -1, 2, 4, 6, 8 };

	/**
	 * 89 steps, which is why index is clamped to 0..88. index_adjust is indexed by the 3-bit code
	 * without its sign.
	 */
	static int step_table[] = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21,
			23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97,
			107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337,
			371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166,
			1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327,
			3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493,
			10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385,
			24623, 27086, 29794, 32767 };

	// camera info
	String identity;
	// other camera info; incl name, ip, port, user, password
	String name;
	String host;
	String port;
	String user;
	String pwd;
	String audio_buffer_time;

	public IpCamera(String identity, String name, String host, String port,
			String user, String password, int audio_buffer_time) {
		init();
		this.identity = identity;
		this.host = host;
		this.port = port;
		this.name = name;
		this.user = user;
		this.pwd = password;
		this.endpoint = null;
		this.audio_buffer_time = String.valueOf(audio_buffer_time);
	}

	public IpCamera() {
		init();
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getAudio_buffer_time() {
		return audio_buffer_time;
	}

	public void setAudio_buffer_time(String audio_buffer_time) {
		this.audio_buffer_time = audio_buffer_time;
	}

	/**
	 * Encodes len bytes of 16-bit PCM (len/2 samples) into len/4 bytes at encoded_offset, two
	 * 4-bit codes per byte: bit 3 is the sign, bits 0-2 the step count. refsample and refindex
	 * carry the predictor between calls and must start from the same values as the decoder's.
	 * talk() passes 640 bytes, which give 160.
	 */
	protected void adpcm_encode(byte[] raw, int len, byte[] encoded,
			int encoded_offset, RefInteger refsample, RefInteger refindex) {
		// one packet
		short[] pcm = LibcMisc.get_short_array(raw, 0);
		int sample_count = len >> 1;
		int n;

		int pre_sample = refsample.getValue();
		int index = refindex.getValue();
		int sign;
		int delta;
		int code;
		int cur_sample;

		for (n = 0; n < sample_count; n++) {
			cur_sample = pcm[n];

			delta = cur_sample - pre_sample;

			if (delta < 0) {
				delta = -delta;
				sign = 8;
			} else {
				sign = 0;
			}
			
			code = 4 * delta / step_table[index];
			if (code > 7) {
				code = 7;
			}

			// Rebuilds the step the decoder will compute from the code alone, with the same
			// formula as adpcm_decode. pre_sample then tracks the decoder's output instead of the
			// true input, so errors do not build up. Example: step 7 and an input delta of 20 give
			// code 80/7 = 11, clamped to 7, and a rebuilt delta of 49/4 + 7/8 = 12.
			delta = (step_table[index] * code) / 4 + step_table[index] / 8;
			if (sign > 0) {
				delta = -delta;
			}

			pre_sample += delta;

			// Check for overflow
			if (pre_sample > 32767) {
				pre_sample = 32767;
			} else if (pre_sample < -32768) {
				pre_sample = -32768;
			}

			// find new index value (for later)
			index += index_adjust[code];

			// check for overflow
			if (index < 0) {
				index = 0;
			} else if (index > 88) {
				index = 88;
			}

			// pack two 4-bit codes per byte, high nibble first
			if ((n & 1) == 1) {
				// The even sample before this one set the whole byte, so no earlier contents
				// remain; the odd sample then ORs in the low nibble. With an odd sample count the
				// last byte keeps only its high nibble.
				encoded[(n >> 1) + encoded_offset] |= (code | sign);
			} else {
				encoded[(n >> 1) + encoded_offset] = (byte) ((code | sign) << 4);
			}
		}

		// store previous
		refsample.setValue(pre_sample);
		refindex.setValue(index);
	}

	// decode one packet
	protected static void adpcm_decode(byte[] raw, int rawpos, int len,
			byte[] decoded, RefInteger refsample, RefInteger refindex) {
		int sample_count = len << 1;
		int n, delta, sign, code, pre_sample;
		int index;

		pre_sample = refsample.getValue();
		index = refindex.getValue();

		for (n = 0; n < sample_count; n++) {
			// grab the nibble
			if (1 == (n & 1)) {
				code = raw[(n >> 1) + rawpos] & 0x0F;
			} else {
				// raw is a signed byte, so bytes from 0x80 up shift to a negative value. Only its
				// low four bits are used below, and they still equal the high nibble: 0x9A >> 4
				// gives -7, which masks to sign 1, code 1.
				code = raw[(n >> 1) + rawpos] >> 4;
			}

			if ((code & 8) != 0) {
				sign = 1;
			} else {
				sign = 0;
			}
			code &= 7;
	
			delta = (step_table[index] * code) / 4 + step_table[index] / 8;
			if (sign > 0) {
				delta = -delta;
			}
			

			pre_sample += delta;

			if (pre_sample > 32767) {
				pre_sample = 32767;
			} else if (pre_sample < -32768) {
				pre_sample = -32768;
			}

			// Exact after the clamp above.
			short temp = Integer.valueOf(pre_sample).shortValue();
			// write to outbuffer
			decoded[n << 1] = (byte) (temp & 0xff);
			decoded[(n << 1) + 1] = (byte) ((temp & 0xff00) >> 8);

			// find new index value (for later)
			index += index_adjust[code];

			// Same clamp as the encoder, so both sides keep the same index.
			if (index < 0) {
				index = 0;
			}
			if (index > 88) {
				index = 88;
			}
		}

		// store previous
		refsample.setValue(pre_sample);
		refindex.setValue(index);
	}

	/**
	 * Starts a search and returns 1, or returns 0 while one is running. Results come as one
	 * ACTION_CAMERA_FOUND per camera and a final ACTION_CAMERA_EOS, which also clears g_searching.
	 */
	public static int search() {
		if (0 == g_searching) {
			// run search thread
			SearchThread search_thread = new SearchThread();
			search_thread.start();
			
			SearchCamera searchCamera = new SearchCamera(1000);
			searchCamera.start();

			g_searching = 1;
			return 1;
		} else {
			return 0;
		}
	}

	// posts ACTION_CAMERA_FOUND with the camera's id, ip and port
	public static void handle_camera_searched(String dev_id, String dev_ip,
			String dev_port) {
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		Map<String, String> userinfo = new HashMap<String, String>();
		userinfo.put(EXTRA_CAMERA_ID, dev_id);
		userinfo.put(EXTRA_CAMERA_IP, dev_ip);
		userinfo.put(EXTRA_CAMERA_PORT, dev_port);
		nc.postNotification(ACTION_CAMERA_FOUND, null, userinfo);
	}

	// posts ACTION_CAMERA_EOS with the number of cameras found and the error
	public static void handle_search_ended(int cameras_found,
			CAMERA_ERROR error) {
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		Map<String, Object> userinfo = new HashMap<String, Object>();
		userinfo.put(EXTRA_CAMERA_NUMS, cameras_found);
		userinfo.put("error", error);
		nc.postNotification(ACTION_CAMERA_EOS, null, userinfo);

		g_searching = 0;
	}

	/**
	 * Broadcasts one MO_I probe to UDP port 10000 and collects replies until a receive has waited
	 * 1 s. The target address can be changed with the net.calromex.ipc.wel.search_address
	 * property.
	 */
	static class SearchThread extends Thread {
		@Override
		public void run() {
			byte packet[] = new byte[128];
			DatagramSocket s = null;

			InetAddress addr;
			DatagramPacket pkt;
			DatagramPacket pkt1;
			int ret;
			int i;
			short val_s;
			int val_i;
			String dev_id;
			String dev_ip;
			String dev_port;
			byte[] ipaddr = new byte[4];
			int cameras_found = 0;
			int search_times = 2;
			CAMERA_ERROR error = CAMERA_ERROR.OK;

			// With search_times at 2 the body runs once, for i = 1.
			for (i = search_times - 1; i > 0; i--) {
				try {
					s = new DatagramSocket(0);	
					s.setBroadcast(true);
					s.setSoTimeout(1000);
				} catch (SocketException e) {
					e.printStackTrace();
					error = CAMERA_ERROR.SOCKET_ERROR;
					break;
				}

				// 27-byte probe: a 23-byte header with command 0 at 4 and content length 4 in byte
				// 15 (HEADER_LENGTH - 8), then 4 content bytes, the last of which is 1.
				LibcMisc.memset(packet, 0, 27);
				System.arraycopy(MO_I, 0, packet, 0, MO_I.length);
				packet[4] = 0;
				packet[15] = 4;
				packet[26] = 1;

				try {
					addr = InetAddress.getByName(System.getProperty("net.calromex.ipc.wel.search_address", "255.255.255.255"));
				} catch (UnknownHostException e) {
					e.printStackTrace();
					break;
				}

				pkt = new DatagramPacket(packet, 0, 27, addr, 10000);

				try {
					s.send(pkt);
				} catch (IOException e) {
					e.printStackTrace();
					error = CAMERA_ERROR.SOCKET_ERROR;
					break;
				}

				// The receive timeout ends the loop as a normal end of search, with error OK.
				while (true) {
					// Replies go into the probe's array, so at most 128 bytes of each are kept.
					pkt1 = new DatagramPacket(packet, packet.length);
					try {
						s.receive(pkt1);
					} catch (IOException e) {
						e.printStackTrace();
						error = CAMERA_ERROR.OK;
						break;
					}

					ret = pkt1.getLength();
					if (0 == ret) {
						break;
					}

					// The fields read below reach byte 86, so shorter replies are skipped.
					if (ret < 87) {
						continue;
					}

					if (!new String(packet, 0, 4).equals("MO_I")) {
						continue;
					}

					val_s = LibcMisc.get_short(packet, 4);
					val_i = LibcMisc.get_int(packet, 15);
					// Command 1 and a content length of at least 64 are required: 23 + 64 = 87,
					// the minimum size above.
					if (1 != val_s || val_i < 64) {
						continue;
					}

					try {
						// The id is 35 bytes from offset 23, cut at the first NUL. The IPv4
						// address is at 57 and the port at 85.
						dev_id = new String(packet, 23, 35, "ASCII");
						if (dev_id.indexOf('\0') != -1) {
							dev_id = dev_id.substring(0, dev_id.indexOf('\0'));
						}
					} catch (UnsupportedEncodingException e) {
						dev_id = null;
						e.printStackTrace();
						Log.e("Searching Camera......", e.getMessage());
					}

					System.arraycopy(packet, 57, ipaddr, 0, 4);

					try {
						dev_ip = InetAddress.getByAddress(ipaddr)
								.getHostAddress();
					} catch (UnknownHostException e) {
						e.printStackTrace();
						Log.e("Searching Camera......", e.getMessage());
						continue;
					}

					val_s = LibcMisc.get_short(packet, 85);

					// The port is in network byte order; the mask keeps ports above 32767
					// positive.
					dev_port = String.valueOf(NetMisc.ntohs(val_s) & 0xffff);
					handle_camera_searched(dev_id, dev_ip, dev_port);

					cameras_found++;
				}
			}

			// close socket
			if (null != s) {
				s.close();
			}

			handle_search_ended(cameras_found, error);
		}
	}

	// reset to defaults
	protected void init() {
		identity = null;

		name = null;
		host = null;
		port = null;
		user = null;
		pwd = null;
		audio_buffer_time = null;
		
		camera_status = CAMERA_STATUS.DISCONNECTED;

		video_status = PLAYING_STATUS.STOPPED;
		audio_status = PLAYING_STATUS.STOPPED;
		talk_status = PLAYING_STATUS.STOPPED;

		alarm_status = ALARM_STATUS.NONE;

		error = CAMERA_ERROR.OK;
		started = false;

		timer = null;

		volume = 1.0f;
	}

	/**
	 * Returns BAD_PARAMS unless every field is set, host and user are non-empty, port is 1..65535
	 * and audio_buffer_time is 1..65535. OK means only that the attempt began; the status arrives
	 * through IPCamera_CameraStatusChanged_Notification. audio_buffer_time is used as
	 * milliseconds: divided by 10 for times() units and by 1000 for the talk request.
	 */
	public CAMERA_ERROR start() {
		if (null == identity || null == name || null == host || null == port
				|| null == user || null == pwd || null == audio_buffer_time) {
			return CAMERA_ERROR.BAD_PARAMS;
		}

		try {
			if (host.equals("") || user.equals("") || (Integer.parseInt(port) <= 0)
					|| (Integer.parseInt(port) > 65535)
					|| (Integer.parseInt(audio_buffer_time) <= 0)
					|| (Integer.parseInt(audio_buffer_time) > 65535)) {
				return CAMERA_ERROR.BAD_PARAMS;

			}
		} catch (NumberFormatException e) {
			// a port or buffer time that is no number
			return CAMERA_ERROR.BAD_PARAMS;
		}

		// Any earlier connection is torn down first. That teardown is posted, and the DNS start
		// below is posted after it.
		stop();

		timer = CFRunLoopTimer.CFRunLoopTimerCreate(0, 1000, 0,
				new CFRunLoopTimer.CFRunLoopTimerCallBack() {

					public void timeout(CFRunLoopTimer timer, Object info) {
						handle_timer();
					}
				}, this);
		CFRunLoopTimer.CFRunLoopAddTimer(CFRunLoop.CFRunLoopGetCurrent(),
				timer, null);

		endpoint = null;
		// Baseline for the 20 s DNS limit in handle_timer.
		op_t = time(null);
		
		CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {
			public void run() {
				new DnsResolveThread(IpCamera.this).start();
			}

		});

		started = true;

		return CAMERA_ERROR.OK;
	}

	public void stop() {
		// remove the watchdog timer
		if (null != timer) {
			CFRunLoopTimer.CFRunLoopRemoveTimer(CFRunLoop.CFRunLoopGetCurrent(),timer,null);
			timer = null;
		}
		
		// clear IO of camera
		CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

			public void run() {
				IpCamera.this.error = CAMERA_ERROR.OK;
				IpCamera.this.on_op_stream_disconnected();
			}
		});

		// started changes at once, while camera_status changes only when the posted teardown runs.
		started = false;
	}

	// video enable video stream data packet
	// func param: null; 
	// return CAMERA_ERROR.OK when camera is connected, else return CAMERA_ERROR.BAD_STATUS.
	public CAMERA_ERROR play_video() {
		// Status is checked here and again inside the posted task, since it can change before the
		// run loop runs the task. OK means the request was queued; the outcome comes as
		// IPCamera_VideoStatusChanged_Notification.
		if (camera_status != CAMERA_STATUS.CONNECTED) {
			return CAMERA_ERROR.BAD_STATUS;
		}

		if (video_status == PLAYING_STATUS.PLAYING) {
			return CAMERA_ERROR.OK;
		}
		
		CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

			public void run() {
				if (IpCamera.this.camera_status != CAMERA_STATUS.CONNECTED) {
					return;
				}

				if (IpCamera.this.video_status == PLAYING_STATUS.PLAYING) {
					return;
				}

				IpCamera.this.add_op_video_start_req();
				video_status = PLAYING_STATUS.REQUESTING;
				
				NSDictionary params = new NSDictionary();
				params.put("status", IpCamera.this.video_status);
				NSNotificationCenter.defaultCenter().postNotification(IPCamera_VideoStatusChanged_Notification, IpCamera.this,
						params);
			}
		});
		
		Log.e("IPCamera.java camera.get_resolution()","resolution: " + get_resolution());
		return CAMERA_ERROR.OK;
	}

	// release all resources related to video
	public void stop_video() {
		if (camera_status != CAMERA_STATUS.CONNECTED) {
			return;
		}

		if (video_status == PLAYING_STATUS.STOPPED) {
			return;
		}

		CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

			public void run() {
				if (IpCamera.this.camera_status != CAMERA_STATUS.CONNECTED) {
					return;
				}

				if (video_status == PLAYING_STATUS.STOPPED) {
					return;
				}

				IpCamera.this.add_op_video_end();

				IpCamera.this.error = CAMERA_ERROR.OK;
				video_status = PLAYING_STATUS.STOPPED;

				NSDictionary params = new NSDictionary();
				params.put("status", IpCamera.this.video_status);
				NSNotificationCenter.defaultCenter().postNotification(IPCamera_VideoStatusChanged_Notification, IpCamera.this,
						params);

				// Video, audio and talk share one av connection, so it is closed only when all
				// three are stopped.
				if (IpCamera.this.video_status == PLAYING_STATUS.STOPPED
						&& IpCamera.this.audio_status == PLAYING_STATUS.STOPPED
						&& IpCamera.this.talk_status == PLAYING_STATUS.STOPPED) {
					IpCamera.this.on_av_stream_disconnected();
				}
			}
		});
	}

	// audio data
	public CAMERA_ERROR play_audio() {
		if (camera_status != CAMERA_STATUS.CONNECTED) {
			return CAMERA_ERROR.BAD_STATUS;
		}

		if (audio_status == PLAYING_STATUS.PLAYING) {
			return CAMERA_ERROR.OK;
		}

		CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

			public void run() {
				if (IpCamera.this.camera_status != CAMERA_STATUS.CONNECTED) {
					return;
				}

				if (IpCamera.this.audio_status == PLAYING_STATUS.PLAYING) {
					return;
				}

				IpCamera.this.add_op_audio_start_req();

				IpCamera.this.audio_status = PLAYING_STATUS.REQUESTING;

				NSDictionary params = new NSDictionary();
				params.put("status", IpCamera.this.audio_status);
				NSNotificationCenter.defaultCenter().postNotification(IPCamera_AudioStatusChanged_Notification, IpCamera.this,
						params);
			}
		});

		return CAMERA_ERROR.OK;
	}

	public void stop_audio() {
		if (camera_status != CAMERA_STATUS.CONNECTED) {
			return;
		}

		if (audio_status == PLAYING_STATUS.STOPPED) {
			return;
		}

		CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

			public void run() {
				if (IpCamera.this.camera_status != CAMERA_STATUS.CONNECTED) {
					return;
				}

				if (IpCamera.this.audio_status == PLAYING_STATUS.STOPPED) {
					return;
				}

				IpCamera.this.add_op_audio_end();
				IpCamera.this.error = CAMERA_ERROR.OK;
				IpCamera.this.audio_status = PLAYING_STATUS.STOPPED;

				IpCamera.this.stop_audio_play();

				NSDictionary params = new NSDictionary();
				params.put("status", IpCamera.this.audio_status);
				NSNotificationCenter.defaultCenter().postNotification(IPCamera_AudioStatusChanged_Notification, IpCamera.this,
						params);

				if (IpCamera.this.video_status == PLAYING_STATUS.STOPPED
						&& IpCamera.this.audio_status == PLAYING_STATUS.STOPPED
						&& IpCamera.this.talk_status == PLAYING_STATUS.STOPPED) {
					IpCamera.this.on_av_stream_disconnected();
				}
			}
		});
	}

	// recorder
	public CAMERA_ERROR start_record(String filename, int w, int h) {
		if (camera_status != CAMERA_STATUS.CONNECTED) {
			return CAMERA_ERROR.BAD_STATUS;
		}

		final File file = new File(filename);

		CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

			public void run() {
				if (IpCamera.this.camera_status != CAMERA_STATUS.CONNECTED) {
					return;
				}

				mAVIRecorder = new AVIGenerator(file);

				if (IpCamera.this.video_status != PLAYING_STATUS.STOPPED) {
					mAVIRecorder.addVideoStream(w, h);
				}

				if (IpCamera.this.audio_status != PLAYING_STATUS.STOPPED) {
					mAVIRecorder.addAudioStream();
				}

				if (IpCamera.this.talk_status != PLAYING_STATUS.STOPPED) {
					mAVIRecorder.addTalkStream();
				}

				try {
					mAVIRecorder.startAVI();
				} catch (Exception e) {

					e.printStackTrace();
					// no file to write: later frames are not recorded
					mAVIRecorder = null;
				}
			}
		});

		return CAMERA_ERROR.OK;
	}

	public void stop_record() {
		CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

			public void run() {
				if (null != mAVIRecorder) {
					try {
						mAVIRecorder.finishAVI();
					} catch (Exception e) {

						e.printStackTrace();
					}
				}

				mAVIRecorder = null;
			}
		});
	}

	public CAMERA_ERROR start_talk() {
		if (camera_status != CAMERA_STATUS.CONNECTED) {
			return CAMERA_ERROR.BAD_STATUS;
		}

		if (talk_status == PLAYING_STATUS.PLAYING) {
			return CAMERA_ERROR.OK;
		}

		CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

			public void run() {
				if (IpCamera.this.camera_status != CAMERA_STATUS.CONNECTED) {
					return;
				}

				if (IpCamera.this.talk_status == PLAYING_STATUS.PLAYING) {
					return;
				}

				IpCamera.this.add_op_talk_start_req();

				IpCamera.this.talk_status = PLAYING_STATUS.REQUESTING;

				NSDictionary params = new NSDictionary();
				params.put("status", IpCamera.this.talk_status);
				NSNotificationCenter.defaultCenter().postNotification(IPCamera_TalkStatusChanged_Notification, IpCamera.this,
						params);
			}
		});

		return CAMERA_ERROR.OK;
	}

	public void stop_talk() {
		if (camera_status != CAMERA_STATUS.CONNECTED) {
			return;
		}

		if (talk_status == PLAYING_STATUS.STOPPED) {
			return;
		}

		CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

			public void run() {
				if (IpCamera.this.camera_status != CAMERA_STATUS.CONNECTED) {
					return;
				}

				if (IpCamera.this.talk_status == PLAYING_STATUS.STOPPED) {
					return;
				}

				IpCamera.this.add_op_talk_end();

				IpCamera.this.error = CAMERA_ERROR.OK;
				IpCamera.this.talk_status = PLAYING_STATUS.STOPPED;

				NSDictionary params = new NSDictionary();
				params.put("status", IpCamera.this.talk_status);
				NSNotificationCenter.defaultCenter().postNotification(IPCamera_TalkStatusChanged_Notification, IpCamera.this,
						params);

				if (IpCamera.this.video_status == PLAYING_STATUS.STOPPED
						&& IpCamera.this.audio_status == PLAYING_STATUS.STOPPED
						&& IpCamera.this.talk_status == PLAYING_STATUS.STOPPED) {
					IpCamera.this.on_av_stream_disconnected();
				}
			}
		});
	}

	/**
	 * Encodes one buffer of PCM and queues it as a 177-byte AV_TALK_DATA packet. Layout: tick at
	 * 0, sequence at 4, seconds at 8, a zero byte at 12, payload length 160 at 13, ADPCM from 17.
	 * The packet is sent only while talk is PLAYING, which is checked again on the run loop.
	 */
	public void talk(byte[] data, int datalen) {

		if (talk_status != PLAYING_STATUS.PLAYING) {
			return;
		}

		if (datalen != AUDIO_BUFFER_SIZE) {
			Log.e("talk", "error length");
		}
		// 17 header bytes plus 160 ADPCM bytes.
		byte packet[] = new byte[177];
		talk_tick = (int) System.currentTimeMillis();

		int t = time(null);
		LibcMisc.memcpy(packet, talk_tick, 4);
		LibcMisc.memcpy(packet, 4, talk_seq, 4);

		talk_seq++;
		LibcMisc.memcpy(packet, 8, t, 4);
		packet[12] = 0;
		LibcMisc.memcpy(packet, 13, AUDIO_PACKET_PAYLOAD_SIZE, 4);

		// Encoder state before this buffer, kept for the recorded copy.
		int sample = adpcm_encode_sample.getValue();
		int index = adpcm_encode_index.getValue();

		adpcm_encode(data, datalen, packet, 17, adpcm_encode_sample,
				adpcm_encode_index);

		CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

			public void run() {
				// Bytes 13-16 are rewritten only after add_av_packet has queued the packet with
				// its length field. The recorder gets 4 bytes of encoder state plus the 160-byte
				// payload.
				if (talk_status == PLAYING_STATUS.PLAYING) {
					IpCamera.this.add_av_packet(AV_TALK_DATA, packet, 177);
					if (null != mAVIRecorder) {
						try {
							// recorded block starts with sample/index in place of the length field
							packet[13] = (byte) (sample & 0xff);
							packet[14] = (byte) ((sample & 0xff00) >> 8);
							packet[15] = (byte) (index & 0xff);
							packet[16] = (byte) 0;

							mAVIRecorder.addTalk(packet, 13,
									AUDIO_PACKET_PAYLOAD_SIZE + 4);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	/**
	 * Each ordinal indexes the ptz_command table in ptz_control. Both have 50 entries, so
	 * inserting or moving a constant shifts every later command.
	 */
	public enum PTZ_COMMAND {
		T_UP /* =0 */, T_DOWN, P_LEFT, P_RIGHT, PT_LEFT_UP, PT_RIGHT_UP, PT_LEFT_DOWN, PT_RIGHT_DOWN, PT_CENTER, PT_STOP, P_PATROL, P_PATROL_STOP, T_PATROL, T_PATROL_STOP, ZOOM_WIDE, ZOOM_TELE, IO_ON, IO_OFF, PT_SET_RESET1, PT_GO_RESET1, PT_SET_RESET2, PT_GO_RESET2, PT_SET_RESET3, PT_GO_RESET3, PT_SET_RESET4, PT_GO_RESET4, PT_SET_RESET5, PT_GO_RESET5, PT_SET_RESET6, PT_GO_RESET6, PT_SET_RESET7, PT_GO_RESET7, PT_SET_RESET8, PT_GO_RESET8, PT_SET_RESET9, PT_GO_RESET9, PT_SET_RESET10, PT_GO_RESET10, PT_SET_RESET11, PT_GO_RESET11, PT_SET_RESET12, PT_GO_RESET12, PT_SET_RESET13, PT_GO_RESET13, PT_SET_RESET14, PT_GO_RESET14, PT_SET_RESET15, PT_GO_RESET15, PT_SET_RESET16, PT_GO_RESET16;
	}

	//control camera detail 
	public CAMERA_ERROR ptz_control(PTZ_COMMAND command) {
		// Reset pairs map to consecutive codes: PT_SET_RESET1 sends 30 and PT_GO_RESET1 sends 31,
		// up to PT_GO_RESET16 at 61.
		byte ptz_command[] = { 0, 2, 4, 6, 90, 91, 92, 93, 25, 1, 28, 29, 26,
				27, 16, 18, 94, 95, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40,
				41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56,
				57, 58, 59, 60, 61, };

		if (camera_status != CAMERA_STATUS.CONNECTED) {
			return CAMERA_ERROR.BAD_STATUS;			
		}
		
		CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

			public void run() {
				if (IpCamera.this.camera_status != CAMERA_STATUS.CONNECTED) {
					return;
				}

				// Picks the camera code by the command's ordinal.
				byte req[] = { ptz_command[command.ordinal()] };
				IpCamera.this.add_op_decoder_control_req(req);
			}
		});
		
		return CAMERA_ERROR.OK;
	}

	// camera param
	public CAMERA_ERROR set_video_params(int cmd, int val) {
		if (camera_status != CAMERA_STATUS.CONNECTED) {
			return CAMERA_ERROR.BAD_STATUS;
		}

		CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

			public void run() {
				if (IpCamera.this.camera_status != CAMERA_STATUS.CONNECTED) {
					return;
				}

				IpCamera.this.add_op_params_set_req((byte) cmd, (byte) val);
			}
		});
		
		return CAMERA_ERROR.OK;
	}
	
	// get the video resolution
	public int get_resolution() {
		return resolution;
	}

	public CAMERA_ERROR set_resolution(int value) {
		// resolution
		int cmd = 0;

		set_video_params(cmd, value);

		return CAMERA_ERROR.OK;
	}

	public int get_brightness() {
		return brightness;
	}

	public CAMERA_ERROR set_brightness(int value) {
		// brightness
		int cmd = 1;

		set_video_params(cmd, value);

		return CAMERA_ERROR.OK;
	}

	public int get_contrast() {
		return contrast;
	}

	public CAMERA_ERROR set_contrast(int value) {
		// contrast
		int cmd = 2;

		set_video_params(cmd, value);

		return CAMERA_ERROR.OK;
	}

	public int get_mode() {
		return mode;
	}

	public CAMERA_ERROR set_mode(int value) {
		// mode
		int cmd = 3;

		set_video_params(cmd, value);

		return CAMERA_ERROR.OK;
	}

	public int get_flip() {
		return flip;
	}

	public CAMERA_ERROR set_flip(int value) {
		// flip
		int cmd = 5;

		set_video_params(cmd, value);

		return CAMERA_ERROR.OK;
	}

	public float get_volume() {
		return volume;
	}

	public void set_volume(float value) {
		volume = value;
	}

	public synchronized Bitmap snap_shot() {
		Bitmap bitmap = null;

		try {
			String snapShotUrl = "http://" + host + ":" + port
					+ "/snapshot.cgi?user=" + user + "&pwd=" + pwd + "&";

			URL pictureUrl = new URL(snapShotUrl);
			InputStream in = pictureUrl.openStream();
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (OutOfMemoryError e) {
				System.gc();
				return null;
			} finally {
				in.close();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Events after a disconnect are ignored, since the buffers may already be released. Both the
	 * read and the write stream report OpenCompleted; the LOGINING check makes the login go out
	 * only once.
	 */
	protected void op_stream_callback(int eventType) {
		if (camera_status == CAMERA_STATUS.DISCONNECTED) {
			return;
		}

		int ret;
		byte[] buf = new byte[1024];

		switch (eventType) {
		case CFStream.kCFStreamEventOpenCompleted:
			if (camera_status != CAMERA_STATUS.LOGINING) {
				camera_status = CAMERA_STATUS.LOGINING;

				NSDictionary params = new NSDictionary("status", camera_status);
				NSNotificationCenter.defaultCenter().postNotification(IPCamera_CameraStatusChanged_Notification,
						this, params);

				op_t = time(null);
				add_op_login_req();
			}
			break;

		case CFStream.kCFStreamEventHasBytesAvailable:
			// A read of 0 or less means end of stream or error and closes the link.
			ret = CFStream.CFReadStreamRead(op_r_stream, buf, buf.length);
			if (ret > 0) {
				op_r_data.appendBytes(buf, ret);

				parse_op_packet();
			} else {
				error = CAMERA_ERROR.PEER_CLOSED;
				on_op_stream_disconnected();
			}

			break;
		case CFStream.kCFStreamEventCanAcceptBytes:
			if (op_w_data.length() > 0) {
				ret = CFStream
						.CFWriteStreamWrite(op_w_stream, op_w_data
								.mutableBytes(), op_w_data.length());
				if (ret > 0) {
					op_w_t = time(null);
					// Only the bytes written are removed; the rest goes out on the next
					// CanAcceptBytes event. A write of 0 leaves the queue as it is.
					op_w_data.replaceBytesInRange(
							NSRange.MakeNsRange(0, ret), null, 0);
				} else if (ret < 0) {
					error = CAMERA_ERROR.PEER_CLOSED;
					on_op_stream_disconnected();
				}
			}
			break;
		case CFStream.kCFStreamEventErrorOccurred:
			// An error while CONNECTING means the connect itself failed.
			if (camera_status == CAMERA_STATUS.CONNECTING)
				error = CAMERA_ERROR.CANT_CONNECT;
			else
				error = CAMERA_ERROR.SOCKET_ERROR;

			on_op_stream_disconnected();
			break;

		case CFStream.kCFStreamEventEndEncountered:
			error = CAMERA_ERROR.PEER_CLOSED;
			on_op_stream_disconnected();
		}
	}

	/**
	 * All events are ignored unless some stream is PLAYING. The start-response handlers set
	 * PLAYING right after init_av_stream, in the same run loop task.
	 */
	protected void av_stream_callback(int eventType) {
		if (video_status != PLAYING_STATUS.PLAYING
				&& audio_status != PLAYING_STATUS.PLAYING
				&& talk_status != PLAYING_STATUS.PLAYING) {
			return;
		}

		int ret;

		switch (eventType) {
		case CFStream.kCFStreamEventOpenCompleted:
			// both streams of the pair report open: the login goes once, and init_av_stream sets
			// linkid again for the next pair
			if (null == linkid) {
				break;
			}
			try {
				add_av_packet(IpCamera.AV_LOGIN_REQ, linkid, 4);
			} catch (Exception e) {
				e.printStackTrace();
			}
			linkid = null;
			break;
		case CFStream.kCFStreamEventHasBytesAvailable:
			// Reads at most what the current header or body still lacks, so a read never runs into
			// the next packet.
			int nReadLen = av_buffer.getReadLength();
			ret = CFStream.CFReadStreamRead(av_r_stream,
					av_buffer.getData(), av_buffer.getWriteOffset(),
					nReadLen);
			if (ret > 0) {
				av_buffer.refreshWrittenLength(ret);
				// Parses only once the current part has all its bytes.
				if(av_buffer.getWriteLength() == 0)
				{
					parse_av_packet();
				}
			} else {
				error = CAMERA_ERROR.PEER_CLOSED;
				on_av_stream_disconnected();
			}

			break;
		case CFStream.kCFStreamEventCanAcceptBytes:
			if (av_w_data.length() > 0) {
				ret = CFStream.CFWriteStreamWrite(av_w_stream, av_w_data
						.mutableBytes(), av_w_data.length());
				if (ret > 0) {
					av_w_data.replaceBytesInRange(
							NSRange.MakeNsRange(0, ret), null, 0);
				}
			}
			break;
		case CFStream.kCFStreamEventErrorOccurred:
			error = CAMERA_ERROR.SOCKET_ERROR;
			on_av_stream_disconnected();
			break;
		case CFStream.kCFStreamEventEndEncountered:
			error = CAMERA_ERROR.PEER_CLOSED;
			on_av_stream_disconnected();
			break;
		}
	}

	// current time in seconds
	public static int time(Object object) {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * Counts in 10 ms units. The cast to int wraps, so only differences between values are used.
	 */
	public static int times(Object object) {
		return (int) (System.currentTimeMillis() / 10);
	}

	// called every second by the timer
	protected void handle_timer() {
		// watchdog for op stream
		long t = time(null);

		if (camera_status == CAMERA_STATUS.DISCONNECTED) {
			if (t - op_t > 10) {
				// start() calls stop(), which removes this timer and creates a new one.
				start();
			}
		} else if (CAMERA_STATUS.DNSRESOLVING == camera_status) {//DNS解析
			if (null != endpoint && !endpoint.isUnresolved()) {
				// DnsResolveThread writes endpoint. A host that failed to resolve stays unresolved
				// until the 20 s limit below.
				init_op_stream();
				camera_status = CAMERA_STATUS.CONNECTING;

				NSDictionary params = new NSDictionary("status", camera_status);
				NSNotificationCenter.defaultCenter().postNotification(IPCamera_CameraStatusChanged_Notification,
						this, params);
			} else if (t - op_t > 20) {
				// Set without a notification and without moving op_t, so the next tick already
				// finds t - op_t above 10 and calls start() again.
				camera_status = CAMERA_STATUS.DISCONNECTED;
			}
		} else if (camera_status == CAMERA_STATUS.LOGINING
				|| camera_status == CAMERA_STATUS.VERIFYING) {
			if (t - op_t > 20) {
				error = CAMERA_ERROR.TIMEOUT;
				on_op_stream_disconnected();
			}
		} else if (camera_status == CAMERA_STATUS.CONNECTED) {//发送keep_alive,防止服务器断开链接
			if (t - op_r_t > 120) {
				error = CAMERA_ERROR.TIMEOUT;
				on_op_stream_disconnected();
			} else if (t - op_w_t > 60) {
				add_op_keep_alive();
			}
		}
	}

	protected void init_op_stream() {
		op_r_stream = new CFReadStream();
		op_w_stream = new CFWriteStream();

		CFStream.CFStreamCreatePairWithSocketToHost(null,endpoint, op_r_stream, op_w_stream);

		CFStream.CFReadStreamSetClient(op_r_stream,(CFStream.kCFStreamEventOpenCompleted
						| CFStream.kCFStreamEventHasBytesAvailable
						| CFStream.kCFStreamEventErrorOccurred | CFStream.kCFStreamEventEndEncountered)
				, this, null);
		CFStream.CFReadStreamScheduleWithRunLoop(op_r_stream, CFRunLoop
				.CFRunLoopGetCurrent(), CFRunLoop.kCFRunLoopDefaultMode);

		
		CFStream.CFWriteStreamSetClient(op_w_stream,
				(CFStream.kCFStreamEventOpenCompleted
						| CFStream.kCFStreamEventCanAcceptBytes
						| CFStream.kCFStreamEventErrorOccurred | CFStream.kCFStreamEventEndEncountered)
				, this, null);
		CFStream.CFWriteStreamScheduleWithRunLoop(op_w_stream, CFRunLoop
				.CFRunLoopGetCurrent(), CFRunLoop.kCFRunLoopDefaultMode);

		CFStream.CFReadStreamOpen(op_r_stream);
		CFStream.CFWriteStreamOpen(op_w_stream);

		op_r_data = new NSMutableData();
		op_w_data = new NSMutableData();
	}

	protected void init_av_stream() {
		av_buffer = new AvDataBuffer(HEADER_LENGTH);
		av_state = AvRcvState.AV_RCVSTATE_HDR;
		
		av_r_stream = new CFReadStream();
		av_w_stream = new CFWriteStream();

		CFStream.CFStreamCreatePairWithSocketToHost(null, endpoint, av_r_stream, av_w_stream);
		CFStream.CFReadStreamSetClient(
				av_r_stream,
				(CFStream.kCFStreamEventOpenCompleted
						| CFStream.kCFStreamEventHasBytesAvailable
						| CFStream.kCFStreamEventErrorOccurred | CFStream.kCFStreamEventEndEncountered), 
						this, null);
		CFStream.CFReadStreamScheduleWithRunLoop(av_r_stream, CFRunLoop
				.CFRunLoopGetCurrent(), CFRunLoop.kCFRunLoopDefaultMode);

		CFStream.CFWriteStreamSetClient(av_w_stream,
				(CFStream.kCFStreamEventOpenCompleted
						| CFStream.kCFStreamEventCanAcceptBytes
						| CFStream.kCFStreamEventErrorOccurred | CFStream.kCFStreamEventEndEncountered), 
						this, null);
		CFStream.CFWriteStreamScheduleWithRunLoop(av_w_stream, CFRunLoop
				.CFRunLoopGetCurrent(), CFRunLoop.kCFRunLoopDefaultMode);

		CFStream.CFReadStreamOpen(av_r_stream);
		CFStream.CFWriteStreamOpen(av_w_stream);

		av_r_data = new NSMutableData();
		av_w_data = new NSMutableData();

		// Bytes 25-28 are the four bytes after the 2-byte result of the start response, which
		// parse_op_packet has not yet removed from op_r_data. This must run while that response is
		// still at the front of the buffer. The id is sent as the AV_LOGIN_REQ content once the
		// new streams open.
		linkid = new NSData(op_r_data.mutableBytes(), 25, 4).bytes();
	}

	/**
	 * Closes the av streams first, then the op streams, resets the alarm and reports DISCONNECTED.
	 * Repeated calls add nothing: the streams are already null and the status is already
	 * DISCONNECTED.
	 */
	protected void on_op_stream_disconnected() {
		on_av_stream_disconnected();

		if (null != op_r_stream) {
			CFStream.CFReadStreamClose(op_r_stream);
			CFStream.CFRelease(op_r_stream);
			op_r_stream = null;
			op_r_data.release();
		}

		if (null != op_w_stream) {
			CFStream.CFWriteStreamClose(op_w_stream);
			CFStream.CFRelease(op_w_stream);
			op_w_stream = null;
			op_w_data.release();
		}
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if (alarm_status != ALARM_STATUS.NONE) {
			alarm_status = ALARM_STATUS.NONE;
			NSDictionary params = new NSDictionary("value",alarm_status.toString());
			nc.postNotification(IPCamera_AlarmStatusChanged_Notification,this,params);
		}

		if (camera_status != CAMERA_STATUS.DISCONNECTED) {
			// Starts the 10 s wait before handle_timer reconnects.
			op_t = time(null);
			camera_status = CAMERA_STATUS.DISCONNECTED;

			NSDictionary params = new NSDictionary("status",camera_status);
			nc.postNotification(IPCamera_CameraStatusChanged_Notification, this,params);
		}
	}

	protected void on_av_stream_disconnected() {
		if (null != av_r_stream) {
			CFStream.CFReadStreamClose(av_r_stream);
			CFStream.CFRelease(av_r_stream);
			av_r_stream = null;
			av_r_data.release();
		}

		if (null != av_w_stream) {
			CFStream.CFWriteStreamClose(av_w_stream);
			CFStream.CFRelease(av_w_stream);
			av_w_stream = null;
			av_w_data.release();
		}

		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();

		if (video_status != PLAYING_STATUS.STOPPED) {
			video_status = PLAYING_STATUS.STOPPED;

			NSDictionary params = new NSDictionary();
			params.put("status", video_status);
			nc.postNotification(IPCamera_VideoStatusChanged_Notification, this,
					params);
		}

		if (audio_status != PLAYING_STATUS.STOPPED) {
			audio_status = PLAYING_STATUS.STOPPED;
			stop_audio_play();

			NSDictionary params = new NSDictionary();
			params.put("status", audio_status);
			nc.postNotification(IPCamera_AudioStatusChanged_Notification, this,
					params);
		}

		if (talk_status != PLAYING_STATUS.STOPPED) {
			talk_status = PLAYING_STATUS.STOPPED;

			NSDictionary params = new NSDictionary();
			params.put("status", talk_status);
			nc.postNotification(IPCamera_TalkStatusChanged_Notification, this,
					params);
		}
	}

	protected void parse_op_packet() {
		short command;
		int content_length;
		int i;

		while (0 != op_r_data.length()) {
			// CHECK_ID
			for (i = 0; i < op_r_data.length() - 3; i++) {
				if (0 == LibcMisc.memcmp(op_r_data.mutableBytes(), i, MO_O, 0,
						4)) {
					break;
				}
			}

			// Drops the bytes before the first MO_O tag. With no tag found the loop stops at
			// length - 3, so the last three bytes are kept in case a tag is split across reads: 10
			// bytes without a tag leave 3. Below 4 bytes nothing is dropped.
			if (i > 0) {
				op_r_data.replaceBytesInRange(NSRange.MakeNsRange(0, i), null,
						0);
			}

			// GET_COMMAND
			if (op_r_data.length() < HEADER_LENGTH) {
				return;
			}

			// Real command
			command = LibcMisc.get_short(op_r_data.mutableBytes(), 4);

			content_length = LibcMisc.get_int(op_r_data.mutableBytes(),
					HEADER_LENGTH - 8);

			if (op_r_data.length() < HEADER_LENGTH + content_length) {
				return;
			}

			op_r_t = time(null);

			switch (command) {
			case OP_LOGIN_RESP:// IP camera setup connection, response login
								// request
				parse_op_login_resp(content_length);
				break;
			case OP_VERIFY_RESP:// IP camera response verify immediately when
								// receive login response
				parse_op_verify_resp(content_length);
				break;
			case OP_VIDEO_START_RESP:
				parse_op_video_start_resp(content_length);
				break;
			case OP_AUDIO_START_RESP:
				parse_op_audio_start_resp(content_length);
				break;
			case OP_TALK_START_RESP:
				parse_op_talk_start_resp(content_length);
				break;
			case OP_PARAMS_FETCH_RESP:
				parse_op_params_fetch_resp(content_length);
				break;
			case OP_PARAMS_CHANGED_NOTIFY:
				parse_op_params_changed_notify(content_length);
				break;
			case OP_ALARM_NOTIFY:
				parse_op_alarm_notify(content_length);
				break;
			default:
				break;
			}

			// A handler may have disconnected and released op_r_data, which must not be touched
			// after that.
			if (camera_status == CAMERA_STATUS.DISCONNECTED) {
				return;
			}

			// The packet is removed only after its handler ran, because the handlers read its
			// content in place from HEADER_LENGTH and init_av_stream takes the link id from it.
			op_r_data.replaceBytesInRange(NSRange.MakeNsRange(0, HEADER_LENGTH
					+ content_length), null, 0);
		}
	}

	/**
	 * Content is 27 bytes: a 2-byte result, then the camera id, read from offset 25 and cut at the
	 * first NUL. An empty identity takes the camera's id; any other identity must match it, or the
	 * link closes with BAD_ID. Result 2 means MAX_SESSION.
	 */
	protected void parse_op_login_resp(int content_length) {
		short result;
		String str;

		if (content_length != 27) {
			error = CAMERA_ERROR.UNKNOWN_ERROR;
			on_op_stream_disconnected();
			return;
		}

		result = LibcMisc.get_short(op_r_data.mutableBytes(), HEADER_LENGTH);
		if (result == 0) {
			// Real ID
			str = new String(op_r_data.mutableBytes(), 25,
					op_r_data.length() - 25);
			if (str.indexOf('\0') != -1) {
				str = str.substring(0, str.indexOf('\0'));
			}

			if (identity.equals("")) {
				identity = str;
			} else if (!identity.equals(str)) {
				error = CAMERA_ERROR.BAD_ID;
				on_op_stream_disconnected();
				return;
			}

			camera_status = CAMERA_STATUS.VERIFYING;

			add_op_verify_req();

			NSDictionary params = new NSDictionary("status", camera_status);
			NSNotificationCenter.defaultCenter().postNotification(IPCamera_CameraStatusChanged_Notification,
					this, params);
		} else if (result == 2) {
			error = CAMERA_ERROR.MAX_SESSION;
			on_op_stream_disconnected();
		} else {
			error = CAMERA_ERROR.UNKNOWN_ERROR;
			on_op_stream_disconnected();
		}
	}

	/**
	 * Any result but 0 closes the link with BAD_AUTH. Success fetches the camera params at once.
	 */
	protected void parse_op_verify_resp(int content_length) {
		short result;

		if (content_length < 2) {
			error = CAMERA_ERROR.UNKNOWN_ERROR;
			on_op_stream_disconnected();
			return;
		}

		result = LibcMisc.get_short(op_r_data.mutableBytes(), HEADER_LENGTH);

		if (result == 0) {
			camera_status = CAMERA_STATUS.CONNECTED;

			add_op_params_fetch_req();

			NSDictionary params = new NSDictionary("status", camera_status);
			NSNotificationCenter.defaultCenter().postNotification(IPCamera_CameraStatusChanged_Notification,
					this, params);
		} else {
			error = CAMERA_ERROR.BAD_AUTH;
			on_op_stream_disconnected();
		}
	}

	protected void parse_op_alarm_notify(int content_length) {
		if (9 == content_length) {
			byte alarm = op_r_data.mutableBytes()[HEADER_LENGTH];

			if (alarm == 0) {
				alarm_status = ALARM_STATUS.NONE;
			} else if (alarm == 1) {
				alarm_status = ALARM_STATUS.MOTION_DETECTING;
			} else if (alarm == 2) {
				alarm_status = ALARM_STATUS.TRIGGER_DETECTING;
			} else if (alarm == 3) {
				alarm_status = ALARM_STATUS.SOUND_DETECTING;
			} else {
				alarm_status = ALARM_STATUS.UNKNOWN_ALARM;
			}

			Log.e("CAMERA ALARM STATUS", alarm_status.toString());
			NSDictionary params = new NSDictionary("value", alarm_status
					.toString());
			NSNotificationCenter.defaultCenter().postNotification(
					IPCamera_AlarmStatusChanged_Notification, this, params);
		}
	}

	/**
	 * Acts only while REQUESTING, so late or repeated responses are ignored. Content of 2 bytes
	 * means the existing av connection carries the stream. Content of 6 bytes carries a 4-byte
	 * link id after the result and opens a new av connection. Every other outcome sets STOPPED
	 * with an error and notifies.
	 */
	protected void parse_op_video_start_resp(int content_length) {
		short result;

		if (video_status == PLAYING_STATUS.REQUESTING) {
			if (content_length < 2) {
				error = CAMERA_ERROR.UNKNOWN_ERROR;
			} else {
				result = LibcMisc.get_short(op_r_data.mutableBytes(), HEADER_LENGTH);

				if (result == 0) {
					if (content_length == 2) {
						video_status = PLAYING_STATUS.PLAYING;

						NSDictionary params = new NSDictionary();
						params.put("status", video_status);
						NSNotificationCenter.defaultCenter().postNotification(
								IPCamera_VideoStatusChanged_Notification, this,
								params);

						return;
					} else if (content_length == 6) {
						init_av_stream();

						video_status = PLAYING_STATUS.PLAYING;

						NSDictionary params = new NSDictionary();
						params.put("status", video_status);
						NSNotificationCenter.defaultCenter().postNotification(
								IPCamera_VideoStatusChanged_Notification, this,
								params);

						return;
					} else {
						error = CAMERA_ERROR.UNKNOWN_ERROR;
					}
				} else if (result == 2) {
					error = CAMERA_ERROR.MAX_SESSION;
				} else if (result == 8) {
					error = CAMERA_ERROR.FORBIDDEN;
				} else {
					error = CAMERA_ERROR.UNKNOWN_ERROR;
				}
			}

			video_status = PLAYING_STATUS.STOPPED;

			NSDictionary params = new NSDictionary();
			params.put("status", video_status);
			NSNotificationCenter.defaultCenter().postNotification(
					IPCamera_VideoStatusChanged_Notification, this, params);
		}
	}

	protected void parse_op_audio_start_resp(int content_length) {
		short result;

		if (audio_status == PLAYING_STATUS.REQUESTING) {
			if (content_length < 2) {
				error = CAMERA_ERROR.UNKNOWN_ERROR;
			} else {
				result = LibcMisc.get_short(op_r_data.mutableBytes(), HEADER_LENGTH);

				if (result == 0) {
					// Each audio session starts decoding from sample 0, index 0, unless a chunk
					// carries its own state.
					adpcm_decode_sample.setValue(0);
					adpcm_decode_index.setValue(0);

					if (content_length == 2) {
						audio_status = PLAYING_STATUS.PLAYING;
						start_audio_play();

						NSDictionary params = new NSDictionary();
						params.put("status", audio_status);
						NSNotificationCenter.defaultCenter().postNotification(
								IPCamera_AudioStatusChanged_Notification, this,
								params);

						return;
					} else if (content_length == 6) {
						init_av_stream();

						audio_status = PLAYING_STATUS.PLAYING;
						start_audio_play();

						NSDictionary params = new NSDictionary();
						params.put("status", audio_status);
						NSNotificationCenter.defaultCenter().postNotification(
								IPCamera_AudioStatusChanged_Notification, this,
								params);

						return;
					} else {
						error = CAMERA_ERROR.UNKNOWN_ERROR;
					}
				} else if (result == 2) {
					error = CAMERA_ERROR.MAX_SESSION;
				} else if (result == 7) {
					error = CAMERA_ERROR.UNSUPPORT;
				} else if (result == 8) {
					error = CAMERA_ERROR.FORBIDDEN;
				} else {
					error = CAMERA_ERROR.UNKNOWN_ERROR;
				}
			}

			audio_status = PLAYING_STATUS.STOPPED;

			NSDictionary params = new NSDictionary();
			params.put("status", audio_status);
			NSNotificationCenter.defaultCenter().postNotification(
					IPCamera_AudioStatusChanged_Notification, this, params);
		}
	}

	protected void parse_op_talk_start_resp(int content_length) {
		short result;

		if (talk_status == PLAYING_STATUS.REQUESTING) {
			if (content_length < 2) {
				error = CAMERA_ERROR.UNKNOWN_ERROR;
			} else {
				result = LibcMisc.get_short(op_r_data.mutableBytes(), HEADER_LENGTH);

				if (result == 0) {
					// Talk sequence, tick and encoder state restart for each session.
					talk_seq = 0;
					talk_tick = 0;
					adpcm_encode_sample.setValue(0);
					adpcm_encode_index.setValue(0);

					if (content_length == 2) {
						talk_status = PLAYING_STATUS.PLAYING;

						NSDictionary params = new NSDictionary();
						params.put("status", talk_status);
						NSNotificationCenter.defaultCenter().postNotification(
								IPCamera_TalkStatusChanged_Notification, this,
								params);

						return;
					} else if (content_length == 6) {
						init_av_stream();

						talk_status = PLAYING_STATUS.PLAYING;

						NSDictionary params = new NSDictionary();
						params.put("status", talk_status);
						NSNotificationCenter.defaultCenter().postNotification(
								IPCamera_TalkStatusChanged_Notification, this,
								params);

						return;
					} else {
						error = CAMERA_ERROR.UNKNOWN_ERROR;
					}
				} else if (result == 2) {
					error = CAMERA_ERROR.MAX_SESSION;
				} else if (result == 7) {
					error = CAMERA_ERROR.UNSUPPORT;
				} else if (result == 8) {
					error = CAMERA_ERROR.FORBIDDEN;
				} else {
					error = CAMERA_ERROR.UNKNOWN_ERROR;
				}
			}

			talk_status = PLAYING_STATUS.STOPPED;

			NSDictionary params = new NSDictionary();
			params.put("status", talk_status);
			NSNotificationCenter.defaultCenter().postNotification(
					IPCamera_TalkStatusChanged_Notification, this, params);
		}
	}

	/**
	 * Content bytes 0-3 and 5 give resolution, brightness, contrast, mode and flip; byte 4 is
	 * skipped, as cmd 4 is in the changed notification. Values come from signed bytes, so 0xC8
	 * reads as -56.
	 */
	protected void parse_op_params_fetch_resp(int content_length) {
		if (content_length < 6) {
			return;
		}

		resolution = op_r_data.mutableBytes()[HEADER_LENGTH + 0];
		brightness = op_r_data.mutableBytes()[HEADER_LENGTH + 1];
		contrast = op_r_data.mutableBytes()[HEADER_LENGTH + 2];
		mode = op_r_data.mutableBytes()[HEADER_LENGTH + 3];
		flip = op_r_data.mutableBytes()[HEADER_LENGTH + 5];

		NSNotificationCenter.defaultCenter().postNotification(
				IPCamera_CameraParamChanged_Notification, this);
	}

	protected void parse_op_params_changed_notify(int content_length) {
		if (content_length != 2) {
			return;
		}

		byte cmd = op_r_data.mutableBytes()[HEADER_LENGTH];
		byte val = op_r_data.mutableBytes()[HEADER_LENGTH + 1];

		switch (cmd) {
		case 0:
			resolution = val;
			break;
		case 1:
			brightness = val;
			break;
		case 2:
			contrast = val;
			break;
		case 3:
			mode = val;
			break;
		case 5:
			flip = val;
			break;
		}

		NSNotificationCenter.defaultCenter().postNotification(
				IPCamera_CameraParamChanged_Notification, this);
	}

	static final int HEADER_LENGTH = 23;

	/**
	 * Header layout: MO_O at 0, command at 4, content length at HEADER_LENGTH - 8 = 15, zeros
	 * elsewhere, with the content following the header. The packet is queued and written at once
	 * when the stream accepts bytes; the rest goes out on CanAcceptBytes events.
	 */
	protected void add_op_packet(short command, byte[] content,
			int content_length) {
		byte[] header = new byte[HEADER_LENGTH];
		int ret;

		LibcMisc.memset(header, 0, HEADER_LENGTH);
		System.arraycopy(MO_O, 0, header, 0, 4);

		LibcMisc.memcpy(header, 4, command, 2);
		LibcMisc.memcpy(header, HEADER_LENGTH - 8, content_length, 4);

		op_w_data.appendBytes(header, HEADER_LENGTH);

		if (content_length > 0) {
			op_w_data.appendBytes(content, content_length);
		}

		if (CFStream.CFWriteStreamCanAcceptBytes(op_w_stream)) {
			ret = CFStream.CFWriteStreamWrite(op_w_stream, op_w_data
					.mutableBytes(), op_w_data.length());
			if (ret > 0) {
				op_w_t = time(null);
				op_w_data.replaceBytesInRange(NSRange.MakeNsRange(0, ret), null, 0);
			}
		}
	}

	protected void add_op_login_req() {
		add_op_packet(OP_LOGIN_REQ, null, 0);
	}

	protected void add_op_verify_req() {
		byte[] content = new byte[26];
		LibcMisc.memset(content, 0, 26);
		try {
			// User at 0 and password at 13, at most 12 bytes each, so a NUL always follows each of
			// them within the 26 bytes.
			LibcMisc.memcpy(content, 0, user.getBytes("ASCII"), 0, user
					.length() > 12 ? 12 : user.length());
			LibcMisc.memcpy(content, 13, pwd.getBytes("ASCII"), 0, pwd.length(
					) > 12 ? 12 : pwd.length());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		add_op_packet(OP_VERIFY_REQ, content, content.length);
	}

	protected void add_op_keep_alive() {
		add_op_packet(OP_KEEP_ALIVE, null, 0);
	}

	protected void add_op_video_start_req() {
		byte[] buffer = new byte[1];
		buffer[0] = 1;
		add_op_packet(OP_VIDEO_START_REQ, buffer, 1);
	}

	protected void add_op_video_end() {
		add_op_packet(OP_VIDEO_END, null, 0);
	}

	protected void add_op_audio_start_req() {
		byte[] buffer = new byte[1];
		buffer[0] = 2;
		add_op_packet(OP_AUDIO_START_REQ, buffer, 1);
	}

	protected void add_op_audio_end() {
		add_op_packet(OP_AUDIO_END, null, 0);
	}

	protected void add_op_talk_start_req() {
		byte[] buffer = new byte[1];
		// Milliseconds to whole seconds, at least 1: 500 sends 1, 3000 sends 3. The 65535 limit in
		// start() keeps the value at most 65.
		buffer[0] = (byte) (Integer.parseInt(audio_buffer_time) / 1000);
		if (buffer[0] == 0) {
			buffer[0] = 1;
		}
		add_op_packet(OP_TALK_START_REQ, buffer, 1);
	}

	protected void add_op_talk_end() {
		add_op_packet(OP_TALK_END, null, 0);
	}

	/**
	 * Only the first byte of command is sent.
	 */
	protected void add_op_decoder_control_req(byte[] command) {
		add_op_packet(OP_DECODER_CONTROL_REQ, command, 1);
	}

	protected void add_op_params_fetch_req() {
		add_op_packet(OP_PARAMS_FETCH_REQ, null, 0);
	}

	protected void add_op_params_set_req(int cmd, byte value) {
		byte buffer[] = { (byte) cmd, value };
		Log.e("req height", String.valueOf(value));
		add_op_packet(OP_PARAMS_SET_REQ, buffer, 2);
	}

	/**
	 * State machine over AvDataBuffer. A 23-byte header gives the kind and the content length, the
	 * next buffer takes exactly that body, and after a video or audio body a fresh header buffer
	 * follows.
	 */
	protected void parse_av_packet()
	{
		int content_length;
		short command;
		
		switch(av_state)
		{
		case AV_RCVSTATE_HDR:
			LibcMisc.memcmp(av_buffer.getData(), 0, MO_V, 0, 4);

			command = LibcMisc.get_short(av_buffer.getData(), 4);
			content_length = LibcMisc.get_int(av_buffer.getData(), HEADER_LENGTH - 8);

			if (content_length < 0) {
				error = CAMERA_ERROR.UNKNOWN_ERROR;
				on_av_stream_disconnected();
				return;
			}
			
			if (command == AV_VIDEO_DATA) {
				av_state = AvRcvState.AV_RCVSTATE_VIDEO;
			} else if (command == AV_AUDIO_DATA) {
				av_state = AvRcvState.AV_RCVSTATE_AUDIO;
			}

			av_buffer = new AvDataBuffer(content_length);
			
			break;
		case AV_RCVSTATE_VIDEO:

			parse_av_video_data();

			av_buffer = new AvDataBuffer(HEADER_LENGTH);
			av_state = AvRcvState.AV_RCVSTATE_HDR;
			break;
			
		case AV_RCVSTATE_AUDIO:
			parse_av_audio_data();

			av_buffer = new AvDataBuffer(HEADER_LENGTH);
			av_state = AvRcvState.AV_RCVSTATE_HDR;
			break;
		}
	}
	
	static final int AV_BUFFER_INITIAL_CAPACITY = 64 * 1024;

	/**
	 * Holds one header or body of a fixed expected size. The write offset is the total minus what
	 * remains.
	 */
	class AvDataBuffer
	{
		public AvDataBuffer(int nWantBufLen)
		{
			nTotalWant2RcvLen = nWantBufLen;
			nRemainingLen = nWantBufLen;
			// Starts at no more than 64 KiB and doubles up to the expected size as data arrives,
			// so a large length in a header is not allocated all at once. Example: 200000 bytes
			// grow through 65536 and 131072 to 200000.
			buffer = new byte[Math.min(nTotalWant2RcvLen, AV_BUFFER_INITIAL_CAPACITY)];
		}

		// grows the buffer as data arrives and returns the room left in it
		public int getReadLength()
		{
			int offset = getWriteOffset();
			if (offset == buffer.length && nRemainingLen > 0) {
				// long arithmetic keeps the doubling from overflowing int.
				int newLen = (int) Math.min((long) nTotalWant2RcvLen, buffer.length * 2L);
				buffer = Arrays.copyOf(buffer, newLen);
			}
			return Math.min(nRemainingLen, buffer.length - offset);
		}
		
		public byte[] getData()
		{
			return buffer;
		}
		
		 public int getWriteOffset()
		 {
			 return nTotalWant2RcvLen - nRemainingLen;
		 }
		 
		 public int getWriteLength()
		 {
			 return nRemainingLen;
		 }
		 
		 public void refreshWrittenLength(int nLen)
		 {
			 nRemainingLen -= nLen;
		 }
		 
		 int nTotalWant2RcvLen = 0;
		 int nRemainingLen = 0;
		 byte[] buffer = null;
		 
	}
	
	/**
	 * Body layout: tick at 0, t at 4, image length at 9, image from 13. Frames are posted only
	 * once local_start_tick is set. While audio is PLAYING, the first audio chunk sets it, so
	 * frames before that chunk are not posted.
	 */
	protected void parse_av_video_data() {
		if (video_status != PLAYING_STATUS.PLAYING) {
			return;
		}

		byte[] buffer = av_buffer.getData();
		long tick = (LibcMisc.get_int(buffer, 0));
		long t = (LibcMisc.get_int(buffer, 4));
		long length = (LibcMisc.get_int(buffer, 9));

		// buffer.length equals the header's content length here, because the body buffer grows to
		// exactly that size before it is full. Only a body of exactly 13 bytes plus the image
		// length is used; others are dropped.
		if (buffer.length == 13 + length) {
			Integer image_t = (int) t;
			NSData image_data = NSData.dataWithBytes(buffer, 13, length);

			if (null != mAVIRecorder) {
				try {
					mAVIRecorder.addImage(image_data.bytes());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Without audio, the first frame sets the time base: it is due audio_buffer_time
			// later, in the 10 ms units of times(). Example: 500 gives local_start_tick = now +
			// 50.
			if (audio_status != PLAYING_STATUS.PLAYING && local_start_tick == 0) {
				int now_time = times(null);
				// calculate average correspondence delay
				local_start_tick = (Integer.parseInt(audio_buffer_time) / 10)
						+ now_time;
				camera_start_tick = tick;
			}

			// Camera ticks are added to local ticks in the same units. A frame 30 ticks after
			// camera_start_tick, with local_start_tick at now + 50, gets tick now + 80.
			if (local_start_tick != 0) {
				// correspondence camera_tick to local tick
				Integer image_tick = (int) (local_start_tick + tick - camera_start_tick);

				NSDictionary params = new NSDictionary();
				params.put("t", image_t);
				params.put("tick", image_tick);
				params.put("data", image_data);

				NSNotificationCenter.defaultCenter().postNotification(IPCamera_Image_Notification,
						this, params);
			}
		}
	}
	
	protected void parse_av_video_data(int content_length) {
		if (video_status != PLAYING_STATUS.PLAYING) {
			return;
		}
		
		if (content_length < 13) {
			return;
		}
		
		long tick = (LibcMisc.get_int(av_r_data.mutableBytes(), HEADER_LENGTH));
		long t = (LibcMisc.get_int(av_r_data.mutableBytes(), HEADER_LENGTH + 4));
		long length = (LibcMisc.get_int(av_r_data.mutableBytes(), HEADER_LENGTH + 9));
		
		if (content_length == 13 + length) {
			Integer image_t = (int) t;
			NSData image_data = NSData.dataWithBytes(av_r_data.mutableBytes(), HEADER_LENGTH + 13, length);
			
			if (null != mAVIRecorder) {
				try {
					mAVIRecorder.addImage(image_data.bytes());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (audio_status != PLAYING_STATUS.PLAYING && local_start_tick == 0) {
				int now_time = times(null);
				// calculate average correspondence delay
				local_start_tick = (Integer.parseInt(audio_buffer_time) / 10) + now_time;
				camera_start_tick = tick;
			}
			
			if (local_start_tick != 0) {
				// correspondence camera_tick to local tick
				Integer image_tick = (int) (local_start_tick + tick - camera_start_tick);

				NSDictionary params = new NSDictionary();
				params.put("t", image_t);
				params.put("tick", image_tick);
				params.put("data", image_data);
				
				NSNotificationCenter.defaultCenter().postNotification(IPCamera_Image_Notification,
						this, params);
			}
		}
	}
	
	/**
	 * Body layout: tick at 0, t at 8, ADPCM length at 13, ADPCM bytes from 17. A body of 20 +
	 * length carries three more bytes, a short sample and a byte index, that replace the decoder
	 * state before decoding. A body of any size other than 17 + length or 20 + length is dropped.
	 */
	protected void parse_av_audio_data() {
		if (audio_status != PLAYING_STATUS.PLAYING) {
			return;
		}

		byte[] buffer = av_buffer.getData();
		long tick = LibcMisc.get_int(buffer, 0);
		long t = LibcMisc.get_int(buffer, 8);
		long length = LibcMisc.get_int(buffer, 13);

		if (buffer.length == 20 + length) {
			short sample_temp = LibcMisc.get_short(buffer, (int) (17 + length));
			byte index_temp = buffer[(int) (17 + length + 2)];

			adpcm_decode_sample.setValue(sample_temp);
			adpcm_decode_index.setValue(index_temp);
		} else if (buffer.length != 17 + length) {
			return;
		}

		// Each ADPCM byte holds two 4-bit codes, each decoding to a 2-byte sample, so 160 bytes
		// give 640 bytes of PCM.
		int nPlayBufLen = (int) (length << 2);
		byte[] buf = new byte[nPlayBufLen];

		// Runs before adpcm_decode, so the recorded state is the one at the start of this chunk.
		// The recorded block is that state in 4 bytes followed by the ADPCM data.
		if (null != mAVIRecorder) {
			try {
				// recorded block starts with sample/index in place of the length field
				buffer[13] = (byte) (adpcm_decode_sample.getValue() & 0xff);
				buffer[14] = (byte) ((adpcm_decode_sample.getValue() & 0xff00) >> 8);
				buffer[15] = (byte) (adpcm_decode_index.getValue() & 0xff);
				buffer[16] = (byte) 0;
				mAVIRecorder.addAudio(buffer, 13, (int) length + 4);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		adpcm_decode(buffer, 17, (int) length, buf, adpcm_decode_sample,
				adpcm_decode_index);

		Integer chunk_t = (int) t;

		int now_time = times(null);

		// Audio sets the time base whenever none is set yet. start_audio_play and stop_audio_play
		// clear it, so each audio session rebases.
		if (local_start_tick == 0) {
			// calculate average correspondence delay
			local_start_tick = (Integer.parseInt(audio_buffer_time) / 10)
					+ now_time;
			camera_start_tick = tick;
		}

		// correspondence camera_tick to local tick
		Integer chunk_tick = (int) (local_start_tick + tick - camera_start_tick);

		NSData chunk_data = NSData.dataWithBytes(buf, 0, nPlayBufLen);
		NSDictionary params = new NSDictionary();
		params.put("t", chunk_t);
		params.put("tick", chunk_tick);
		params.put("data", chunk_data);

		NSNotificationCenter.defaultCenter().postNotification(IPCamera_Audio_Notification,
				this, params);
	}
	
	protected void parse_av_audio_data(int content_length) {
		
		if (audio_status != PLAYING_STATUS.PLAYING) {
			return;
		}
		
		if (content_length < 13) {
			return;
		}
		
		long tick = LibcMisc.get_int(av_r_data.mutableBytes(), HEADER_LENGTH + 0);
		long t = LibcMisc.get_int(av_r_data.mutableBytes(), HEADER_LENGTH + 8);
		long length = LibcMisc.get_int(av_r_data.mutableBytes(), HEADER_LENGTH + 13);
		
		if (content_length == 20 + length) {
			short sample_temp = LibcMisc.get_short(av_r_data.mutableBytes(), (int) (HEADER_LENGTH + 17 + length));
			byte index_temp = av_r_data.mutableBytes()[(int) (HEADER_LENGTH + 17 + length + 2)];
			
			adpcm_decode_sample.setValue(sample_temp);
			adpcm_decode_index.setValue(index_temp);
		} else if (content_length != 17 + length) {
			return;
		}
		
		int nPlayBufLen = (int) (length << 2);
		byte[] buf = new byte[nPlayBufLen];
		
		if (null != mAVIRecorder) {
			try {
				byte[] buffer = av_r_data.mutableBytes();
				buffer[HEADER_LENGTH + 13] = (byte) (adpcm_decode_sample.getValue() & 0xff);
				buffer[HEADER_LENGTH + 14] = (byte) ((adpcm_decode_sample.getValue() & 0xff00) >> 8);
				buffer[HEADER_LENGTH + 15] = (byte) (adpcm_decode_index.getValue() & 0xff);
				buffer[HEADER_LENGTH + 16] = (byte) 0;
				mAVIRecorder.addAudio(buffer, HEADER_LENGTH + 13, (int) length + 4);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		adpcm_decode(av_r_data.mutableBytes(), HEADER_LENGTH + 17, (int) length, buf, adpcm_decode_sample,
				adpcm_decode_index);
		
		Integer chunk_t = (int) t;
		
		int now_time = times(null);
		
		if (local_start_tick == 0) {
			// calculate average correspondence delay
			local_start_tick = (Integer.parseInt(audio_buffer_time) / 10) + now_time;
			camera_start_tick = tick;
		}
		
		// correspondence camera_tick to local tick
		Integer chunk_tick = (int) (local_start_tick + tick - camera_start_tick);

		NSData chunk_data = NSData.dataWithBytes(buf, 0, nPlayBufLen);
		NSDictionary params = new NSDictionary();
		params.put("t", chunk_t);
		params.put("tick", chunk_tick);
		params.put("data", chunk_data);
		
		NSNotificationCenter.defaultCenter().postNotification(IPCamera_Audio_Notification,
				this, params);
	}
	
	/**
	 * Same framing as add_op_packet, tagged MO_V, on the av stream.
	 */
	protected void add_av_packet(short command, byte[] content,
			int content_length) {
		byte[] header = new byte[HEADER_LENGTH];
		int ret;

		LibcMisc.memset(header, 0, HEADER_LENGTH);
		LibcMisc.memcpy(header, 0, MO_V, 0, 4);
		LibcMisc.memcpy(header, 4, command, 2);
		LibcMisc.memcpy(header, HEADER_LENGTH - 8, content_length, 4);

		av_w_data.appendBytes(header, HEADER_LENGTH);
		if (content_length > 0) {
			av_w_data.appendBytes(content, content_length);
		}

		if (CFStream.CFWriteStreamCanAcceptBytes(av_w_stream)) {
			ret = CFStream.CFWriteStreamWrite(av_w_stream, av_w_data
					.mutableBytes(), av_w_data.length());
			if (ret > 0) {
				av_w_data.replaceBytesInRange(NSRange.MakeNsRange(0, ret), null, 0);
			}
		}
	}

	/**
	 * Clearing local_start_tick lets the next chunk set a new time base.
	 */
	protected void start_audio_play() {

		local_start_tick = 0;// clear tick for next playing
	}

	protected void stop_audio_play() {
		local_start_tick = 0;// clear tick for next playing
	}

	/**
	 * One callback for all four streams; the event goes to the op or av handler by which stream
	 * sent it. Exceptions from the handlers end here.
	 */
	public void excute(CFStream stream, int eventType, Object clientCallBackInfo) {
		try {

			if (stream.equals(op_r_stream) || stream.equals(op_w_stream)) {
				op_stream_callback(eventType);
			} else if (stream.equals(av_r_stream) || stream.equals(av_w_stream)) {
				av_stream_callback(eventType);
			}
		} catch (Exception e) {
		}
	}

	// resolves the camera host off the run loop thread
	class DnsResolveThread extends Thread {
		IpCamera camera;

		public DnsResolveThread(IpCamera camera) {
			this.camera = camera;
		}

		@Override
		public void run() {
			camera.camera_status = CAMERA_STATUS.DNSRESOLVING;

			NSDictionary params = new NSDictionary("status",
					IpCamera.this.camera_status);
			NSNotificationCenter.defaultCenter().postNotification(IPCamera_CameraStatusChanged_Notification,
					IpCamera.this, params);

			camera.endpoint = new InetSocketAddress(camera.getHost(), Integer
					.parseInt(camera.getPort()));
		}
	}
}
