/*
 * Tablet call coordinator screen bound to GenbandCallTabletCoordinatorPresenter. It keeps the base
 * class's event handling and adds one reaction: when the presenter fires FIRE_TO_CALL_MODE_SCREEN
 * with a Bundle, it opens the Genband call mode screen for a result.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.screens.CallTabletCoordinatorScreen;
import com.lanvino.voip.ui.main.misc.EScreenList;

@Layout(R.layout.call_activity_coordinator_v2)
public class GenbandCallTabletCoordinatorScreen
		extends CallTabletCoordinatorScreen<GenbandCallTabletCoordinatorPresenter> {

	@Override
	@NonNull
	public Class<GenbandCallTabletCoordinatorPresenter> getPresenterClass() {
		return GenbandCallTabletCoordinatorPresenter.class;
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent presenterEvent) {
		super.onPresenterEvent(presenterEvent);
		if (presenterEvent.getType() instanceof GenbandCallTabletCoordinatorPresenter.Events) {
			GenbandCallTabletCoordinatorPresenter.Events event = (GenbandCallTabletCoordinatorPresenter.Events) presenterEvent.getType();

			switch (event) {
				case FIRE_TO_CALL_MODE_SCREEN:
					// The event data is cast to Bundle. A null payload opens nothing, so the
					// presenter must attach arguments for the mode screen to appear.
					Bundle bundle = (Bundle) presenterEvent.getData();
					if (bundle != null) {
						showScreenForResult(EScreenList.GENBAND_CALL_MODE_SCREEN, 8, bundle);
					}
					break;
			}
		}
	}
}
