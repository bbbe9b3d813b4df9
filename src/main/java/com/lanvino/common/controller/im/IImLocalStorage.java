/*
 * Package-private contract for attaching and detaching observers of local IM storage.
 */
package com.lanvino.common.controller.im;

interface IImLocalStorage {
	void attachObserver(IImLocalStorageObserver observer);
	void detachObserver(IImLocalStorageObserver observer);
	
}
