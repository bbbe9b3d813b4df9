package com.lanvino.voip.service;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.util.ControllersService;

/**
 * The app's running service, as the voip screens use it: it brings up the call screen, which
 * answers the ACTIVE_CALL action. {@link #get} gives it while the service runs, null otherwise.
 */
public class BriaVoipService {

	public static final String ACTION_ACTIVE_CALL = "com.lanvino.voip.action.ACTIVE_CALL";
	/** Why the call screen was brought up, e.g. "COLLABORATION_CALL_ORIGIN". */
	public static final String EXTRA_ORIGIN = "CALL_UI_ORIGIN";

	@NonNull
	private final Context mContext;

	private BriaVoipService(@NonNull Context context) {
		mContext = context;
	}

	@Nullable
	public static BriaVoipService get() {
		ControllersService service = ControllersService.get();
		return service == null ? null : new BriaVoipService(service);
	}

	public void showCallUi(@NonNull String origin) {
		Intent intent = new Intent(ACTION_ACTIVE_CALL)
				.setPackage(mContext.getPackageName())
				.putExtra(EXTRA_ORIGIN, origin)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
