package com.lanvino.common.controller.accounts.core;

/**
 * Errors of actions on accounts.
 */
public enum EAccountError {
    /** The account is not (or no longer) in storage. */
    AccountNotFound,
    /** No free slot, or the limit of accounts of this type is reached. */
    TooManyAccounts,
    /** The app is not licensed to use the account. */
    NotLicensed
}
