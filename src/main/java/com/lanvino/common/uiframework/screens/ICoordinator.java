package com.lanvino.common.uiframework.screens;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Moves between screens: {@code flow(bundle).goTo(screen)} shows a screen with the bundle as its
 * configuration, {@code flow().goUp()} leaves the current one.
 */
public interface ICoordinator {

	interface Flow {
		@NonNull
		Flow withBundle(@Nullable Bundle bundle);

		void goTo(@NonNull IScreenEnum screen);

		void goUp();
	}

	@NonNull
	Flow flow();

	@NonNull
	Flow flow(@Nullable Bundle bundle);
}
