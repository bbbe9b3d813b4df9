/*
 * Phone call coordinator screen that opens the call mode chooser when its presenter fires
 * FIRE_TO_CALL_MODE_SCREEN. The event's bundle becomes the chooser's configuration, which supplies
 * the callee and the call flags.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.screens.CallPhoneCoordinatorScreen;
import com.lanvino.voip.ui.main.misc.EScreenList;

@Layout(R.layout.call_activity_coordinator_v2)
public class GenbandCallPhoneCoordinatorScreen extends CallPhoneCoordinatorScreen<GenbandCallPhoneCoordinatorPresenter>
{
	@NonNull
	@Override
	public Class<GenbandCallPhoneCoordinatorPresenter> getPresenterClass()
	{
		return GenbandCallPhoneCoordinatorPresenter.class;
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event)
	{
		// The base screen sees every event first. Only this presenter's own Events are handled
		// below.
		super.onPresenterEvent(event);
		if(event.getType() instanceof GenbandCallPhoneCoordinatorPresenter.Events)
		{
			GenbandCallPhoneCoordinatorPresenter.Events type = (GenbandCallPhoneCoordinatorPresenter.Events) event.getType();
			switch (type)
			{
				case FIRE_TO_CALL_MODE_SCREEN:
                    final Bundle data = (Bundle) event.getData();
					// A null bundle opens nothing, because the chooser needs the callee and flags
					// from it.
					if (data != null)
					{
						showScreenForResult(EScreenList.GENBAND_CALL_MODE_SCREEN, 8, data);
					}
					break;
			}
		}
	}
}
