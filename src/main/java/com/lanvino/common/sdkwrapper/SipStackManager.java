package com.lanvino.common.sdkwrapper;

import android.app.Application;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.util.Log;
import com.counterpath.sdk.android.SipPhoneAndroid;

/**
 * The running SIP stack as the controllers see it: the SDK's phone, made once the app started.
 */
public class SipStackManager {

    private static final String TAG = "SipStackManager";

    private final SipPhoneAndroid mSipPhone;
    private final CallManager mCallManager = new CallManager();
    private Application mApplication;
    private Controller mController;

    public SipStackManager(@NonNull Application application, @NonNull Controller controller, @NonNull SipPhoneAndroid sipPhone) {
        mApplication = application;
        mController = controller;
        mSipPhone = sipPhone;
    }

    @NonNull
    public SipPhoneAndroid getSipPhone() {
        return mSipPhone;
    }

    @NonNull
    public CallManager getCallManager() {
        return mCallManager;
    }

    /**
     * Lets go of the app and its controllers before the SDK's phone ends.
     */
    public void stop() {
        Log.d(TAG, "stop");
        mApplication = null;
        mController = null;
    }
}
