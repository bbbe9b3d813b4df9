package com.lanvino.voip.ui.wizard;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList;

/**
 * The first-run and upgrade wizard: its coordinator screen walks the pending pages, then opens
 * what was first asked for.
 */
public class WizardActivity extends AbstractActivity {

	@NonNull
	@Override
	protected IScreenEnum getStartScreen() {
		return EWizardScreenList.WIZARD_COORDINATOR;
	}
}
