// Stand-in replacement for the outside com.misc library (not available): only what the app calls.
package com.misc.objc;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The one run loop of the app: a single daemon thread, started lazily, that runs posted tasks,
 * timers and stream events in order. A task that throws is logged and the loop goes on.
 */
public class CFRunLoop {
	public static final String kCFRunLoopDefaultMode = "kCFRunLoopDefaultMode";

	private static CFRunLoop current;

	private final ScheduledThreadPoolExecutor executor;

	private CFRunLoop() {
		executor = new ScheduledThreadPoolExecutor(1, task -> {
			Thread thread = new Thread(task, "CFRunLoop");
			thread.setDaemon(true);
			return thread;
		});
	}

	/** The same loop whichever thread asks. */
	public static synchronized CFRunLoop CFRunLoopGetCurrent() {
		if (current == null) {
			current = new CFRunLoop();
		}
		return current;
	}

	/** Queues task to run on the loop thread after the work already queued. */
	public void post(Runnable task) {
		executor.execute(guard(task));
	}

	/** Runs task after delay ms, then every period ms if period > 0. */
	ScheduledFuture<?> schedule(Runnable task, long delay, long period) {
		if (period > 0) {
			return executor.scheduleWithFixedDelay(guard(task), delay, period, TimeUnit.MILLISECONDS);
		}
		return executor.schedule(guard(task), delay, TimeUnit.MILLISECONDS);
	}

	private static Runnable guard(Runnable task) {
		return () -> {
			try {
				task.run();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		};
	}
}
