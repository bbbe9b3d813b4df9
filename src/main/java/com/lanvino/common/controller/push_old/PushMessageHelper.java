package com.lanvino.common.controller.push_old;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;

import io.reactivex.Maybe;

/**
 * The device's push token: the one Firebase gives, kept in the GcmRegistrationId setting that the
 * push registration channels read.
 */
public final class PushMessageHelper {

	private static final String TAG = "PushMessageHelper";

	private PushMessageHelper() {
	}

	public static String getPushToken(Context context) {
		return Settings.get(context).getStr(ESetting.GcmRegistrationId);
	}

	public static void savePushToken(Context context, String token) {
		Log.d(TAG, "savePushToken");
		Settings.get(context).set(ESetting.GcmRegistrationId, token);
	}

	/** The token that Firebase has now; empty while it has none. */
	public static Maybe<String> fetchPushToken(Context context) {
		return Maybe.fromCallable(() -> FirebaseInstanceId.getInstance().getToken());
	}

	/**
	 * At start, after Firebase is initialized: keeps the token that Firebase already has, if it
	 * differs from the stored one.
	 */
	public static void saveExistingPushToken() {
		Context context = FirebaseApp.getInstance().getApplicationContext();
		String token = FirebaseInstanceId.getInstance().getToken();
		if (!TextUtils.isEmpty(token) && !token.equals(getPushToken(context))) {
			savePushToken(context, token);
		}
	}
}
