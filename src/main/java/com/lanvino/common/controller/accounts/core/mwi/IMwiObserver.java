/*
 * Callback receiving the Account whose message-waiting count changed.
 */
package com.lanvino.common.controller.accounts.core.mwi;

import com.lanvino.common.controller.accounts.core.Account;

public interface IMwiObserver {

    void onMwiCountChanged(Account account);
}
