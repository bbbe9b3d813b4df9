/*
 * Converts SDK integer constants into the app's account and presence enums, and presence statuses
 * back. mapAccountStatus folds an unregistered account with a reason into the failure statuses.
 * The two presence mappings are not inverses: several app statuses share one canned value, so a
 * round trip can change the status.
 */
package com.lanvino.common.sdkwrapper;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts_old.EAccountStatus;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.counterpath.sdk.pb.Account;
import com.counterpath.sdk.pb.Presence;

/**
 * Translations between SDK values and the app's types.
 */
public final class TypeMapping {

    private TypeMapping() {
    }

    /**
     * A SIP account status of the SDK, with its reason (0 none, 1 no network, 2 cellular data not
     * allowed), as a legacy account status.
     */
    @NonNull
    public static EAccountStatus mapAccountStatus(int status, int reason) {
        // The reason matters only for Unregistered, Failure and unlisted statuses; Registering
        // with any reason gives TryingToRegister.
        switch (status) {
            case Account.AccountStatus_Registered:
                return EAccountStatus.Registered;
            case Account.AccountStatus_Registering:
                return EAccountStatus.TryingToRegister;
            case Account.AccountStatus_Refreshing:
                return EAccountStatus.Refreshing;
            case Account.AccountStatus_WaitingToRegister:
                return EAccountStatus.WaitingToRegister;
            case Account.AccountStatus_Unregistering:
                return EAccountStatus.Unregistering;
            case Account.AccountStatus_Unregistered:
                // Reason 0 is a plain unregister; any other reason falls through into the failure
                // branch below, so Unregistered with reason 1 gives FailedNoNetwork.
                if (reason == 0) {
                    return EAccountStatus.Unregistered;
                }
                // unregistered for a reason: a failure
            case Account.AccountStatus_Failure:
            // Failure and any unlisted status end here and are told apart by reason alone: 1 gives
            // FailedNoNetwork, 2 gives FailedCellDataNotAllowed, and any other value, 0 included,
            // gives Failed.
            default:
                return reason == 1 ? EAccountStatus.FailedNoNetwork
                        : reason == 2 ? EAccountStatus.FailedCellDataNotAllowed
                        : EAccountStatus.Failed;
        }
    }

    /**
     * A canned presence status received from the SDK.
     */
    @NonNull
    public static EPresenceStatus mapCannedStatus(int cannedStatus) {
        switch (cannedStatus) {
            case Presence.CannedStatus_Available: return EPresenceStatus.Available;
            case Presence.CannedStatus_Busy: return EPresenceStatus.Busy;
            case Presence.CannedStatus_Away: return EPresenceStatus.Away;
            case Presence.CannedStatus_OnThePhone: return EPresenceStatus.OnThePhone;
            case Presence.CannedStatus_DoNotDisturb: return EPresenceStatus.DoNotDisturb;
            case Presence.CannedStatus_AppearOffline: return EPresenceStatus.AppearOffline;
            case Presence.CannedStatus_Offline: return EPresenceStatus.Offline;
            case Presence.CannedStatus_BeRightBack: return EPresenceStatus.BeRightBack;
            case Presence.CannedStatus_OutToLunch: return EPresenceStatus.OutToLunch;
            case Presence.CannedStatus_OnVacation: return EPresenceStatus.OnVacation;
            case Presence.CannedStatus_Idle: return EPresenceStatus.Idle;
            // Any canned value without a case, the SDK's Other included, becomes Other.
            default: return EPresenceStatus.Other;
        }
    }

    /**
     * The canned status the SDK publishes for a presence status; statuses it has no canned value
     * for are published as Other, an offline one as Offline.
     */
    public static int mapPresenceStatus(@NonNull EPresenceStatus status) {
        // A null status throws NullPointerException at this switch. Connected is published as
        // Available and OnHoliday as OnVacation, so mapCannedStatus turns them back into Available
        // and OnVacation.
        switch (status) {
            case Available:
            case Connected: return Presence.CannedStatus_Available;
            case Busy: return Presence.CannedStatus_Busy;
            case Away: return Presence.CannedStatus_Away;
            case OnThePhone: return Presence.CannedStatus_OnThePhone;
            case DoNotDisturb: return Presence.CannedStatus_DoNotDisturb;
            case AppearOffline: return Presence.CannedStatus_AppearOffline;
            case BeRightBack: return Presence.CannedStatus_BeRightBack;
            case OutToLunch: return Presence.CannedStatus_OutToLunch;
            case OnVacation:
            case OnHoliday: return Presence.CannedStatus_OnVacation;
            case Idle: return Presence.CannedStatus_Idle;
            case Offline:
            case OfflinePending:
            case OfflineForbidden:
            // All four offline-like statuses, Blocked included, are published as Offline, while
            // AppearOffline keeps its own canned value.
            case Blocked: return Presence.CannedStatus_Offline;
            // Any status without a case here, Other among them, is published as
            // CannedStatus_Other.
            default: return Presence.CannedStatus_Other;
        }
    }
}
