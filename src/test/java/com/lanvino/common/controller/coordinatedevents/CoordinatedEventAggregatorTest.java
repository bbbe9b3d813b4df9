package com.lanvino.common.controller.coordinatedevents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CoordinatedEventAggregatorTest {

	private final List<String> mHeard = new ArrayList<>();

	private CoordinatedEventListener listener(String name) {
		return (type, data) -> mHeard.add(name + ":" + type + ":" + (data == null ? null : data.getString("SHOW_TOAST_KEY")));
	}

	/**
	 * A toast sent from a background thread while no coordinator screen listens (the wizard has
	 * unsubscribed, the main screen not yet subscribed) reaches the next screen on the main thread.
	 */
	@Test
	public void eventsWithoutListenerWaitForTheNextOne() throws InterruptedException {
		CoordinatedEventAggregator aggregator = new CoordinatedEventAggregator();
		CoordinatedEventListener wizard = listener("wizard");
		CoordinatedEventListener main = listener("main");
		aggregator.setCoordinatedEventListener(wizard);
		aggregator.removeCoordinatedEventListener(wizard);

		Bundle toast = new Bundle();
		toast.putString("SHOW_TOAST_KEY", "No numbers");
		Thread sender = new Thread(() -> aggregator.sendCoordinatedEvent(CoordinatedEventType.SHOW_TOAST_EVENT, toast));
		sender.start();
		sender.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, mHeard.size());

		aggregator.setCoordinatedEventListener(main);
		// a late remove by the screen that left must not drop the new listener
		aggregator.removeCoordinatedEventListener(wizard);
		aggregator.sendCoordinatedEvent(CoordinatedEventType.COLLAB_PIN_REQUIRED, null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("main:SHOW_TOAST_EVENT:No numbers", "main:COLLAB_PIN_REQUIRED:null"), mHeard);
	}
}
