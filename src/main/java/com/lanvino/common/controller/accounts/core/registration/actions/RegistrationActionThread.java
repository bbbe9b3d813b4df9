/*
 * Runs one channel's actions one at a time on a dedicated thread that owns a
 * RegistrationActionBlockingQueue; callers enqueue through put. The loop first waits until the
 * handler reports a state. While that state is Registering or Unregistering, it waits only for
 * StateChange actions; otherwise it takes any action. Each action goes to the matching handler
 * method, and a Destroy action ends the loop.
 */
package com.lanvino.common.controller.accounts.core.registration.actions;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;

import java.util.concurrent.TimeUnit;

public class RegistrationActionThread extends Thread {

	private static final String TAG = "RegistrationActionThread";

	/**
	 * Seconds to wait for a StateChange while registering or unregistering before a timeout is
	 * considered.
	 */
	private static final int STATE_CHANGE_TIMEOUT = 6;

	private IRegistrationActionHandler mHandler;
	private RegistrationActionBlockingQueue<IRegistrationAction> mQueue;

	public RegistrationActionThread(@NonNull IRegistrationActionHandler handler, @NonNull String name) {
		super(name);
		mHandler = handler;
		mQueue = new RegistrationActionBlockingQueue<>();
	}

	@Override
	public void run() {

		try {

			// Checks every 10 ms until the handler has a state, because the wait mode below
			// depends on it.
			while(mHandler.getState() == null) {
				sleep(10);
			}

			while (! isInterrupted()) {

				IRegistrationAction action;

				if(mHandler.getState() == ERegistrationState.Registering || mHandler.getState() == ERegistrationState.Unregistering) {

					action = mQueue.pollStateChange(STATE_CHANGE_TIMEOUT, TimeUnit.SECONDS);

					if(action == null) {

						// A timeout is reported only when other actions are waiting; with an empty
						// queue the loop simply waits again.
						if(mQueue.peek() != null) {
							mHandler.stateChangeTimeout();
						}
						continue;

					}

				} else {
					action = mQueue.take();
				}

				switch (action.getAction()) {

					case Create:
						mHandler.createAction(action);
						break;
					case Destroy:
						mHandler.destroyAction(action);
						mHandler = null;
						// The self-interrupt makes the while check stop the loop after this pass,
						// and dropping the handler and queue stops any further dispatch.
						interrupt();
						mQueue.clear();
						mQueue = null;
						break;
					case Register:
						IRegistrationAction peeked = mQueue.peek();
						// A Register is skipped when the next queued action is another Register or
						// Unregister, or when the state is already Registered; for example, with
						// Unregister queued behind it, only the Unregister runs.
						if((peeked == null || (peeked.getAction() != ERegistrationAction.Register && peeked.getAction() != ERegistrationAction.Unregister)) && mHandler.getState() != ERegistrationState.Registered) {
							mHandler.registerAction(action);
						}
						break;
					case StateChange:
						mHandler.stateChangeAction(action);
						break;
					case Unregister:
						peeked = mQueue.peek();
						// Same rule as Register: skipped when another Register or Unregister
						// follows, or when the state is already Unregistered.
						if((peeked == null || (peeked.getAction() != ERegistrationAction.Register && peeked.getAction() != ERegistrationAction.Unregister)) && mHandler.getState() != ERegistrationState.Unregistered) {
							mHandler.unregisterAction(action);
						}
						break;
					case Delete:
						mHandler.deleteAction(action);
						break;
					default:
						AccountsLog.w(TAG, "Unknown action: " + action.getAction().name());
						break;
				}

			}

		} catch(InterruptedException e) {
			//nop
		}

	}

	public void put(IRegistrationAction e) {
		mQueue.put(e);
	}

	public IRegistrationAction peek() {
		return mQueue.peek();
	}

}
