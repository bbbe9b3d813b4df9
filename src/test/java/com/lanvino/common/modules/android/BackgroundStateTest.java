/*
 * Checks that the app's component callbacks move the shared background/foreground stream to
 * Background only on a UI-hidden memory trim. The computation scheduler is swapped for a virtual
 * clock, and the clock is advanced between steps so that anything scheduled on it runs before the
 * next step.
 */
package com.lanvino.common.modules.android;

import static org.junit.Assert.assertEquals;

import android.content.ComponentCallbacks2;

import com.lanvino.common.BriaApplicationComponentCallbacks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BackgroundStateTest {

	@After
	public void resetSchedulers() {
		// Drops the scheduler handler set in the test, so later tests in the same JVM get real
		// computation schedulers again.
		RxJavaPlugins.reset();
	}

	/** Hiding the whole UI sends the app to the background; other trim levels and repeats change nothing. */
	@Test
	public void uiHiddenTrimSendsAppToBackgroundOnce() {
		TestScheduler time = new TestScheduler();
		// Every request for the computation scheduler now gets this one TestScheduler, so its work
		// runs only when the test advances time.
		RxJavaPlugins.setComputationSchedulerHandler(scheduler -> time);
		// Subscribing before the first notify lets the observer record every state from Foreground
		// on.
		TestObserver<BackgroundOrForegroundState> states = BackgroundOrForegroundObservable.INSTANCE.getObservable().test();
		BriaApplicationComponentCallbacks callbacks = new BriaApplicationComponentCallbacks();

		BackgroundOrForegroundObservable.INSTANCE.notify(BackgroundOrForegroundState.Foreground);
		time.advanceTimeBy(2, TimeUnit.SECONDS);
		// A low-memory trim while the UI still shows; the expected list proves it adds no state.
		callbacks.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		time.advanceTimeBy(2, TimeUnit.SECONDS);
		callbacks.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		// A repeated UI-hidden trim; the expected list holds a single Background.
		callbacks.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		time.advanceTimeBy(2, TimeUnit.SECONDS);

		assertEquals(List.of(BackgroundOrForegroundState.Foreground, BackgroundOrForegroundState.Background), states.values());
	}
}
