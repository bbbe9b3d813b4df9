package com.lanvino.common.controller.remotedebug;

import android.support.annotation.Nullable;

public interface IRemoteDebugCtrlActions {

	/** Told when a remote debugging session orders the app to exit. */
	interface HdaAppExitCommandListener {
		void onHdaAppExitCommand();
	}

	/** Sets (or, with null, clears) the one listener for the exit command. */
	void setHdaAppExitCommandListener(@Nullable HdaAppExitCommandListener listener);
}
