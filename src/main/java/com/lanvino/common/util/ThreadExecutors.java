package com.lanvino.common.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application's shared threads. Light work (short tasks that must not wait behind long ones)
 * and heavy work (network, storage) run on separate pools; general work runs on its own single
 * thread, in the order given; foreground work runs on the main thread.
 */
public final class ThreadExecutors {

	private static final String TAG = "ThreadExecutors";

	private static final ExecutorService sWorkExecutor = Executors.newSingleThreadExecutor(factory("work"));
	private static final ExecutorService sLightWorkExecutor = Executors.newCachedThreadPool(factory("light"));
	private static final ExecutorService sHeavyWorkExecutor = Executors.newFixedThreadPool(2, factory("heavy"));
	private static final Handler sForegroundHandler = new Handler(Looper.getMainLooper());

	private ThreadExecutors() {
	}

	public static boolean scheduleWork(Runnable runnable) {
		return submit(sWorkExecutor, runnable);
	}

	/** @return false when the task was refused (it will not run) */
	public static boolean scheduleLightWork(Runnable runnable) {
		return submit(sLightWorkExecutor, runnable);
	}

	public static boolean scheduleHeavyWork(Runnable runnable) {
		return submit(sHeavyWorkExecutor, runnable);
	}

	/** Runs on the main thread, after the tasks already posted there. */
	public static boolean scheduleForegroundWork(Runnable runnable) {
		return sForegroundHandler.post(runnable);
	}

	public static boolean scheduleForegroundWork(Runnable runnable, long delayMs) {
		return sForegroundHandler.postDelayed(runnable, delayMs);
	}

	private static boolean submit(ExecutorService executor, Runnable runnable) {
		try {
			executor.execute(runnable);
			return true;
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "task rejected", e);
			return false;
		}
	}

	private static ThreadFactory factory(final String name) {
		final AtomicInteger count = new AtomicInteger();
		return runnable -> {
			Thread thread = new Thread(runnable, "ThreadExecutors-" + name + "-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
	}
}
