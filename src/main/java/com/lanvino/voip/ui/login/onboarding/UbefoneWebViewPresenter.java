/*
 * Adds Ubefone-specific behaviour to the onboarding presenter. It reloads the configured URL when
 * navigation hits an id=undefined link, and it provides the credential and connectivity checks the
 * Ubefone screen uses before logging in automatically.
 */
package com.lanvino.voip.ui.login.onboarding;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;

public class UbefoneWebViewPresenter extends OnboardingWebViewPresenter {

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        if (url.contains("id=undefined")) {
            // Asks the screen to reload the configured URL, passing 100 as the third argument;
            // navigation itself is still not overridden.
            firePresenterEvent(Events.REFRESH_URL, getUrlToLoad(), 100);
        }
        return super.shouldOverrideUrlLoading(url);
    }

    Boolean canToTryLogin() {
        String username = mControllers.settings.getStr(ESetting.ProvisioningUsername);
        String password = mControllers.settings.getStr(ESetting.ProvisioningPassword);

        // Unlike attemptToLogIn, the server URL is not checked, so true here can still end in
        // attemptToLogIn returning false.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            return true;
        }
        return false;
    }

    Boolean networkAvailable() {
        // True for any connection type other than NONE.
        return BriaGraph.INSTANCE.getNetworkModule().getConnectionType() != INetworkObserver.ENetworkType.NONE;
    }
}
