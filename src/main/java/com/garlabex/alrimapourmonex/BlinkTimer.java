/*
 * Repeats a task on the main looper every half second until stopped, using a running flag that is
 * checked on every tick.
 */
package com.garlabex.alrimapourmonex;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop(); the screens
 * use it to blink the current time while playback is paused.
 */
public class BlinkTimer {

	private static final long INTERVAL = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!running) return;
			task.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	public void start() {
		// A second start() while running is ignored, so only one tick chain ever exists; the first
		// tick comes after half a second, not at once.
		if (running) return;
		running = true;
		handler.postDelayed(tick, INTERVAL);
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
