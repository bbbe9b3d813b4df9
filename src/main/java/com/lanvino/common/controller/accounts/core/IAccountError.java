package com.lanvino.common.controller.accounts.core;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Why an action on an account was refused, or why an account may not register.
 */
public interface IAccountError {

    /**
     * The action that met the error.
     */
    enum EAccountErrorSource {
        ActionCreate,
        ActionUpdate,
        ActionEnable,
        ActionDisable,
        ActionDelete
    }

    /**
     * The error told for the given account.
     */
    @NonNull
    String getMessage(@NonNull Context context, @NonNull AccountData accountData);
}
