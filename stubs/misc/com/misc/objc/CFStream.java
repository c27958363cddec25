// Stand-in replacement for the outside com.misc library (not available): only what the app calls.
package com.misc.objc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A read and a write stream over one TCP connection. Opening connects on a background thread; a
 * reader thread buffers what arrives, so reads never block; writes block until sent. Events reach
 * the client on the run loop thread, only those it asked for, and none after the stream is closed.
 */
public class CFStream implements Serializable {
	public static final int kCFStreamEventOpenCompleted = 1;
	public static final int kCFStreamEventHasBytesAvailable = 2;
	public static final int kCFStreamEventCanAcceptBytes = 4;
	public static final int kCFStreamEventErrorOccurred = 8;
	public static final int kCFStreamEventEndEncountered = 16;

	private static final int CONNECT_TIMEOUT_MS = 10000;

	transient volatile Connection connection;
	transient volatile CFStreamClientCallBack client;
	transient volatile int events;
	transient volatile Object info;
	transient volatile CFRunLoop loop;
	transient volatile boolean opened;
	transient volatile boolean closed;

	CFStream() {
	}

	/** Ties readStream and writeStream to one connection to endpoint, made when either is opened. */
	public static void CFStreamCreatePairWithSocketToHost(Object alloc, InetSocketAddress endpoint,
			CFReadStream readStream, CFWriteStream writeStream) {
		Connection c = new Connection(endpoint, readStream, writeStream);
		c.r.connection = c;
		c.w.connection = c;
	}

	public static void CFReadStreamSetClient(CFReadStream stream, int streamEvents, CFStreamClientCallBack client,
			Object clientCallBackInfo) {
		stream.setClient(streamEvents, client, clientCallBackInfo);
	}

	public static void CFWriteStreamSetClient(CFWriteStream stream, int streamEvents, CFStreamClientCallBack client,
			Object clientCallBackInfo) {
		stream.setClient(streamEvents, client, clientCallBackInfo);
	}

	public static void CFReadStreamScheduleWithRunLoop(CFReadStream stream, CFRunLoop loop, String mode) {
		stream.loop = loop;
	}

	public static void CFWriteStreamScheduleWithRunLoop(CFWriteStream stream, CFRunLoop loop, String mode) {
		stream.loop = loop;
	}

	/** Returns at once; OpenCompleted or ErrorOccurred comes later on the run loop. */
	public static void CFReadStreamOpen(CFReadStream stream) {
		stream.open();
	}

	/** Returns at once; OpenCompleted then CanAcceptBytes, or ErrorOccurred, come later on the run loop. */
	public static void CFWriteStreamOpen(CFWriteStream stream) {
		stream.open();
	}

	/** Copies up to length buffered bytes; 0 if none has arrived, -1 after an error or once closed. */
	public static int CFReadStreamRead(CFReadStream stream, byte[] buffer, int length) {
		return CFReadStreamRead(stream, buffer, 0, length);
	}

	public static int CFReadStreamRead(CFReadStream stream, byte[] buffer, int offset, int length) {
		if (stream == null || stream.closed || stream.connection == null) {
			return -1;
		}
		return stream.connection.read(buffer, offset, length);
	}

	/** Sends all length bytes (blocking); returns length, 0 while not yet connected, -1 on error. */
	public static int CFWriteStreamWrite(CFWriteStream stream, byte[] buffer, int length) {
		if (stream == null || stream.closed || stream.connection == null) {
			return -1;
		}
		return stream.connection.write(buffer, length);
	}

	/** True once connected and opened, until closed or failed. */
	public static boolean CFWriteStreamCanAcceptBytes(CFWriteStream stream) {
		return stream != null && stream.opened && !stream.closed && stream.connection != null
				&& stream.connection.canWrite();
	}

	public static void CFReadStreamClose(CFReadStream stream) {
		if (stream != null) {
			stream.close();
		}
	}

	public static void CFWriteStreamClose(CFWriteStream stream) {
		if (stream != null) {
			stream.close();
		}
	}

	/** Closes the stream if still open. */
	public static void CFRelease(CFStream stream) {
		if (stream != null) {
			stream.close();
		}
	}

	void setClient(int streamEvents, CFStreamClientCallBack client, Object info) {
		this.events = streamEvents;
		this.info = info;
		this.client = client;
	}

	void open() {
		if (connection != null) {
			connection.open(this);
		} else if (!opened && !closed) {
			opened = true;
			post(kCFStreamEventErrorOccurred);
		}
	}

	void close() {
		if (connection != null) {
			connection.close(this);
		} else {
			closed = true;
		}
	}

	void post(int event) {
		CFRunLoop l = loop != null ? loop : CFRunLoop.CFRunLoopGetCurrent();
		l.post(() -> deliver(event));
	}

	void deliver(int event) {
		if (event == kCFStreamEventHasBytesAvailable && !connection.takeReadable()) {
			return;
		}
		CFStreamClientCallBack c = client;
		if (closed || !opened || c == null || (events & event) == 0) {
			return;
		}
		c.excute(this, event, info);
	}

