package com.lanvino.common.controller.im;

/**
 * Told when the local IM storage changed under its observers: it was opened for another owner.
 */
interface IImLocalStorageObserver {
	void onStorageReopened(String owner);
}
