package com.lanvino.voip.ui.main;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.main.misc.EScreenList;

/**
 * The launcher: the main screens, starting at the dialer.
 */
public class MainActivity extends AbstractActivity {

	@NonNull
	@Override
	protected IScreenEnum getStartScreen() {
		return EScreenList.DIALER;
	}
}
