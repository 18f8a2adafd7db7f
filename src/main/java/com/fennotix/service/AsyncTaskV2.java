/*
 * Runs a callback sequence like Android's AsyncTask. execute calls onPreExecute, counts the task
 * as unfinished, then hands doInBackground to a shared pool. The result, or null after a failure,
 * is posted to the main looper, where onPostExecute runs and the count drops. The static counter
 * lets callers wait until all started background work has fully finished.
 */
package com.fennotix.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.fennotix.TinyApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's AsyncTask: {@link #onPreExecute()} runs on the caller's thread,
 * {@link #doInBackground(Object[])} on a worker thread of its own, {@link #onProgressUpdate(Object[])}
 * and {@link #onPostExecute(Object)} on the main thread. Downloads wait between retries, so the
 * workers come from a cached pool: no task ever waits for another one to finish.
 */
public abstract class AsyncTaskV2<Params, Progress, Result> {
	private static final String TAG = AsyncTaskV2.class.getName();

	/** Daemon workers, so a download that is retrying doesn't keep the process alive. */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(
			new ThreadFactoryBuilder().setNameFormat("AsyncTaskV2 #%d").setDaemon(true).build());

	/** Tasks started and not yet through their onPostExecute. */
	private static final AtomicInteger UNFINISHED_TASKS = new AtomicInteger();

	/**
	 * @return the number of tasks started whose onPostExecute has not finished yet; 0 once the
	 *         background work has settled
	 */
	public static int getUnfinishedTaskCount() {
		return UNFINISHED_TASKS.get();
	}

	/** Runs on a worker thread. */
	protected abstract Result doInBackground(Params... params);

	/** Runs on the caller's thread before the background work. */
	protected void onPreExecute() {
		if (TinyApplication.VERBOSE) Log.v(TAG, getClass().getName() + "#onPreExecute()");
	}

	/** Runs on the main thread with the result, which is null if doInBackground failed. */
	protected void onPostExecute(Result result) {
		if (TinyApplication.VERBOSE) Log.v(TAG, getClass().getName() + "#onPostExecute()");
	}

	/** Runs on the main thread, for each {@link #publishProgress(Object[])}. */
	protected void onProgressUpdate(Progress... values) {
		if (TinyApplication.VERBOSE) Log.v(TAG, getClass().getName() + "#onProgressUpdate()");
	}

	/** Called from doInBackground: hands the progress to onProgressUpdate on the main thread. */
	@SafeVarargs
	protected final void publishProgress(final Progress... values) {
		// A new Handler on the main looper can be created from the worker thread. The values array
		// reaches onProgressUpdate later and by reference, so changes made to its elements in the
		// meantime are seen.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onProgressUpdate(values);
			}
		});
	}

	/**
	 * Starts the task.
	 *
	 * @return this task
	 */
	@SafeVarargs
	public final AsyncTaskV2<Params, Progress, Result> execute(final Params... params) {
		// Runs before the task is counted or queued, so an exception here reaches the caller and
		// the task never starts.
		onPreExecute();
		// Bound to the main looper rather than the caller's, so results land on the main thread
		// whichever thread calls execute.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		// Counted before queueing, so the count never reads 0 while this task is queued or
		// running.
		UNFINISHED_TASKS.incrementAndGet();
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Result result = null;
				// Catching Throwable means a failing doInBackground still reaches onPostExecute,
				// with null, and the counter stays balanced.
				try {
					result = doInBackground(params);
				} catch (Throwable t) {
					Log.e(TAG, "Fail in " + AsyncTaskV2.this.getClass().getName() + "#doInBackground()", t);
				}
				final Result finalResult = result;
				// post returns false when the main looper is quitting; onPostExecute then never
				// runs, so the count has to be dropped here instead.
				boolean posted = mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							onPostExecute(finalResult);
						} finally {
							// In finally, so an exception thrown by onPostExecute still lowers the
							// count.
							UNFINISHED_TASKS.decrementAndGet();
						}
					}
				});
				if (!posted) {
					Log.e(TAG, "The main looper is gone, onPostExecute() dropped.");
					UNFINISHED_TASKS.decrementAndGet();
				}
			}
		});
		return this;
	}
}
