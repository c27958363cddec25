// Stand-in replacement for the outside com.misc library (not available): only what the app calls.
package com.misc.objc;

import java.io.Serializable;
import java.util.concurrent.ScheduledFuture;

/** A repeating timer that fires on the run loop thread until removed. */
public class CFRunLoopTimer implements Serializable {
	public interface CFRunLoopTimerCallBack {
		void timeout(CFRunLoopTimer timer, Object info);
	}

	private final transient long first;
	private final transient long interval;
	private final transient CFRunLoopTimerCallBack callback;
	private final transient Object info;
	private transient ScheduledFuture<?> future;
	private transient volatile boolean removed;

	private CFRunLoopTimer(long first, long interval, CFRunLoopTimerCallBack callback, Object info) {
		this.first = first;
		this.interval = interval;
		this.callback = callback;
		this.info = info;
	}

	/**
	 * first: ms before the first firing once added (0 or less: one interval); interval: ms between
	 * firings (0 or less: fire once); flags: unused.
	 */
	public static CFRunLoopTimer CFRunLoopTimerCreate(long first, long interval, int flags,
			CFRunLoopTimerCallBack callback, Object info) {
		return new CFRunLoopTimer(first, interval, callback, info);
	}

	public static void CFRunLoopAddTimer(CFRunLoop loop, CFRunLoopTimer timer, String mode) {
		synchronized (timer) {
			if (timer.future != null || timer.removed) {
				return;
			}
			long delay = timer.first > 0 ? timer.first : Math.max(timer.interval, 0);
			timer.future = loop.schedule(() -> {
				if (!timer.removed) {
					timer.callback.timeout(timer, timer.info);
				}
			}, delay, timer.interval);
		}
	}

	/** After this the timer never fires again. */
	public static void CFRunLoopRemoveTimer(CFRunLoop loop, CFRunLoopTimer timer, String mode) {
		synchronized (timer) {
			timer.removed = true;
			if (timer.future != null) {
				timer.future.cancel(false);
			}
		}
	}
}
