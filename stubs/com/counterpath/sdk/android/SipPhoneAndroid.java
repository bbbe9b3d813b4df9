// Stand-in for the outside SIP/XMPP SDK: the stack's Android phone, made by the app at start.
package com.counterpath.sdk.android;

import android.content.Context;
import android.provider.Settings;

import com.counterpath.sdk.SipPhone;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SipPhoneAndroid extends SipPhone {
    private final String instanceId;

    public SipPhoneAndroid(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        instanceId = UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The device's SIP instance id (a UUID, the same on every start). */
    public String getInstanceId() {
        return instanceId;
    }

    /** Details of the last refused TLS certificate; the stand-in opens no TLS connection, so there are none. */
    public String getCertificateDetails() {
        return "";
    }
}
