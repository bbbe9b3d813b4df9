package com.lanvino.common.controller;

import static org.junit.Assert.assertEquals;

import com.lanvino.common.AppStartSupport;
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The app's background and foreground as the started Controller passes them on; runs in a JVM of its own (see pom). */
@RunWith(RobolectricTestRunner.class)
public class BriaApplicationBackgroundTest {

	@Test
	public void backgroundAndForegroundReachEveryController() throws Exception {
		AppStartSupport.startedApp();
		Controller controller = ControllerObservable.getObservable().blockingFirst();
		List<RCtrlBase<?, ?>> controllers = new ArrayList<>();
		for (Method getter : Controller.class.getMethods()) {
			if (getter.getParameterCount() == 0 && IRealCtrlBase.class.isAssignableFrom(getter.getReturnType())) {
				controllers.add((RCtrlBase<?, ?>) getter.invoke(controller));
			}
		}
		assertEquals(19, controllers.size());

		// reports settle for a second (a debounce on the computation scheduler's real clock) before they are passed on
		BackgroundOrForegroundObservable.INSTANCE.notify(BackgroundOrForegroundState.Foreground);
		AppStartSupport.await("every controller in the foreground",
				() -> controllers.stream().noneMatch(RCtrlBase::isAppInBackground));
		BackgroundOrForegroundObservable.INSTANCE.notify(BackgroundOrForegroundState.Background);
		AppStartSupport.await("every controller in the background",
				() -> controllers.stream().allMatch(RCtrlBase::isAppInBackground));
	}
}