	/** The socket shared by a read and a write stream. */
	private static final class Connection {
		final InetSocketAddress endpoint;
		final CFReadStream r;
		final CFWriteStream w;
		private final Object writeLock = new Object();
		private Socket socket;
		private boolean started, connected, failed, finished, eof, endSent, readPending;
		private byte[] buffer = new byte[8192];
		private int start, end; // unread bytes are buffer[start..end)

		Connection(InetSocketAddress endpoint, CFReadStream r, CFWriteStream w) {
			this.endpoint = endpoint;
			this.r = r;
			this.w = w;
		}

		synchronized void open(CFStream s) {
			if (s.opened || s.closed) {
				return;
			}
			s.opened = true;
			if (failed || finished) {
				s.post(kCFStreamEventErrorOccurred);
			} else if (connected) {
				opened(s);
			} else if (!started) {
				started = true;
				Thread t = new Thread(this::run, "CFStream " + endpoint);
				t.setDaemon(true);
				t.start();
			}
		}

		// connects, then reads until end of stream or error
		private void run() {
			Socket sock = new Socket();
			try {
				synchronized (this) {
					if (finished) {
						return;
					}
					socket = sock;
				}
				if (endpoint == null || endpoint.isUnresolved()) {
					throw new UnknownHostException(String.valueOf(endpoint));
				}
				sock.connect(endpoint, CONNECT_TIMEOUT_MS);
				synchronized (this) {
					if (finished) {
						return;
					}
					connected = true;
					if (r.opened) {
						opened(r);
					}
					if (w.opened) {
						opened(w);
					}
				}
				InputStream in = sock.getInputStream();
				byte[] chunk = new byte[8192];
				int n;
				while ((n = in.read(chunk)) >= 0) {
					synchronized (this) {
						append(chunk, n);
						signalReadable();
					}
				}
				synchronized (this) {
					eof = true;
					signalReadable();
				}
			} catch (IOException e) {
				fail();
			}
		}

		// called holding the lock
		private void opened(CFStream s) {
			s.post(kCFStreamEventOpenCompleted);
			if (s == w) {
				s.post(kCFStreamEventCanAcceptBytes);
			} else {
				signalReadable();
			}
		}

		// called holding the lock: queues HasBytesAvailable or EndEncountered for the read stream
		private void signalReadable() {
			if (!r.opened || r.closed || failed) {
				return;
			}
			if (end > start) {
				if (!readPending) {
					readPending = true;
					r.post(kCFStreamEventHasBytesAvailable);
				}
			} else if (eof && !endSent) {
				endSent = true;
				r.post(kCFStreamEventEndEncountered);
			}
		}

		// called holding the lock
		private void append(byte[] chunk, int n) {
			if (end + n > buffer.length) {
				System.arraycopy(buffer, start, buffer, 0, end - start);
				end -= start;
				start = 0;
				if (end + n > buffer.length) {
					byte[] bigger = new byte[Math.max(buffer.length * 2, end + n)];
					System.arraycopy(buffer, 0, bigger, 0, end);
					buffer = bigger;
				}
			}
			System.arraycopy(chunk, 0, buffer, end, n);
			end += n;
		}

		// on the loop, as a HasBytesAvailable event is delivered: whether it still has bytes to report
		synchronized boolean takeReadable() {
			readPending = false;
			return end > start;
		}

		synchronized int read(byte[] b, int off, int len) {
			if (failed) {
				return -1;
			}
			int n = Math.min(len, end - start);
			if (n <= 0) {
				return 0;
			}
			System.arraycopy(buffer, start, b, off, n);
			start += n;
			if (start == end) {
				start = end = 0;
			}
			signalReadable();
			return n;
		}

		int write(byte[] b, int len) {
			Socket sock;
			synchronized (this) {
				if (failed || finished) {
					return -1;
				}
				if (!connected) {
					return 0;
				}
				sock = socket;
			}
			if (len <= 0) {
				return 0;
			}
			try {
				synchronized (writeLock) {
					OutputStream out = sock.getOutputStream();
					out.write(b, 0, len);
					out.flush();
				}
				return len;
			} catch (IOException e) {
				fail();
				return -1;
			}
		}

		synchronized boolean canWrite() {
			return connected && !failed && !finished;
		}

		// reports ErrorOccurred to the opened streams, unless both were closed (then stays quiet)
		private synchronized void fail() {
			closeSocket();
			if (failed || finished) {
				return;
			}
			failed = true;
			if (r.opened) {
				r.post(kCFStreamEventErrorOccurred);
			}
			if (w.opened) {
				w.post(kCFStreamEventErrorOccurred);
			}
		}

		synchronized void close(CFStream s) {
			s.closed = true;
			if (finished || (r.opened && !r.closed) || (w.opened && !w.closed)) {
				return;
			}
			finished = true;
			closeSocket();
		}

		private void closeSocket() {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					// already gone
				}
			}
		}
	}
}
