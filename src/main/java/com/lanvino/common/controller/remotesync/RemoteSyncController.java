package com.lanvino.common.controller.remotesync;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.sdkwrapper.SipStackManager;

/**
 * Controller of the remote sync of IM history. RemoteSync reaches the other controllers through
 * Controllers, which exist only once every controller has started, so it is made on first use or
 * when the SIP stack is initialized, whichever comes first; the stack's remote sync API is bound
 * then, which connects the sessions of the active accounts.
 */
public class RemoteSyncController
		extends RCtrlBase<IRemoteSyncCtrlObserver, IRemoteSyncCtrlActions>
		implements IRemoteSyncCtrlActions {

	private RemoteSync mRemoteSync;

	public RemoteSyncController(@NonNull Context context) {
		super(context);
	}

	private synchronized RemoteSync remoteSync() {
		if (mRemoteSync == null)
			mRemoteSync = RemoteSync.getInstance(getStackManager());
		return mRemoteSync;
	}

	@Override
	public void onStackManagerInitialized(@NonNull SipStackManager manager) {
		super.onStackManagerInitialized(manager);
		remoteSync().onStackManagerInitialized(manager);
	}

	/**
	 * Before the stack is initialized there is nothing to reconnect, so the app state is passed on
	 * only once RemoteSync exists.
	 */
	@Override
	public synchronized void onAppInForeground() {
		super.onAppInForeground();
		if (mRemoteSync != null)
			mRemoteSync.handleAppInForeground();
	}

	@Override
	public synchronized void onAppInBackground() {
		super.onAppInBackground();
		if (mRemoteSync != null)
			mRemoteSync.handleAppInBackground();
	}

	@Override
	public synchronized void onDestroyCtrl() {
		if (mRemoteSync != null)
			mRemoteSync.destroyInstance();
		mRemoteSync = null;
		super.onDestroyCtrl();
	}

	@Override
	public IRemoteSync getRemoteSync() {
		return remoteSync();
	}

	@Override
	public IRemoteSyncCtrlActions getEvents() {
		return this;
	}
}
