/*
 * Stand-in for the IP camera device, for tests and runs, on loopback only.
 *
 * It answers the protocol the app speaks (as IpCamera, SearchCamera and
 * CameraProperty write and parse it): one TCP port on 127.0.0.1 serves the
 * "MO_O" command connection, the "MO_V" media connection and plain HTTP
 * ("GET "); UDP 127.0.0.1:10000 answers both search formats. Video frames,
 * snapshots and the audio tone are drawn and encoded here at run time.
 * It never binds or sends to anything but 127.0.0.1. JDK only.
 *
 * Use: cam = new StandInCamera(id, user, pwd); cam.start(answerSearch) (false:
 * no search answering, so UDP 10000 stays free); cam.port(); ...; cam.stop().
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class StandInCamera {
	static final int HDR = 23;			// header: magic(4), short command LE at 4, int length LE at 15
	static final int SEARCH_PORT = 10000;
	static final byte[] LOOPBACK = { 127, 0, 0, 1 };
	static final byte[] B4 = { (byte) 0xB4, (byte) 0x9A, 0x70, 0x4D };

	// IMA ADPCM tables as the app uses them
	static final int[] INDEX_ADJUST = { -1, -1, -1, -1, 2, 4, 6, 8 };
	static final int[] STEP_TABLE = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
			50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371,
			408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272,
			2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
			12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

	// seven-segment bits per digit, segments a b c d e f g = bit 0..6
	static final int[] SEGMENTS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };

	private final String id;
	private final String user;
	private final String pwd;

	private final List<String> events = new ArrayList<>();
	private final List<Session> sessions = new ArrayList<>();
	private final Set<Closeable> open = new HashSet<>();
	private final List<Thread> threads = new ArrayList<>();
	private final ByteArrayOutputStream talkData = new ByteArrayOutputStream();
	private final AtomicInteger talkPackets = new AtomicInteger();
	private volatile int talkTime;
	private final AtomicInteger nextLink = new AtomicInteger((int) (System.nanoTime() & 0xFFFF) << 8);

	private volatile boolean running;
	private volatile long startNanos = System.nanoTime();
	private ServerSocket server;
	private DatagramSocket udp;
	private volatile int port;

	private volatile int resolution = 0x08;		// 0x02 160x120, 0x08 320x240, 0x20 640x480
	private volatile int brightness = 96;
	private volatile int contrast = 4;
	private volatile int mode = 0;
	private volatile int flip = 0;				// bit 0 flip vertical, bit 1 mirror

	/** id: up to 24 ASCII chars; user and pwd: up to 12 (what the app's packets carry). */
	public StandInCamera(String id, String user, String pwd) {
		this.id = id;
		this.user = user;
		this.pwd = pwd;
	}

	/**
	 * Binds the TCP port (ephemeral, on 127.0.0.1) and, if answerSearch, UDP
	 * 127.0.0.1:10000 (BindException if another camera holds it). Restartable after stop().
	 */
	public synchronized void start(boolean answerSearch) throws IOException {
		if (running) {
			throw new IllegalStateException("already started");
		}
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
		ImageIO.setUseCache(false);
		InetAddress lo = InetAddress.getByAddress(LOOPBACK);
		startNanos = System.nanoTime();
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(lo, 0), 50);
		port = server.getLocalPort();
		udp = null;
		if (answerSearch) {
			try {
				udp = new DatagramSocket(new InetSocketAddress(lo, SEARCH_PORT));
			} catch (IOException e) {
				server.close();
				throw e;
			}
		}
		running = true;
		spawn("accept", this::acceptLoop);
		if (udp != null) {
			spawn("search", this::searchLoop);
		}
	}

	/** Closes every socket, frees both ports at once and waits for its threads to end. */
	public void stop() {
		List<Thread> toJoin;
		synchronized (this) {
			running = false;
			closeQuietly(server);
			closeQuietly(udp);
			synchronized (open) {
				open.forEach(StandInCamera::closeQuietly);
				open.clear();
			}
			synchronized (sessions) { sessions.clear(); }
			synchronized (threads) { toJoin = new ArrayList<>(threads); }
		}
		for (Thread t : toJoin) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** TCP port of the camera (0 before the first start). */
	public int port() { return port; }

	/** Flip as last set by the app. */
	public int flip() { return flip; }

	/** Copy of the events received so far, oldest first. */
	public List<String> events() {
		synchronized (events) { return new ArrayList<>(events); }
	}

	/** Polls until this exact event string has been received; false on timeout. */
	public boolean waitFor(String event, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!events().contains(event)) {
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	/** Number of talk packets received. */
	public int talkPackets() { return talkPackets.get(); }

	/** The time field (seconds) of the last talk packet received. */
	public int talkTime() { return talkTime; }

	/** All talk ADPCM payload bytes received, concatenated in order. */
	public byte[] talkAdpcm() {
		synchronized (talkData) { return talkData.toByteArray(); }
	}

	/** Sends alarm notify (25), type byte first (0 none, 1 motion, 2 trigger, 3 sound), to every verified session. */
	public void raiseAlarm(int type) {
		byte[] c = new byte[9];
		c[0] = (byte) type;
		broadcast(25, c);
	}

	public void clearAlarm() { raiseAlarm(0); }

	/** Decodes IMA ADPCM as the app does (from state 0/0, high nibble first): two samples per byte. */
	public static short[] decodeAdpcm(byte[] adpcm) {
		short[] out = new short[adpcm.length * 2];
		int sample = 0;
		int index = 0;
		for (int n = 0; n < out.length; n++) {
			int code = (n & 1) == 1 ? adpcm[n >> 1] & 0x0F : (adpcm[n >> 1] >> 4) & 0x0F;
			int step = STEP_TABLE[index];
			int delta = step * (code & 7) / 4 + step / 8;
			sample = Math.max(-32768, Math.min(32767, sample + ((code & 8) != 0 ? -delta : delta)));
			out[n] = (short) sample;
			index = Math.max(0, Math.min(88, index + INDEX_ADJUST[code & 7]));
		}
		return out;
	}

	// ---- TCP: one port, told apart by the first 4 bytes ----

	interface IoTask { void run() throws IOException; }

	private void spawn(String name, IoTask task) {
		Thread t = new Thread(() -> {
			try {
				task.run();
			} catch (IOException e) {
				// peer closed, or stop(): a normal end
			} finally {
				synchronized (threads) { threads.remove(Thread.currentThread()); }
			}
		}, "standin-" + name);
		t.setDaemon(true);
		synchronized (threads) {
			if (!running) {
				return;
			}
			threads.add(t);
		}
		t.start();
	}

	private void acceptLoop() throws IOException {
		while (running) {
			Socket s = server.accept();
			synchronized (open) {
				if (!running) {
					s.close();
					return;
				}
				open.add(s);
			}
			spawn("conn", () -> serve(s));
		}
	}

	private void serve(Socket s) throws IOException {
		try (s) {
			s.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] h = new byte[HDR];
			in.readFully(h, 0, 4);
			String magic = new String(h, 0, 4, StandardCharsets.ISO_8859_1);
			if (magic.equals("MO_O")) {
				command(s, in, h);
			} else if (magic.equals("MO_V")) {
				media(s, in, h);
			} else if (magic.equals("GET ")) {
				http(s, in);
			}
		} finally {
			synchronized (open) { open.remove(s); }
		}
	}

	/** Reads the content of the packet whose header is in h; null if the header is not sane. */
	private static byte[] content(DataInputStream in, byte[] h, String magic) throws IOException {
		int len = le(h).getInt(15);
		if (!new String(h, 0, 4, StandardCharsets.ISO_8859_1).equals(magic) || len < 0 || len > 65536) {
			return null;
		}
		byte[] c = new byte[len];
		in.readFully(c);
		return c;
	}

	/** One app camera's command connection, its streams and its media link. */
	class Session {
		final OutputStream out;
		volatile boolean verified, video, audio, talk;
		volatile int linkId;
		volatile Socket media;

		Session(Socket s) throws IOException {
			out = s.getOutputStream();
		}

		synchronized void send(int cmd, byte[] content) throws IOException {
			out.write(packet("MO_O", cmd, content));
			out.flush();
		}
	}

	private void command(Socket s, DataInputStream in, byte[] h) throws IOException {
		Session se = new Session(s);
		synchronized (sessions) { sessions.add(se); }
		try {
			in.readFully(h, 4, HDR - 4);
			byte[] c;
			while (running && (c = content(in, h, "MO_O")) != null) {
				handle(se, le(h).getShort(4) & 0xFFFF, c);
				in.readFully(h);
			}
		} finally {
			synchronized (sessions) { sessions.remove(se); }
			closeQuietly(se.media);
		}
	}

	private void handle(Session se, int cmd, byte[] c) throws IOException {
		switch (cmd) {
		case 0 -> {
			event("login");
			byte[] login = new byte[27];		// short result 0, then the id zero padded
			byte[] idBytes = id.getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(idBytes, 0, login, 2, idBytes.length);
			se.send(1, login);
		}
		case 2 -> {
			boolean ok = c.length >= 26 && field(c, 0).equals(user) && field(c, 13).equals(pwd);
			event(ok ? "verify ok" : "verify bad");
			se.verified = ok;
			se.send(3, new byte[] { (byte) (ok ? 0 : 1), 0 });
		}
		case 16 -> {
			event("params fetch");
			se.send(17, new byte[] { (byte) resolution, (byte) brightness, (byte) contrast, (byte) mode, 0, (byte) flip });
		}
		case 19 -> {
			if (c.length < 2) {
				return;
			}
			int val = c[1] & 0xFF;
			event("params set " + (c[0] & 0xFF) + " " + val);
			switch (c[0]) {
			case 0 -> resolution = val;
			case 1 -> brightness = val;
			case 2 -> contrast = val;
			case 3 -> mode = val;
			case 5 -> flip = val;
			default -> { }
			}
			broadcast(18, new byte[] { c[0], c[1] });
		}
		case 4 -> streamStart(se, 5, "video");
		case 8 -> streamStart(se, 9, "audio");
		case 11 -> streamStart(se, 12, "talk");
		case 6 -> { se.video = false; event("video end"); }
		case 10 -> { se.audio = false; event("audio end"); }
		case 13 -> { se.talk = false; event("talk end"); }
		case 14 -> event("decoder " + (c.length > 0 ? c[0] & 0xFF : -1));
		case 255 -> {
			event("keep alive");
			se.send(255, new byte[0]);	// so the app's 120 s read watchdog sees traffic
		}
		default -> event("unknown " + cmd);
		}
	}

	/** Answers short 0, plus a new 4-byte link id when none of the session's streams was on. */
	private void streamStart(Session se, int resp, String what) throws IOException {
		event(what + " start");
		byte[] c;
		synchronized (se) {
			boolean idle = !se.video && !se.audio && !se.talk;
			switch (what) {
			case "video" -> se.video = true;
			case "audio" -> se.audio = true;
			default -> se.talk = true;
			}
			if (idle) {
				closeQuietly(se.media);
				se.media = null;
				se.linkId = nextLink.incrementAndGet();
				c = le(new byte[6]).putInt(2, se.linkId).array();
			} else {
				c = new byte[2];
			}
		}
		se.send(resp, c);
	}

	private void broadcast(int cmd, byte[] c) {
		List<Session> all;
		synchronized (sessions) { all = new ArrayList<>(sessions); }
		for (Session se : all) {
			try {
				if (se.verified) {
					se.send(cmd, c);
				}
			} catch (IOException e) {
				// that session is going away
			}
		}
	}

	private void media(Socket s, DataInputStream in, byte[] h) throws IOException {
		in.readFully(h, 4, HDR - 4);
		byte[] c = content(in, h, "MO_V");
		int linkId = c != null && c.length == 4 && le(h).getShort(4) == 0 ? le(c).getInt(0) : 0;
		Session se = null;
		synchronized (sessions) {
			for (Session x : sessions) {
				if (linkId != 0 && x.linkId == linkId) {
					se = x;
				}
			}
		}
		if (se == null) {
			event("media bad");
			return;
		}
		synchronized (se) {
			if (se.linkId != linkId) {
				return;
			}
			se.media = s;
		}
		event("media login");
		Session session = se;
		OutputStream out = s.getOutputStream();
		spawn("media-out", () -> pump(session, s, out));
		try {
			while (running) {
				in.readFully(h);
				if ((c = content(in, h, "MO_V")) == null) {
					return;
				}
				if (le(h).getShort(4) == 3 && c.length >= 17) {		// talk data
					int n = Math.max(0, Math.min(le(c).getInt(13), c.length - 17));
					synchronized (talkData) { talkData.write(c, 17, n); }
					talkPackets.incrementAndGet();
					talkTime = le(c).getInt(8);
				}
			}
		} finally {
			synchronized (se) {
				if (se.media == s) {		// the app closes its media link when its streams stop or fail
					se.media = null;
					se.video = se.audio = se.talk = false;
				}
			}
		}
	}

	/** Writes video (10 a second) and audio (every 40 ms) packets while those streams are on. */
	private void pump(Session se, Socket s, OutputStream out) throws IOException {
		long nextVideo = millis();
		long nextAudio = nextVideo;
		boolean audioOn = false;
		int seq = 0;
		long n = 0;
		int[] state = new int[2];		// encoder sample, index
		while (running && se.media == s) {
			long now = millis();
			if (se.video && now >= nextVideo) {
				byte[] jpeg = jpeg();
				ByteBuffer c = le(new byte[13 + jpeg.length]);
				c.putInt(0, tick()).putInt(4, seconds()).putInt(9, jpeg.length).position(13);
				c.put(jpeg);
				out.write(packet("MO_V", 1, c.array()));
				nextVideo = Math.max(nextVideo + 100, now - 1000);
			}
			if (se.audio && !audioOn) {
				state[0] = state[1] = seq = 0;
				nextAudio = now;
			}
			audioOn = se.audio;
			if (audioOn && now >= nextAudio) {
				short[] pcm = new short[320];		// 40 ms of a 500 Hz tone at 8000 Hz
				for (int i = 0; i < pcm.length; i++, n++) {
					pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 500 * n / 8000.0));
				}
				ByteBuffer c = le(new byte[180]);
				c.putInt(0, tick()).putInt(4, seq++).putInt(8, seconds()).putInt(13, 160);
				c.putShort(177, (short) state[0]).put(179, (byte) state[1]);		// state before this packet
				encodeAdpcm(pcm, c.array(), 17, state);
				out.write(packet("MO_V", 2, c.array()));
				nextAudio = Math.max(nextAudio + 40, now - 1000);
			}
			out.flush();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// ---- HTTP: snapshot and the "9299" page ----

	private void http(Socket s, DataInputStream in) throws IOException {
		StringBuilder head = new StringBuilder("GET ");
		int ch;
		while (!head.toString().endsWith("\r\n\r\n") && head.length() < 8192 && (ch = in.read()) != -1) {
			head.append((char) ch);
		}
		String[] words = head.toString().split("[ \r\n]+");
		String path = words.length > 1 ? words[1] : "";
		OutputStream out = s.getOutputStream();
		if (path.startsWith("/snapshot.cgi")) {
			String u = null;
			String p = null;
			for (String kv : path.substring(path.indexOf('?') + 1).split("&")) {
				if (kv.startsWith("user=")) {
					u = kv.substring(5);
				} else if (kv.startsWith("pwd=")) {
					p = kv.substring(4);
				}
			}
			if (matches(u, user) && matches(p, pwd)) {
				event("snapshot");
				reply(out, "200 OK", "image/jpeg", jpeg());
			} else {
				event("snapshot bad");
				reply(out, "401 Unauthorized", "text/plain", "401 Unauthorized\n".getBytes(StandardCharsets.US_ASCII));
			}
		} else if (path.equals("/") || path.startsWith("/?") || path.startsWith("/index")) {
			event("page");
			String html = "<html><head><title>" + id + "</title><script>\n"
					+ "location='http://127.0.0.1:" + port + "';\n"
					+ "</script></head><body>stand-in camera</body></html>\n";
			reply(out, "200 OK", "text/html", html.getBytes(StandardCharsets.US_ASCII));
		} else {
			reply(out, "404 Not Found", "text/plain", "404 Not Found\n".getBytes(StandardCharsets.US_ASCII));
		}
	}

	private static boolean matches(String got, String want) {
		try {
			return got != null && (got.equals(want) || URLDecoder.decode(got, "UTF-8").equals(want));
		} catch (IllegalArgumentException | IOException e) {
			return false;
		}
	}

	private static void reply(OutputStream out, String status, String type, byte[] body) throws IOException {
		String head = "HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	// ---- UDP search ----

	private void searchLoop() throws IOException {
		byte[] buf = new byte[512];
		while (running) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			udp.receive(p);
			int len = p.getLength();
			byte[] answer = null;
			if (!p.getAddress().isLoopbackAddress()) {
				continue;
			} else if (len >= 27 && new String(buf, 0, 4, StandardCharsets.ISO_8859_1).equals("MO_I") && buf[4] == 0 && buf[5] == 0) {
				event("search MO_I");
				answer = searchMoI();
			} else if (len >= 4 && buf[0] == B4[0] && buf[1] == B4[1] && buf[2] == B4[2] && buf[3] == B4[3] && (len < 5 || buf[4] == 0)) {
				event("search B4");
				answer = searchB4();
			}
			if (answer != null) {
				udp.send(new DatagramPacket(answer, answer.length, p.getAddress(), p.getPort()));
			}
		}
	}

	/** "MO_I" reply as IpCamera.SearchThread reads it: 23 + 64 bytes, id at 23, ip at 57, port big-endian at 85. */
	private byte[] searchMoI() {
		byte[] idBytes = id.getBytes(StandardCharsets.US_ASCII);
		ByteBuffer b = le(packet("MO_I", 1, new byte[64]));
		b.position(23);
		b.put(idBytes, 0, Math.min(idBytes.length, 33)).position(57);
		b.put(LOOPBACK).order(ByteOrder.BIG_ENDIAN).putShort(85, (short) port);
		return b.array();
	}

	/** B4 9A 70 4D 01 reply as SearchCamera.parse_search_result reads it. */
	private byte[] searchB4() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(B4, 0, 4);
		o.write(1);
		for (String f : new String[] { id, "0.0.0.1", "0.0.0.1", "stand-in" }) {	// id, firmware, web ui, alias
			byte[] bytes = f.getBytes(StandardCharsets.US_ASCII);
			o.write(bytes.length);
			o.write(bytes, 0, bytes.length);
		}
		byte[] mask = { (byte) 255, 0, 0, 0 };
		// current ip, current mask, dhcp off, ip, mask, gateway, dns1, dns2, port (little-endian), https off
		ByteBuffer tail = le(new byte[32]).put(LOOPBACK).put(mask).put((byte) 0).put(LOOPBACK).put(mask);
		tail.put(LOOPBACK).put(LOOPBACK).put(LOOPBACK).putShort((short) port).put((byte) 0);
		o.write(tail.array(), 0, 32);
		return o.toByteArray();
	}

	// ---- pictures and sound ----

	/** A JPEG at the current resolution: blue field, moving bar, red corner mark, frame number; flip applied. */
	private byte[] jpeg() {
		int w = resolution == 0x02 ? 160 : resolution == 0x20 ? 640 : 320;
		int h = w * 3 / 4;
		int frame = (int) (millis() / 100);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		if ((flip & 1) != 0) {		// flip vertical
			g.transform(new AffineTransform(1, 0, 0, -1, 0, h));
		}
		if ((flip & 2) != 0) {		// mirror
			g.transform(new AffineTransform(-1, 0, 0, 1, w, 0));
		}
		g.setColor(new Color(30, 70, 120));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(240, 160, 40));
		g.fillRect(frame * (w / 40) % w, 0, w / 16, h);
		g.setColor(Color.RED);
		g.fillRect(0, 0, w / 10, w / 10);
		g.setColor(Color.WHITE);
		String digits = Integer.toString(frame);
		int size = h / 6;
		for (int i = 0; i < digits.length(); i++) {
			drawDigit(g, digits.charAt(i) - '0', w / 8 + i * size * 3 / 4, h - size * 2, size);
		}
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", o);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return o.toByteArray();
	}

	/** Seven-segment digit (no fonts needed). */
	private static void drawDigit(Graphics2D g, int d, int x, int y, int size) {
		int w = size / 2;
		int t = Math.max(1, size / 8);
		int[][] rects = { { x, y, w, t }, { x + w - t, y, t, w }, { x + w - t, y + w, t, w },
				{ x, y + size - t, w, t }, { x, y + w, t, w }, { x, y, t, w }, { x, y + w - t / 2, w, t } };
		for (int i = 0; i < 7; i++) {
			if ((SEGMENTS[d] & (1 << i)) != 0) {
				g.fillRect(rects[i][0], rects[i][1], rects[i][2], rects[i][3]);
			}
		}
	}

	/** The app's adpcm_encode: state[0] sample and state[1] index in and out; high nibble first. */
	static void encodeAdpcm(short[] pcm, byte[] out, int off, int[] state) {
		int pre = state[0];
		int index = state[1];
		for (int n = 0; n < pcm.length; n++) {
			int delta = pcm[n] - pre;
			int sign = delta < 0 ? 8 : 0;
			int code = Math.min(7, 4 * Math.abs(delta) / STEP_TABLE[index]);
			delta = STEP_TABLE[index] * code / 4 + STEP_TABLE[index] / 8;
			pre = Math.max(-32768, Math.min(32767, pre + (sign > 0 ? -delta : delta)));
			index = Math.max(0, Math.min(88, index + INDEX_ADJUST[code]));
			if ((n & 1) == 1) {
				out[off + (n >> 1)] |= (byte) (code | sign);
			} else {
				out[off + (n >> 1)] = (byte) ((code | sign) << 4);
			}
		}
		state[0] = pre;
		state[1] = index;
	}

	// ---- small helpers ----

	/** Header (magic, short command LE at 4, int content length LE at 15), then the content. */
	static byte[] packet(String magic, int cmd, byte[] content) {
		ByteBuffer b = le(new byte[HDR + content.length]);
		b.put(magic.getBytes(StandardCharsets.ISO_8859_1)).putShort(4, (short) cmd).putInt(15, content.length).position(HDR);
		b.put(content);
		return b.array();
	}

	static ByteBuffer le(byte[] a) { return ByteBuffer.wrap(a).order(ByteOrder.LITTLE_ENDIAN); }

	/** Zero-terminated ASCII string of at most 13 bytes at off. */
	static String field(byte[] c, int off) {
		int end = off;
		while (end < off + 13 && end < c.length && c[end] != 0) {
			end++;
		}
		return new String(c, off, end - off, StandardCharsets.US_ASCII);
	}

	private void event(String e) {
		synchronized (events) { events.add(e); }
	}

	private long millis() { return (System.nanoTime() - startNanos) / 1_000_000L; }

	/** 10 ms units since start. */
	private int tick() { return (int) (millis() / 10); }

	private static int seconds() { return (int) (System.currentTimeMillis() / 1000); }

	private static void closeQuietly(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
	}
}
