package com.lanvino.common.controller.accounts_old.registration;

import com.lanvino.common.network.INetworkObserver;

/**
 * Drives registration on one network type. login is asynchronous. When it returns false, no
 * notifications follow and the state goes back to initial.
 */
public interface IRegCtrlActions {
	
	/**
	 * Issued by the controller to start the registration process. This is an
	 * asynchronous operation, so the call will return very quickly, even though
	 * there may be some long-running operations performed on another thread!
	 *
	 * @return true : login initiated correctly; false : some problem encountered
	 * ! YOU WON'T receive ANY NOTIFICATIONS in this case! (back to initial state)
	 */
	public boolean login(final INetworkObserver.ENetworkType networkType);

	/**
	 * Unregisters from the networkType through the adequate internal software
	 * module and brings the application back to its initial state.
	 * If operation cannot be completed, the lower-layer will perform a "forced logout".
	 */
	public void logout();

	/**
	 * Aborts ongoing operation and resets state to initial state.
	 * Can be called from any state.
	 */
	public void abort();

}
