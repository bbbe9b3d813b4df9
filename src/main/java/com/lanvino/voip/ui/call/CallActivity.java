package com.lanvino.voip.ui.call;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.voip.ui.call.misc.ECallScreenList;

/**
 * The call UI: the calls in progress, on the coordinator for phones or for tablets.
 */
public class CallActivity extends AbstractActivity {

	/** The action of the intent that shows the call UI. */
	public static final String ACTION_ACTIVE_CALL = "com.lanvino.voip.action.ACTIVE_CALL";
	/** Extra: what asked for the call UI. */
	public static final String EXTRA_ORIGIN = "ORIGIN";

	@NonNull
	@Override
	protected IScreenEnum getStartScreen() {
		return AndroidUtils.Screen.isTablet(this) ? ECallScreenList.TABLET_COORDINATOR : ECallScreenList.PHONE_COORDINATOR;
	}
}
