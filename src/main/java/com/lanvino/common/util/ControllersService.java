package com.lanvino.common.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that keeps the process, and with it the controllers, alive while the application
 * runs. {@link #get} gives the running instance, or null when it is not running.
 */
public class ControllersService extends Service {

	private static volatile ControllersService sInstance;

	public static ControllersService get() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	@Override
	public void onDestroy() {
		if (sInstance == this) {
			sInstance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
