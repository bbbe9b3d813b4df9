package com.lanvino.common.controller.accounts.core;

/**
 * Told once every account's registration is settled for shutdown (see IAccounts.prepareShutdown).
 */
public interface IAccountsShutdownReadyListener {
    void onReadyToShutdown();
}
