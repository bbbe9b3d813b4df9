package com.lanvino.common.controller.im;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The IM controller: owns the IM data of the settings owner, the chat API that connects it to the
 * SDK, and the executor that IM work runs on.
 */
public class ImController extends RCtrlBase<IImCtrlObserver, IImCtrlEvents> implements IImCtrlEvents {

	private static final String TAG = "ImController";

	private final ScheduledExecutorService mImExecutorService;
	private volatile ImData mImData;
	private volatile ChatApi mChatApi;

	public ImController(@NonNull Context context) {
		super(context);
		mImExecutorService = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "im"));
	}

	/**
	 * The chat API reaches the other controllers through Controllers, which exists from here on;
	 * until then getChatApi() answers null.
	 */
	@Override
	public void onStackManagerInitialized(@NonNull SipStackManager manager) {
		super.onStackManagerInitialized(manager);
		Log.d(TAG, "onStackManagerInitialized");
		mChatApi = ChatApi.Companion.getInstance(getContext(), Settings.get(getContext()), mImExecutorService);
		mChatApi.setStackManager(manager);
	}

	@Override
	public void onDestroyCtrl() {
		Log.d(TAG, "onDestroyCtrl");
		ChatApi.Companion.destroyInstance();
		mChatApi = null;
		if (mImData != null) {
			mImData.destroy();
		}
		mImExecutorService.shutdown();
		super.onDestroyCtrl();
	}

	@Override
	public IImCtrlEvents getEvents() {
		return this;
	}

	@Override
	public IChatApi getChatApi() {
		return mChatApi;
	}

	@Override
	public ScheduledExecutorService getImExecutorService() {
		return mImExecutorService;
	}

	/** Built on first use: its chat-room store reaches this controller through Controllers, which exists only once all controllers have started. */
	@Override
	public synchronized ImData getImData() {
		if (mImData == null) {
			mImData = new ImData(getContext(), Settings.get(getContext()));
		}
		return mImData;
	}
}
