package com.lanvino.voip.ui.login;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;

/**
 * Logs in to the provisioning server whose URL the settings hold; the answer reaches
 * {@link LoginActivity}.
 */
public class LoginPresenter extends AbstractPresenter {

    String getStoredUsername() {
        return mControllers.settings.getStr(ESetting.ProvisioningUsername);
    }

    void logIn(String username, String password) {
        mControllers.provisioning.logIn(username, password, mControllers.settings.getStr(ESetting.ProvisioningServerUrl));
    }
}
