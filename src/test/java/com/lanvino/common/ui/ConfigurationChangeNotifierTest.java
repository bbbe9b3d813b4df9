/*
 * Attaches two weak observers to the shared configuration notifier and sends three orientation
 * changes. One observer detaches itself from inside its own callback, and the other is attached
 * twice and later detached once. The recorded strings show who heard each change and in what
 * order.
 */
package com.lanvino.common.ui;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigurationChangeNotifierTest {

	/** Observers hear each change in attach order; one that detaches while notified misses only later ones. */
	@Test
	public void observersHearChangesUntilTheyDetach() {
		List<String> heard = new ArrayList<>();
		// An anonymous class rather than a lambda, because it needs this to detach itself.
		ConfigurationChangeNotifier.IObserver once = new ConfigurationChangeNotifier.IObserver() {
			@Override
			public void accept(Configuration newConfig) {
				heard.add("once:" + newConfig.orientation);
				// Detaching during notification; the expected list shows that it still hears the
				// current change but none after.
				ConfigurationChangeNotifier.INSTANCE.getObservable().detachObserver(this);
			}
		};
		ConfigurationChangeNotifier.IObserver always = newConfig -> heard.add("always:" + newConfig.orientation);
		ConfigurationChangeNotifier.INSTANCE.getObservable().attachWeakObserver(once);
		ConfigurationChangeNotifier.INSTANCE.getObservable().attachWeakObserver(always);
		// A second attach of the same observer; the expected list has one "always" entry per
		// change, so it is delivered once.
		ConfigurationChangeNotifier.INSTANCE.getObservable().attachWeakObserver(always);

		ConfigurationChangeNotifier.INSTANCE.notify(config(Configuration.ORIENTATION_LANDSCAPE));
		ConfigurationChangeNotifier.INSTANCE.notify(config(Configuration.ORIENTATION_PORTRAIT));
		// One detach removes it entirely despite the two attaches, so the last change reaches
		// nobody.
		ConfigurationChangeNotifier.INSTANCE.getObservable().detachObserver(always);
		ConfigurationChangeNotifier.INSTANCE.notify(config(Configuration.ORIENTATION_LANDSCAPE));

		// LANDSCAPE is 2 and PORTRAIT is 1, so the first change gives "once:2" and "always:2", and
		// the second gives "always:1".
		assertEquals(List.of("once:2", "always:2", "always:1"), heard);
		// the observers are held weakly: keep them reachable until here
		Reference.reachabilityFence(once);
	}

	/**
	 * A configuration whose only field set is the orientation, which is all the observers read.
	 */
	private static Configuration config(int orientation) {
		Configuration configuration = new Configuration();
		configuration.orientation = orientation;
		return configuration;
	}
}
