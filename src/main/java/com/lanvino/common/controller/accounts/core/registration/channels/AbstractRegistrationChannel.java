/*
 * Base for one registration channel of an account. The constructor starts a
 * RegistrationActionThread named after the account identifier. The public create, register,
 * unregister, delete and destroy methods only enqueue actions on that thread. The thread calls
 * back through the inner handler, which forwards each action to a subclass hook, so all hooks run
 * on that single thread. Subclasses report progress through setState, which notifies the observer
 * only when the state object changes. destroy waits up to two seconds for the thread to finish.
 */
package com.lanvino.common.controller.accounts.core.registration.channels;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.actions.IRegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.actions.IRegistrationActionHandler;
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationActionThread;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.counterpath.sdk.android.SipPhoneAndroid;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractRegistrationChannel {

    private static final String TAG = "AbstractRegistrationChannel";

    /**
     * Weak references, so the channel does not keep these objects alive; get() may return null.
     */
    protected WeakReference<Context> mContextRef;
    protected WeakReference<SipPhoneAndroid> mSipPhoneAndroidRef;
    protected WeakReference<AccountData> mAccountDataRef;

    private IRegistrationChannelObserver mObserver;

    /** registration channel name unique (account) identifier */
    private String mId;

    /**
     * Runs every action hook; it is started in the constructor and ends after processing a Destroy
     * action.
     */
    protected RegistrationActionThread mRegistrationThread;

    /**
     * Null until the first setState; while it is null, the action thread waits before handling any
     * action.
     */
    protected IRegistrationChannelState mState;
    protected IRegistrationChannelError mError;

    public AbstractRegistrationChannel(@NonNull Context context, @NonNull SipPhoneAndroid sipPhoneAndroid, @NonNull AccountData accountData, @NonNull IRegistrationChannelObserver observer, String id) {

        super();

        mContextRef = new WeakReference<>(context);
        mSipPhoneAndroidRef = new WeakReference<>(sipPhoneAndroid);
        mAccountDataRef = new WeakReference<>(accountData);
        mObserver = observer;
        mId = id;

        // mRegistrationActionHandler is a field initialiser, which Java runs before this
        // constructor body, so it is already set when the thread receives it.
        mRegistrationThread = new RegistrationActionThread(mRegistrationActionHandler, accountData.getIdentifier());
        mRegistrationThread.start();
    }

    public String getId() {
        return mId;
    }

    public abstract ERegistrationChannel getChannel();

    @NonNull
    public abstract Set<ESetting> getGlobalSettings();

    @NonNull
    public abstract Set<EAccountSetting> getAccountSettings();

    /**
     * @return current channel state.
     */
    public IRegistrationChannelState getState() {
        return mState;
    }

    public IRegistrationChannelError getError() {
        return mError;
    }

    protected void setState(@NonNull IRegistrationChannelState state, @Nullable IRegistrationChannelError error) {

        // The error is replaced on every call, even when the state is unchanged, but only a state
        // change notifies the observer.
        mError = error;

        // Compared by reference, so setting the same state object again sends no second
        // notification.
        if(mState != state) {
            mState = state;
            notifyStateChange();
        }

    }

    protected void notifyStateChange() {
        mObserver.onStateChanged(this);
    }

    /**
     * @return latest persisted channel state. Can be null.
     */
    protected IRegistrationChannelState getPersistedState() {
        // Returns null if the account data has been collected.
        AccountData accountData = mAccountDataRef.get();
        // Looks up this channel's entry in the account's persisted per-channel states.
        return accountData == null ? null : accountData.getRegistrationState().get(getChannel());
    }

    protected abstract void createAction(IRegistrationAction action);

    protected abstract void registerAction(IRegistrationAction action);

    protected abstract void unregisterAction(IRegistrationAction action);

    protected abstract void deleteAction(IRegistrationAction action);

    @CallSuper
    protected void destroyAction(IRegistrationAction action) {
        // Subclasses that override this must call super so the observer learns of the destruction.
        mObserver.onDestroyed(this);
    }

    protected abstract void stateChangeAction(IRegistrationAction action);

    protected abstract void stateChangeTimeout();

    @NonNull
    public Map<ERegistrationChannelData, Object> getData() {
        // Returns a new empty map by default; subclasses can override it to expose channel data.
        return new EnumMap<>(ERegistrationChannelData.class);
    }

    /**
     * Handles an event coming from outside of this channel. Does nothing by default.
     *
     * @param extras event data
     */
    public void handleExternalEvent(Bundle extras) {
        // nop
    }

    public void create() {
        AccountsLog.d(TAG, "create() - " + getChannel().name());
        // Actions are queued only while the thread runs and has not interrupted itself after a
        // Destroy; otherwise the call only logs. The other public action methods use the same
        // check.
        if(mRegistrationThread.isAlive() && ! mRegistrationThread.isInterrupted()) {
            mRegistrationThread.put(ERegistrationAction.Create);
        } else {
            AccountsLog.w(TAG, "create() - " + getChannel().name() + " channel is destroyed already");
        }
    }

    public void register() {
        AccountsLog.d(TAG, "register() - " + getChannel().name());
        if(mRegistrationThread.isAlive() && ! mRegistrationThread.isInterrupted()) {
            mRegistrationThread.put(ERegistrationAction.Register);
        } else {
            AccountsLog.w(TAG, "register() - " + getChannel().name() + " channel is destroyed already");
        }
    }

    public void unregister() {
        AccountsLog.d(TAG, "unregister() - " + getChannel().name());
        if(mRegistrationThread.isAlive() && ! mRegistrationThread.isInterrupted()) {
            mRegistrationThread.put(ERegistrationAction.Unregister);
        } else {
            AccountsLog.w(TAG, "unregister() - " + getChannel().name() + " channel is destroyed already");
        }
    }

    public void delete() {
        AccountsLog.d(TAG, "delete() - " + getChannel().name());
        if(mRegistrationThread.isAlive() && ! mRegistrationThread.isInterrupted()) {
            mRegistrationThread.put(ERegistrationAction.Delete);
        } else {
            AccountsLog.w(TAG, "delete() - " + getChannel().name() + " channel is destroyed already");
        }
    }

    public void destroy() {

        AccountsLog.d(TAG, "destroy() - " + getChannel().name());

        if(mRegistrationThread.isAlive() && ! mRegistrationThread.isInterrupted()) {

            mRegistrationThread.put(ERegistrationAction.Destroy);

            /* wait for the action thread to process the Destroy action and finish */
            try {
                AccountData mAccountData = mAccountDataRef.get();
                String accName = mAccountData == null? "null" : mAccountData.getIdentifier();
                AccountsLog.d(TAG, "Waiting on join " + this.getClass().getSimpleName() + " " + accName);
                // The wait is bounded to two seconds; if the thread has not finished by then,
                // destroy returns anyway.
                mRegistrationThread.join(2000);
                AccountsLog.d(TAG, "Joined " + this.getClass().getSimpleName() + " " + accName);
            } catch (InterruptedException e) {
                // An interrupt of the calling thread just ends the wait and is logged.
                AccountsLog.d(TAG, "Interrupted " + this.getClass().getSimpleName() + " ");
            }

        } else {
            AccountsLog.w(TAG, "destroy() - " + getChannel().name() + " channel is destroyed already");
        }
    }

    /**
     * Adapter handed to the action thread: it forwards each callback to this channel's hooks and
     * maps the channel state to an ERegistrationState.
     */
    private IRegistrationActionHandler mRegistrationActionHandler = new IRegistrationActionHandler() {

        @Override
        public ERegistrationState getState() {
            // Returns null while no channel state is set, which keeps the action thread in its
            // startup wait.
            return AbstractRegistrationChannel.this.getState() == null? null : AbstractRegistrationChannel.this.getState().getState();
        }

        @Override
        public void createAction(IRegistrationAction action) {
            AbstractRegistrationChannel.this.createAction(action);
        }

        @Override
        public void deleteAction(IRegistrationAction action) {
            AbstractRegistrationChannel.this.deleteAction(action);
        }

        @Override
        public void registerAction(IRegistrationAction action) {
            AbstractRegistrationChannel.this.registerAction(action);
        }

        @Override
        public void unregisterAction(IRegistrationAction action) {
            AbstractRegistrationChannel.this.unregisterAction(action);
        }

        @Override
        public void destroyAction(IRegistrationAction action) {
            AbstractRegistrationChannel.this.destroyAction(action);
        }

        @Override
        public void stateChangeAction(IRegistrationAction action) {
            AbstractRegistrationChannel.this.stateChangeAction(action);
        }

        @Override
        public void stateChangeTimeout() {
            // Captured before the subclass recovers, so the log can show both the old state and
            // the recovered state.
            IRegistrationChannelState currentState = AbstractRegistrationChannel.this.getState();
            AbstractRegistrationChannel.this.stateChangeTimeout();
            AccountsLog.w(TAG, "stateChangeTimeout - " + AbstractRegistrationChannel.this.getChannel() + " channel: state '" + currentState.getName() + "' recovered to state '" + AbstractRegistrationChannel.this.getState().getName() + "'");
        }
    };
}
