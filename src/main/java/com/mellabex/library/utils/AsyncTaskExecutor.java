package com.mellabex.library.utils;

import android.os.AsyncTask;

/**
 * Starts AsyncTasks on the shared thread pool, so a long task does not hold up the ones started
 * after it (AsyncTask.execute runs them one at a time).
 */
public class AsyncTaskExecutor {

	@SafeVarargs
	public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
