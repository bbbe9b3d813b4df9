package com.lanvino.common.controller.remotedebug;

import android.content.Context;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.Controller;

/**
 * Remote debugging (ESetting.FeatureRemoteDebug): one instance for the life of the Controller,
 * holding the screen that carries out an exit command.
 */
public final class RemoteDebugController implements IRemoteDebugCtrlActions {

	private static RemoteDebugController sInstance;

	@Nullable
	private volatile HdaAppExitCommandListener mAppExitCommandListener;

	private RemoteDebugController() {
	}

	public static synchronized void createInstance(Context context, Controller controller) {
		sInstance = new RemoteDebugController();
	}

	public static synchronized RemoteDebugController getInstance() {
		return sInstance;
	}

	public static synchronized void destroyInstance() {
		sInstance = null;
	}

	@Override
	public void setHdaAppExitCommandListener(@Nullable HdaAppExitCommandListener listener) {
		mAppExitCommandListener = listener;
	}
}
