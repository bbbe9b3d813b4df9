/*
 * Lists the call activity's screens, each tied to the class that draws it: CallActivity starts on
 * PHONE_COORDINATOR or TABLET_COORDINATOR by device size, and CallPhoneCoordinatorScreen then
 * opens CALL inside its own container.
 */
package com.lanvino.voip.ui.call.misc;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.voip.ui.call.screens.CallPhoneCoordinatorScreen;
import com.lanvino.voip.ui.call.screens.CallPhoneScreen;
import com.lanvino.voip.ui.call.screens.CallTabletCoordinatorScreen;

/**
 * The screens of the call activity: a coordinator (one for phones, one for tablets) that holds the
 * call screen.
 */
public enum ECallScreenList implements IScreenEnum {
	PHONE_COORDINATOR(CallPhoneCoordinatorScreen.class),
	TABLET_COORDINATOR(CallTabletCoordinatorScreen.class),
	/**
	 * The same call screen class is used whichever coordinator is in place.
	 */
	CALL(CallPhoneScreen.class);

	@NonNull
	private final Class<? extends AbstractScreen> mClass;

	ECallScreenList(@NonNull Class<? extends AbstractScreen> screenClass) {
		mClass = screenClass;
	}

	@NonNull
	@Override
	public Class<? extends AbstractScreen> getScreenClass() {
		return mClass;
	}

	@Nullable
	@Override
	public IScreenEnum getParent() {
		// Null for every constant, so none of these screens names a parent.
		return null;
	}

	@NonNull
	@Override
	public IScreenSetEnum getScreenSet() {
		// Every constant belongs to the GENERAL screen set.
		return EScreenSet.GENERAL;
	}
}
