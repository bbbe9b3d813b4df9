package com.lanvino.common.controller.settings.acctemplates;

/**
 * Told when saved account templates change (for instance after provisioning).
 */
public interface IAccountTemplatesObserver {
    void onAccountTemplatesChanged();
}
