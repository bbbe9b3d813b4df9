package com.lanvino.voip.ui.login;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.IScreenEnum;

/**
 * The provisioning login. Its screens (ELoginScreenList) belong to the login part and are not
 * in this build yet, so it has no screen to start with.
 */
public class LoginActivity extends AbstractActivity {

	@NonNull
	@Override
	protected IScreenEnum getStartScreen() {
		throw new IllegalStateException("The login screens are not in this build");
	}
}
