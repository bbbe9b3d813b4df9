/*
 * Phone call coordinator presenter that turns the GENBAND_REQUEST_DIALOG coordinated event into
 * FIRE_TO_CALL_MODE_SCREEN, so the screen can open the call mode chooser.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.voip.ui.call.presenters.CallPhoneCoordinatorPresenter;

public class GenbandCallPhoneCoordinatorPresenter extends CallPhoneCoordinatorPresenter
{
	@Override
	public void onCoordinatedEvent(CoordinatedEventType type, @Nullable Bundle data)
	{
		// The base presenter handles each event first. The bundle is then forwarded unchanged and
		// may be null.
		super.onCoordinatedEvent(type, data);
        switch (type)
		{
			case GENBAND_REQUEST_DIALOG:
				firePresenterEvent(Events.FIRE_TO_CALL_MODE_SCREEN, data);
				break;
		}
	}

    public enum Events implements IPresenterEventTypeEnum{
        FIRE_TO_CALL_MODE_SCREEN
    }
}
