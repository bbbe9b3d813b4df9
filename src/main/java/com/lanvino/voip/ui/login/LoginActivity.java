package com.lanvino.voip.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.login.misc.ELoginScreenList;

/**
 * Where the activity resolver sends a start while provisioning is on and nobody is logged in:
 * the onboarding page, when the settings name one, then the provisioning login. Once logged in it
 * opens the activity first asked for (its ORIGINAL_INTENT extra), or the main activity, and
 * closes; a failed login shows the login screen with the error.
 */
public class LoginActivity extends AbstractActivity implements IProvisioningCtrlObserver {

    private static final String UBEFONE_BRAND = "Ubefone";

    @NonNull
    @Override
    protected IScreenEnum getStartScreen() {
        if (Utils.Brands.isBrand(this, UBEFONE_BRAND)) {
            return ELoginScreenList.UBEFONE_ONBOARDING;
        }
        return TextUtils.isEmpty(Controllers.get().settings.getStr(ESetting.UrlToOnboardingWebPage))
                ? ELoginScreenList.LOGIN_SCREEN : ELoginScreenList.ONBOARDING;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            Observables.get().provisioning.attachWeakObserver(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (!Observables.isDestroyed()) {
            Observables.get().provisioning.detachObserver(this);
        }
        super.onDestroy();
    }

    @Override
    public void onProvisioningStateChanged() {
        if (Controllers.get().provisioning.getLoginState() != EProvisioningState.LoggedIn) {
            return;
        }
        Intent original = getIntent().getParcelableExtra("ORIGINAL_INTENT");
        boolean toSelf = original == null || original.getComponent() == null
                || getClass().getName().equals(original.getComponent().getClassName());
        // The login flow is done: its screens (and their presenters) go first, or the resolver
        // would send the next activity back here as a flow left unfinished.
        getNewScreenManager().setActivityState(EActivityState.STOPPED, true);
        getNewScreenManager().setActivityState(EActivityState.DESTROYED, true);
        startActivity(toSelf ? new Intent(this, ModuleClassFinder.instance.getMainActivityClass()) : original);
        finish();
    }

    @Override
    public void onProvisioningError(ProvisioningError error) {
        Bundle config = new Bundle();
        config.putString(LoginScreen.KEY_ERROR, error.toString());
        getNewScreenManager().flow(config).goTo(ELoginScreenList.LOGIN_SCREEN);
    }
}
