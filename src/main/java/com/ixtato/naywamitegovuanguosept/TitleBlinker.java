/*
 * Repeats a task on the main thread while running is set; each tick posts the next one.
 */
package com.ixtato.naywamitegovuanguosept;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every half second on the main looper between start() and stop().
 */
public class TitleBlinker {
	private static final long INTERVAL_MS = 500L;

	/**
	 * Bound to the main looper, so the runnable runs on the main thread whatever thread calls
	 * start.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// A tick that runs after stop has cleared the flag does nothing and posts no
			// successor.
			if (!running)
				return;
			runnable.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public TitleBlinker(Runnable runnable) {
		this.runnable = runnable;
	}

	public void start() {
		if (running)
			return;
		running = true;
		// The first run comes one interval after start, not at once. The early return above stops
		// a second start from posting a second chain of ticks.
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
