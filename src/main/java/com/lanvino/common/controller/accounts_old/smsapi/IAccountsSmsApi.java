package com.lanvino.common.controller.accounts_old.smsapi;

/**
 * The SMS API of the legacy accounts, available while SMS push is registered.
 */
public interface IAccountsSmsApi {
}
