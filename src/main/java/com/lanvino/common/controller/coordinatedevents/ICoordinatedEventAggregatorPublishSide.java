package com.lanvino.common.controller.coordinatedevents;

import android.os.Bundle;
import android.support.annotation.Nullable;

public interface ICoordinatedEventAggregatorPublishSide {
	/** May be called from any thread. */
	void sendCoordinatedEvent(CoordinatedEventType type, @Nullable Bundle data);
}
