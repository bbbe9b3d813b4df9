package com.lanvino.common.controller.accounts.core.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccountError;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.util.Log;

/**
 * The log of the accounts and their registration: the app's log, with every tag marked as an
 * accounts tag so that the registration story can be followed on its own.
 */
public final class AccountsLog {

    private static final String PREFIX = "Accounts.";

    private AccountsLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        Log.d(PREFIX + tag, msg, t);
    }

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(PREFIX + tag, msg, t);
    }

    /**
     * Logs what is known of an account: its identity, whether it is enabled, its state, error and
     * the state of each of its channels (no passwords).
     */
    public static void logAccountInfo(String tag, @NonNull Account account, Context context) {
        StringBuilder info = new StringBuilder("account ").append(account.getId())
                .append(' ').append(account.getIdentifier())
                .append(" type: ").append(account.getType())
                .append(" enabled: ").append(account.getBool(EAccountSetting.Enabled))
                .append(" temporary: ").append(account.isTemporary())
                .append(" state: ").append(account.getState());
        IAccountError error = account.getError();
        if (error != null && context != null) {
            info.append(" error: ").append(error.getMessage(context, account.getData()));
        }
        AbstractRegistrationManager manager = account.getRegistrationManager();
        if (manager != null) {
            for (AbstractRegistrationManager.RegistrationChannelId id : manager.getChannelIds()) {
                info.append(", ").append(id).append(": ").append(manager.getChannelState(id.getChannel(), id.getId()) == null
                        ? "none" : manager.getChannelState(id.getChannel(), id.getId()).getName());
                if (manager.getError(id.getChannel(), id.getId()) != null) {
                    info.append(" (").append(manager.getError(id.getChannel(), id.getId())).append(')');
                }
            }
        }
        i(tag, info.toString());
    }
}
