/*
 * Makes and ends the SDK phone and logs each step: create logs the new phone's instance id, and
 * destroy ends the given phone before logging.
 */
package com.lanvino.common.sdkwrapper;

import android.app.Application;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;
import com.counterpath.sdk.android.SipPhoneAndroid;

/**
 * Starts and ends the SDK's phone, the one instance of the SIP/XMPP stack.
 */
public final class SipPhoneAndroidManager {

    private static final String TAG = "SipPhoneAndroidManager";

    private SipPhoneAndroidManager() {
    }

    @NonNull
    public static SipPhoneAndroid create(@NonNull Application application, @NonNull Settings settings) {
        SipPhoneAndroid phone = new SipPhoneAndroid(application);
        Log.i(TAG, "SDK phone created, instance " + phone.getInstanceId());
        return phone;
    }

    public static void destroy(@NonNull SipPhoneAndroid phone) {
        // Ends the phone first, so the log line is written only once end() has returned.
        phone.end();
        Log.i(TAG, "SDK phone ended");
    }
}
