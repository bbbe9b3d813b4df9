/*
 * Pairs an account error kind with where it came from and renders it as text naming the account as
 * user@domain; only NotLicensed draws on a string resource, while the other messages are fixed
 * English.
 */
package com.lanvino.common.controller.accounts.core;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.EAccountSetting;

/**
 * An error of an action on an account.
 */
public class AccountError implements IAccountError {

    private final EAccountError mError;
    private final EAccountErrorSource mSource;

    public AccountError(@NonNull EAccountError error, @NonNull EAccountErrorSource source) {
        mError = error;
        mSource = source;
    }

    @NonNull
    public EAccountError getError() {
        return mError;
    }

    @NonNull
    @Override
    public String getMessage(@NonNull Context context, @NonNull AccountData accountData) {
        // Read from the data passed in rather than stored here, so the same error can be worded
        // for whichever account it is shown with.
        String account = accountData.getStr(EAccountSetting.UserName) + "@" + accountData.getStr(EAccountSetting.Domain);
        switch (mError) {
            case NotLicensed:
                return context.getString(R.string.tLicenseErrorGeneric) + " (" + account + ")";
            case TooManyAccounts:
                return "No room for another account like " + account;
            case AccountNotFound:
            // Any kind without a case of its own reads as not found.
            default:
                return "Account " + account + " not found";
        }
    }

    @NonNull
    @Override
    public String toString() {
        return mError.name() + " (" + mSource.name() + ")";
    }
}
