package com.mellabex.library.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread once a delay has passed since the last request, so a burst of
 * requests (keystrokes, map moves) runs it only once.
 */
public class DelayedExecutioner {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mTask;
	private final int mDelayMs;
	private long mLastLocationTimestamp = 0;

	public DelayedExecutioner(Runnable task, int delayMs) {
		mTask = task;
		mDelayMs = delayMs;
	}

	/**
	 * Drops a run still waiting and schedules the task again after the delay.
	 */
	public void delayedExecute() {
		mLastLocationTimestamp = System.currentTimeMillis();
		mHandler.removeCallbacks(mTask);
		mHandler.postDelayed(mTask, mDelayMs);
	}

	/**
	 * Time of the latest request, in epoch milliseconds. Answers to older requests are stale.
	 */
	public long getLastLocationTimestamp() {
		return mLastLocationTimestamp;
	}
}
