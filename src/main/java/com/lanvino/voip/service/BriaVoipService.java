package com.lanvino.voip.service;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.util.ControllersService;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.call.CallActivity;

/**
 * The app's service: it keeps the process alive while the app runs and brings up the call UI,
 * when a call begins and when asked to. {@link #get} gives the running instance, or null.
 */
public class BriaVoipService extends ControllersService {

	private static final String TAG = "BriaVoipService";

	private final CallsApiAdapter mCallsListener = new CallsApiAdapter() {
		@Override
		public void onNewCall(@NonNull CallInfo newCall, boolean outgoing) {
			showCallUi(outgoing ? "OUTGOING_CALL" : "INCOMING_CALL");
		}
	};

	@Nullable
	public static BriaVoipService get() {
		return (BriaVoipService) ControllersService.get();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Controllers.get().phone.getCallsApi().addListener(mCallsListener);
	}

	@Override
	public void onDestroy() {
		if (!Controllers.isDestroyed()) {
			Controllers.get().phone.getCallsApi().removeListener(mCallsListener);
		}
		super.onDestroy();
	}

	/**
	 * Opens the call UI over whatever shows.
	 *
	 * @param origin what asked for it, kept with the intent
	 */
	public void showCallUi(@NonNull String origin) {
		Log.d(TAG, "showCallUi from " + origin);
		Intent intent = new Intent(this, CallActivity.class)
				.setAction(CallActivity.ACTION_ACTIVE_CALL)
				.putExtra(CallActivity.EXTRA_ORIGIN, origin)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
