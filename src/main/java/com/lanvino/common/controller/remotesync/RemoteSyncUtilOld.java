/*
 * Keeps sync timers and a started flag in static fields shared across the process, along with
 * helpers for the feature setting and account eligibility. setTimer(key) maps the key to a
 * main-thread runnable that removes it after 10 seconds. As a result, contains(key) is true only
 * within that window, or until removeTimer or removeAllRunnables runs. setTimer() sets
 * isAlreadyStarted and schedules its reset. initialize() must run first, because every timer
 * method uses the handler and map it creates.
 */
package com.lanvino.common.controller.remotesync;

import android.os.Handler;
import android.os.Looper;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;

import java.util.HashMap;
import java.util.Map;

public class RemoteSyncUtilOld {

    private static Handler handler;
    private static Map<String, Runnable> runnables;
    private static boolean isAlreadyStarted;
    private static Runnable resetRunnable;

    public static void initialize() {
        handler = new Handler(Looper.getMainLooper());
        runnables = new HashMap<>();
    }

    /**
     * Registers a timer for the given key that drops it from the pending map after 10 seconds.
     */
    public static void setTimer(final String key) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // When the delay passes, the entry removes itself, which ends the window in which
                // contains() reports the key.
                Runnable removedRunnable = runnables.remove(key);
                if (removedRunnable != null) {
                    handler.removeCallbacks(removedRunnable);
                }
            }
        };

        // Reusing a key cancels the earlier runnable, so only the newest delay applies.
        Runnable previous = runnables.put(key, r);
        if (previous != null) {
            handler.removeCallbacks(previous);
        }
        handler.postDelayed(r, 10000); // delay 10 seconds
    }

    /**
     * Marks a sync as started and clears the flag again after 10 seconds.
     */
    public static void setTimer() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                isAlreadyStarted = false;
            }
        };

        isAlreadyStarted = true;
        // Each call replaces the pending reset, so the flag clears 10 seconds after the latest call.
        if (resetRunnable != null) {
            handler.removeCallbacks(resetRunnable);
        }
        resetRunnable = r;
        handler.postDelayed(r, 10000);
    }

    public static void removeTimer(String key) {
        Runnable removedRunnable = runnables.remove(key);
        if(removedRunnable != null) {
            handler.removeCallbacks(removedRunnable);
        }
    }

    public static boolean contains(String key) {
        return runnables.containsKey(key);
    }

    public static void removeAllRunnables() {
        // Clearing all handler callbacks also drops a pending flag reset, so isAlreadyStarted
        // stays as it is until something sets it again.
        handler.removeCallbacksAndMessages(null);
        runnables.clear();
    }

    public static boolean isAlreadyStarted() {
        return isAlreadyStarted;
    }

    public static void setIsAlreadyStarted(boolean isAlreadyStarted) {
        RemoteSyncUtilOld.isAlreadyStarted = isAlreadyStarted;
    }

    public static boolean checkFeature() {
        return Controllers.get().settings.getBool(ESetting.FeatureRemoteSync);
    }

    public static boolean remoteSyncEnabled(Account account) {
        // Unlike RemoteSyncUtil.remoteSyncEnabled, push notifications do not count here: only the
        // account's own remote sync setting qualifies, with the account registered and the global
        // feature on, and a null account gives false.
        return account != null && account.getState() == ERegistrationState.Registered &&
                checkFeature() &&
                account.getBool(EAccountSetting.RemoteSyncEnabled);
    }

}
