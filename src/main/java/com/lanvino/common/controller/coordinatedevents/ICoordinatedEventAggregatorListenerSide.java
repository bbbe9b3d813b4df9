package com.lanvino.common.controller.coordinatedevents;

public interface ICoordinatedEventAggregatorListenerSide {
	/** Replaces the current listener; events held while there was none are delivered to it. */
	void setCoordinatedEventListener(CoordinatedEventListener listener);

	/** Removes the listener if it is the current one; a listener set since stays. */
	void removeCoordinatedEventListener(CoordinatedEventListener listener);
}
