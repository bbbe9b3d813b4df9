package com.lanvino.common.controller.bw;

import com.lanvino.common.controller.IRealCtrlObserver;

public interface IBWServiceMgtCtrlObserver extends IRealCtrlObserver {
	/** Some BroadWorks service data changed. */
	void onDataChanged();

	/** A reload of all BroadWorks data ended. */
	void onReloadDataFinished();
}
