package com.lanvino.common.controller;

import android.content.Context;
import android.os.StrictMode;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.util.Utils;

/**
 * App-wide configuration read before (or without) the controllers: debug mode, branded GUI
 * visibilities, and the developer's strict-mode switch. init(Context) is called once by the
 * application; until then the app is not in debug mode.
 */
public final class ClientConfig {

	private static final ClientConfig sInstance = new ClientConfig();

	private volatile Context mContext;
	private volatile boolean mStrictMode;

	private ClientConfig() {
	}

	public static ClientConfig get() {
		return sInstance;
	}

	public void init(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * True for a debuggable build.
	 */
	public boolean isDebugMode() {
		Context context = mContext;
		return context != null && Utils.Build.isDebug(context);
	}

	/**
	 * The branded visibility of a GUI element, or null when the branding says nothing about it.
	 */
	public EGuiVisibility getGuiVisibility(EGuiElement element) {
		return (EGuiVisibility) Settings.get(mContext).getMap(ESetting.GuiVisibilities, EGuiElement.class, EGuiVisibility.class).get(element);
	}

	public boolean isStrictMode() {
		return mStrictMode;
	}

	/**
	 * Logs every strict-mode violation of the main thread and the VM. Each whitelisted activity may
	 * have one more instance alive (the old one finishing while its successor starts) before it
	 * counts as leaked.
	 */
	public void enableStrictMode(Class[] whitelistActivities) {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
		StrictMode.VmPolicy.Builder vmPolicy = new StrictMode.VmPolicy.Builder().detectAll().penaltyLog();
		for (Class activity : whitelistActivities) {
			vmPolicy.setClassInstanceLimit(activity, 2);
		}
		StrictMode.setVmPolicy(vmPolicy.build());
		mStrictMode = true;
	}

	public void disableStrictMode() {
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		mStrictMode = false;
	}
}
