/*
 * Picks the registration manager subclass that matches the account's type. Sip, Xmpp and SmsApi
 * accounts each get their own manager, and the Xmpp manager also receives the proxy accounts held
 * by the app graph. Any other type is logged as unknown and produces null, so callers must handle
 * a null manager.
 */
package com.lanvino.common.controller.accounts.core.registration;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.counterpath.sdk.android.SipPhoneAndroid;

public class RegistrationManagerFactory {

    private final static String TAG = "RegistrationManagerFactory";

    public static AbstractRegistrationManager createInstance(@NonNull Context context,
                                                             @NonNull SipPhoneAndroid sipPhoneAndroid,
                                                             @NonNull IRegistrationManagerObserver observer,
                                                             @NonNull AccountData accountData,
                                                             boolean isAppInBackground) {
        AbstractRegistrationManager manager = null;

        EAccountType accountType = accountData.getType();
        // Switching on an enum value needs a non-null type, so the account data must already carry
        // one.
        switch (accountType) {

            case Sip: { manager = new SipRegistrationManager(context, sipPhoneAndroid, observer, accountData, isAppInBackground); break; }
            case Xmpp: { manager = new XmppRegistrationManager(context, sipPhoneAndroid, observer, accountData, isAppInBackground, BriaGraph.INSTANCE.getXmppProxyAccounts()); break; }
            case SmsApi: { manager = new RemoteSyncRegistrationManager(context, sipPhoneAndroid, observer, accountData, isAppInBackground); break; }
            // No manager is built for this type, and the null initial value is returned unchanged.
            default: {
                AccountsLog.e(TAG, "createInstance - unknown account type: " + accountType);
                break;
            }
        }

        return manager;
    }
}
