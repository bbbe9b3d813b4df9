package com.lanvino.common.controller.coordinatedevents;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.lanvino.common.util.Log;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Passes events from any part of the application to the one coordinator screen that listens.
 * Events are delivered on the main thread, in the order sent. An event sent while no listener is
 * set (e.g. between two screens) is held and delivered to the next listener.
 */
public class CoordinatedEventAggregator implements ICoordinatedEventAggregatorPublishSide, ICoordinatedEventAggregatorListenerSide {

	private static final String TAG = "CoordinatedEventAggregator";

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	// read and written on the main thread only
	private final Queue<Pair<CoordinatedEventType, Bundle>> mPending = new ArrayDeque<>();
	private CoordinatedEventListener mListener;

	@Override
	public void sendCoordinatedEvent(final CoordinatedEventType type, @Nullable final Bundle data) {
		mMainHandler.post(() -> {
			mPending.add(new Pair<>(type, data));
			deliver();
		});
	}

	@Override
	public void setCoordinatedEventListener(final CoordinatedEventListener listener) {
		runOnMain(() -> {
			mListener = listener;
			deliver();
		});
	}

	@Override
	public void removeCoordinatedEventListener(final CoordinatedEventListener listener) {
		runOnMain(() -> {
			if (mListener == listener) {
				mListener = null;
			}
		});
	}

	private void deliver() {
		while (mListener != null && !mPending.isEmpty()) {
			Pair<CoordinatedEventType, Bundle> event = mPending.remove();
			Log.d(TAG, "delivering " + event.first);
			mListener.onCoordinatedEvent(event.first, event.second);
		}
	}

	private void runOnMain(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			mMainHandler.post(runnable);
		}
	}
}
