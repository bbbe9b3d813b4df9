/*
 * Screens of the login activity, each entry naming its screen class. LoginActivity starts on one
 * of them and goes to LOGIN_SCREEN after a failed login. Every entry has no parent and belongs to
 * the general screen set.
 */
package com.lanvino.voip.ui.login.misc;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.voip.ui.login.LoginScreen;
import com.lanvino.voip.ui.login.onboarding.OnboardingWebViewScreen;
import com.lanvino.voip.ui.login.onboarding.UbefoneWebViewScreen;

/**
 * The screens of the login activity: the onboarding page (plain, or the variant that logs in by
 * itself with stored credentials) and the provisioning login.
 */
public enum ELoginScreenList implements IScreenEnum {
    /**
     * LoginActivity picks ONBOARDING when the onboarding URL setting is not empty,
     * UBEFONE_ONBOARDING when its brand check matches, and LOGIN_SCREEN otherwise.
     */
    ONBOARDING(OnboardingWebViewScreen.class),
    UBEFONE_ONBOARDING(UbefoneWebViewScreen.class),
    LOGIN_SCREEN(LoginScreen.class);

    @NonNull
    private final Class<? extends AbstractScreen> mClass;

    ELoginScreenList(@NonNull Class<? extends AbstractScreen> screenClass) {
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
        return null;
    }

    @NonNull
    @Override
    public IScreenSetEnum getScreenSet() {
        return EScreenSet.GENERAL;
    }
}
