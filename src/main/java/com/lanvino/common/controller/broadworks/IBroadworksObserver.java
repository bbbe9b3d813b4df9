package com.lanvino.common.controller.broadworks;

/**
 * Told by {@link BroadworksModule} when the enterprise directory has been reloaded.
 */
public interface IBroadworksObserver {
	void onBWContactListUpdated();
}
