package com.lanvino.voip.ui.wizard.luckymobile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.screens.DozeModeScreen;

/**
 * The Lucky Mobile battery optimisation page, without the skip button.
 */
@Layout(R.layout.wizard_permission_layout)
public class LuckyMobileDozeModeScreen extends DozeModeScreen {

	@Override
	public void onCreate(@Nullable Bundle config) {
		super.onCreate(config);
		// the brand makes this step mandatory: no skip
		mLeftButton.setVisibility(View.INVISIBLE);
	}
}
