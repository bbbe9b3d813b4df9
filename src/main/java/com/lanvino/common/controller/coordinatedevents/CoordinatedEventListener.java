/*
 * Callback that the event aggregator calls with each event and its optional bundle.
 */
package com.lanvino.common.controller.coordinatedevents;

import android.os.Bundle;
import android.support.annotation.Nullable;

public interface CoordinatedEventListener {
	/** Called on the main thread. */
	void onCoordinatedEvent(CoordinatedEventType type, @Nullable Bundle data);
}
