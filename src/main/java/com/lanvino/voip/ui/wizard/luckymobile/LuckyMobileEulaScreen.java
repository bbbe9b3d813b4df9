package com.lanvino.voip.ui.wizard.luckymobile;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.wizard.screens.EulaScreen;

/**
 * The Lucky Mobile licence agreement page: the agreement page as it is (declining still leaves).
 */
@Layout(R.layout.wizard_permission_layout)
public class LuckyMobileEulaScreen extends EulaScreen {
}
