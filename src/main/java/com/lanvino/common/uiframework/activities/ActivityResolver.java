/*
 * Redirects an incoming launch intent to the activity that should really open, based on whether
 * the app is ready, whether a setup wizard is pending, the login state and whether a call is
 * active. convertIntent first settles on a target class. It then builds a new intent for that
 * class carrying the chosen action, a flag for skipping the wizard, the target's simple name and
 * the original request, so the target can act on the original request later. The resolver is a
 * lazily created singleton and keeps no state of its own.
 */
package com.lanvino.common.uiframework.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uireusable.wizard.WizardManager;
import com.lanvino.common.util.ControllersService;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;

import java.util.Objects;

public final class ActivityResolver {
    public static final String TAG = "ActivityResolver";
    public static final String ID_ACTIVITY_NAME = "ACTIVITY_NAME";
    public static final String ID_ORIGINAL_ACTION = "ORIGINAL_ACTION";
    public static final String ID_ORIGINAL_INTENT = "ORIGINAL_INTENT";
    public static final String ID_AVOID_WIZARD = "AVOID_WIZARD";
    public static final String ACTION_PREVIOUS_NOT_READY = "ACTION_PREVIOUS_NOT_READY";
    private static ActivityResolver mInstance;
    private static final Object mInitializerLock = new Object();

    /**
     * Creates the instance on first use. The second null check inside the lock stops two threads
     * that both saw null from each building an instance.
     */
    public static ActivityResolver get() {
        Log.d(TAG, "ActivityResolver");
        if (mInstance == null) {
            synchronized(mInitializerLock) {
                if (mInstance == null) {
                    mInstance = new ActivityResolver();
                }
            }
        }

        return mInstance;
    }

    private ActivityResolver() {
    }

    /**
     * Decision order: if the controllers are not available, the splash activity wins. Otherwise
     * the requested component is the first candidate. It is replaced by the wizard if one is
     * pending, or else by login when provisioning is on, the user is not logged in, and the
     * request is not CallActivity during a call. A main-activity result can still be sent to a
     * wizard or login screen that the presenter manager reports as unfinished. Every redirect sets
     * the not-ready action.
     */
    public Intent convertIntent(@NonNull Intent original, @Nullable Bundle savedInstanceState, @NonNull Context context) {
        String action = original.getAction();
        // The pending-wizard check is bypassed if the intent or the saved state asks for it, or if
        // the action is the active-call action.
        boolean avoidWizardAction = original.getBooleanExtra("AVOID_WIZARD", false);
        if (savedInstanceState != null) {
            avoidWizardAction = avoidWizardAction || savedInstanceState.getBoolean("AVOID_WIZARD");
        }

        avoidWizardAction = avoidWizardAction || Objects.equals(action, "com.lanvino.voip.action.ACTIVE_CALL");
        Class topActivity;
        // Settings, login and call state are read only when the controllers service exists and
        // neither Controllers nor Observables is destroyed. Otherwise the app is treated as not
        // ready.
        if (ControllersService.get() != null && !Controllers.isDestroyed() && !Observables.isDestroyed()) {
            boolean isWizardPending = !WizardManager.get(context, Controllers.get().settings).isEmpty();
            if (avoidWizardAction) {
                isWizardPending = false;
            }

            try {
                // The original intent must name an explicit component. An unknown class name falls
                // back to the main activity, which then also goes through the unfinished-screen
                // check below.
                topActivity = Class.forName(original.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                topActivity = ModuleClassFinder.instance.getMainActivityClass();
                Log.e(TAG, "convertIntent: failed to resolve component class", e);
            }

            boolean loginEnabled = Controllers.get().settings.getBool(ESetting.FeatureProvisioning);
            boolean userNotLoggedIn = Controllers.get().provisioning.getLoginState() != EProvisioningState.LoggedIn;
            boolean hasActiveCall = Controllers.get().phone.getCallCount() > 0;
            // A pending wizard or a required login takes precedence over the requested activity,
            // except that an ongoing call keeps the call screen reachable.
            if (isWizardPending) {
                topActivity = ModuleClassFinder.instance.getWizardActivityClass();
                action = "ACTION_PREVIOUS_NOT_READY";
            } else if (loginEnabled && userNotLoggedIn && (!topActivity.getSimpleName().equals("CallActivity") || !hasActiveCall)) {
                topActivity = ModuleClassFinder.instance.getLoginActivityClass();
                action = "ACTION_PREVIOUS_NOT_READY";
            }

            if (topActivity.equals(ModuleClassFinder.instance.getMainActivityClass())) {
                Optional<IScreenEnum> lastCachedScreen = BriaGraph.INSTANCE.getPresenterManager().getScreenWithUnfinishedBusiness();
                if (lastCachedScreen.getHasValue()) {
                    IScreenEnum lastScreen = lastCachedScreen.getValue();
                    // Matching is by substring of the enum's simple class name, so any screen enum
                    // whose class name contains EWizardScreenList or ELoginScreenList reopens that
                    // flow.
                    if (lastScreen.getClass().getSimpleName().contains("EWizardScreenList")) {
                        topActivity = ModuleClassFinder.instance.getWizardActivityClass();
                        action = "ACTION_PREVIOUS_NOT_READY";
                    } else if (lastScreen.getClass().getSimpleName().contains("ELoginScreenList")) {
                        topActivity = ModuleClassFinder.instance.getLoginActivityClass();
                        action = "ACTION_PREVIOUS_NOT_READY";
                    }
                }
            }
        } else {
            topActivity = ModuleClassFinder.instance.getSplashActivityClass();
            action = "ACTION_PREVIOUS_NOT_READY";
        }

        Intent cameBack = new Intent(context, topActivity);
        // The category is removed before any replacement below. It therefore only affects the
        // stored intent when no nested original is present.
        if (original.hasCategory("android.intent.category.LAUNCHER")) {
            original.removeCategory("android.intent.category.LAUNCHER");
        }

        cameBack.setAction(action);
        cameBack.putExtra("AVOID_WIZARD", avoidWizardAction);
        cameBack.putExtra("ACTIVITY_NAME", topActivity.getSimpleName());
        // If the incoming intent already carries an ORIGINAL_INTENT extra, as intents built here
        // do, a copy of that inner intent is stored instead. A redirected intent passed through
        // again then keeps one level of nesting, and ORIGINAL_ACTION reports the inner action.
        Intent originalIntent = (Intent)original.getParcelableExtra("ORIGINAL_INTENT");
        if (originalIntent != null) {
            original = new Intent(originalIntent);
        }

        cameBack.putExtra("ORIGINAL_ACTION", original.getAction());
        cameBack.putExtra("ORIGINAL_INTENT", original);
        return cameBack;
    }
}
