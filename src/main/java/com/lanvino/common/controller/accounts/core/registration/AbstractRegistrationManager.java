/*
 * Keeps one account's registration channels, keyed by channel type plus an optional string id, and
 * folds their states into one overall registration state that it reports to an observer. Channels
 * are created on demand through the channel factory when a subclass asks for one that is missing.
 * Each channel reports back through the shared channel observer: a state change recomputes the
 * overall state, and a destroy drops the channel from the map. Account or global settings changes
 * rebuild only the channels whose own setting sets overlap the change. While a call is active
 * those changes are queued instead, and onAllCallsEnded replays them.
 */
package com.lanvino.common.controller.accounts.core.registration;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.IPushTestListener;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelFactory;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.internal.SetUtils;
import com.counterpath.sdk.android.SipPhoneAndroid;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractRegistrationManager {

    /**
     * Map key pairing a channel type with an id. The one-argument constructor uses an empty id, so
     * every lookup by type alone finds only the channel that was stored with an empty id.
     */
    public static class RegistrationChannelId {

        private ERegistrationChannel mChannel;
        private String mId;

        RegistrationChannelId(@NonNull ERegistrationChannel channel) {
            this(channel, "");
        }

        public RegistrationChannelId(@NonNull ERegistrationChannel channel, @NonNull String id) {
            mChannel = channel;
            mId = id;
        }

        public ERegistrationChannel getChannel() {
            return mChannel;
        }

        public String getId() {
            return mId;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof RegistrationChannelId) {
                RegistrationChannelId id = (RegistrationChannelId) obj;
                // Both the type and the id must match. The id is never null by contract, because
                // equals is called on it directly.
                return mChannel == id.mChannel && mId.equals(id.mId);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return Objects.hash(mChannel, mId);
        }

        @NotNull
        @Override
        public String toString() {
            // For example, RemoteSync with id "a" prints "RemoteSync#a", while RemoteSync with an
            // empty id prints just "RemoteSync".
            return mChannel.name() + (TextUtils.isEmpty(mId) ? "" : "#" + mId);
        }
    }

    protected interface IChannelStateMonitor {
        boolean onChannelStateChanged(AbstractRegistrationChannel channel);
    }

    /**
     * These references are weak, so the manager does not keep the context, phone or account data
     * alive. get() can return null once the referent is collected, and callers below pass on
     * whatever get() returns.
     */
    protected WeakReference<Context> mContextRef;
    protected WeakReference<SipPhoneAndroid> mSipPhoneAndroidRef;
    protected WeakReference<AccountData> mAccountDataRef;
    protected boolean mIsAppInBackground;

    protected IRegistrationManagerObserver mObserver;
    /**
     * Because the map is concurrent, loops over values() are weakly consistent. A channel may
     * therefore be added or removed while a loop is running, for example by a destroy callback,
     * without the loop failing.
     */
    private Map<RegistrationChannelId, AbstractRegistrationChannel> mChannels = new ConcurrentHashMap<>();

    /**
     * Holds the last computed overall state. It starts as Unregistered and is changed only by
     * updateState.
     */
    protected ERegistrationState mState;

    // Observes registration channels and derives the overall registration state from all channel states
    protected IRegistrationChannelObserver mRegistrationChannelObserver = new IRegistrationChannelObserver() {

        @Override
        public void onStateChanged(AbstractRegistrationChannel registrationModel) {
            onChannelStateChanged(registrationModel);
        }

        @Override
        public void onDestroyed(AbstractRegistrationChannel registrationModel) {
            onChannelDestroyed(registrationModel);
        }

    };

    public AbstractRegistrationManager(@NonNull Context context,
                                       @NonNull SipPhoneAndroid sipPhoneAndroid,
                                       @NonNull IRegistrationManagerObserver observer,
                                       @NonNull AccountData accountData,
                                       boolean isAppInBackground) {
        mObserver = observer;
        mContextRef = new WeakReference<>(context);
        mSipPhoneAndroidRef = new WeakReference<>(sipPhoneAndroid);
        mAccountDataRef = new WeakReference<>(accountData);
        mIsAppInBackground = isAppInBackground;
        mState = ERegistrationState.Unregistered;
    }

    public abstract boolean haveCall();
    /**
     * This is an empty default hook, so subclasses override it only when they need to react per
     * channel.
     */
    protected void onAllCallsEndedForChannel(RegistrationChannelId channel) { };

    public abstract void onCreate();

    public abstract void onEnable();

    protected abstract void onBackground();

    protected abstract void onForeground();

    public abstract void onPushMessage(Bundle pushMessage);

    public abstract void initiatePushTest(IPushTestListener pushTestListener);

    public abstract void onDisable();

    public abstract void onDelete();

    public abstract void onShutdown();

    public abstract boolean isReadyToShutdown();


    /**
     * The overall state is recomputed first, so any observer onStateChanged call fires before the
     * per-channel notification for the same change.
     */
    protected void onChannelStateChanged(AbstractRegistrationChannel change) {
        updateState();
        mObserver.onChannelStateChanged(new RegistrationChannelId(change.getChannel(), change.getId()), change.getState());
    }

    /**
     * The channel is removed under its own type and id. A later getChannel for that key then
     * creates a fresh instance instead of returning the destroyed one.
     */
    protected void onChannelDestroyed(AbstractRegistrationChannel change) {
        removeChannel(change.getChannel(), change.getId());
    }

    public ERegistrationState getState() {
        return mState;
    }

    /**
     * Looks up only the empty-id channel of this type and never creates one, unlike getChannel. It
     * returns null when no such channel exists or it has no state.
     */
    public IRegistrationChannelState getChannelState(ERegistrationChannel channel) {
        RegistrationChannelId id = new RegistrationChannelId(channel);
        AbstractRegistrationChannel registrationChannel = mChannels.get(id);
        return registrationChannel == null ? null : registrationChannel.getState();
    }

    public IRegistrationChannelState getChannelState(ERegistrationChannel channel, String channelId) {
        RegistrationChannelId id = new RegistrationChannelId(channel, channelId);
        AbstractRegistrationChannel registrationChannel = mChannels.get(id);
        return registrationChannel == null ? null : registrationChannel.getState();
    }

    /**
     * Collects the distinct states of every channel of this type, whatever its id, and skips
     * channels without a state. For example, two Registered channels and one Registering channel
     * give {Registered, Registering}.
     */
    public Set<ERegistrationState> getChannelStates(ERegistrationChannel channelType) {
        Set<ERegistrationState> states = new HashSet<>();
        for (AbstractRegistrationChannel channel : mChannels.values()) {
            if (channel.getChannel() == channelType && channel.getState() != null) {
                states.add(channel.getState().getState());
            }
        }
        return states;
    }

    /**
     * The EnumMap is keyed by type only. When several channels share a type with different ids,
     * the one iterated last wins, and the concurrent map's iteration order is not fixed.
     */
    public Map<ERegistrationChannel, IRegistrationChannelState> getChannelStates() {
        Map<ERegistrationChannel, IRegistrationChannelState> channelsState = new EnumMap<>(ERegistrationChannel.class);
        for (AbstractRegistrationChannel channel : mChannels.values()) {
            channelsState.put(channel.getChannel(), channel.getState());
        }
        return channelsState;
    }

    /**
     * Returns the first non-null error in map iteration order. With several failing channels,
     * which one is returned is not defined.
     */
    public IRegistrationChannelError getError() {
        for (AbstractRegistrationChannel channel : mChannels.values()) {
            if (channel.getError() != null) {
                return channel.getError();
            }
        }
        return null;
    }

    public IRegistrationChannelError getError(ERegistrationChannel channel) {
        AbstractRegistrationChannel registrationChannel = mChannels.get(new RegistrationChannelId(channel));
        return registrationChannel == null ? null : registrationChannel.getError();
    }

    public IRegistrationChannelError getError(ERegistrationChannel channel, String channelId) {
        AbstractRegistrationChannel registrationChannel = mChannels.get(new RegistrationChannelId(channel, channelId));
        return registrationChannel == null ? null : registrationChannel.getError();
    }

    /**
     * Several channels are ranked Registered, Registering, RegistrationFailed, Unregistering, then
     * Unregistered, so a single registered channel makes the whole account Registered. For
     * example, one Registering channel and one RegistrationFailed channel give Registering. When
     * every channel has a null state, the result is Unregistered.
     */
    private void updateState() {
        ERegistrationState state;
        if (mChannels.isEmpty()) {
            state = ERegistrationState.Unregistered;
        } else if (mChannels.size() == 1) {
            // With exactly one channel, its state is used as it is. A channel that has no state
            // yet counts as Unregistered.
            state = mChannels.values().iterator().next().getState() != null ? mChannels.values().iterator().next().getState().getState() : ERegistrationState.Unregistered;
        } else {
            Set<ERegistrationState> states = EnumSet.noneOf(ERegistrationState.class);
            for (AbstractRegistrationChannel channel : mChannels.values()) {
                if (channel.getState() != null) {
                    states.add(channel.getState().getState());
                }
            }
            if (states.contains(ERegistrationState.Registered)) {
                state = ERegistrationState.Registered;
            } else if (states.contains(ERegistrationState.Registering)) {
                state = ERegistrationState.Registering;
            } else if (states.contains(ERegistrationState.RegistrationFailed)) {
                state = ERegistrationState.RegistrationFailed;
            } else if (states.contains(ERegistrationState.Unregistering)) {
                state = ERegistrationState.Unregistering;
            } else {
                state = ERegistrationState.Unregistered;
            }
        }
        // The observer is notified only on an actual change, so repeated channel callbacks that
        // leave the overall state the same stay silent.
        if (mState != state) {
            mState = state;
            mObserver.onStateChanged(mState);
        }
    }

    /**
     * The factory may return null. In that case nothing is stored and the caller gets null back.
     */
    private AbstractRegistrationChannel createChannelInstance(@NonNull RegistrationChannelId channel) {
        AbstractRegistrationChannel newChannel = RegistrationChannelFactory.createInstance(channel.getChannel(),
                                                                                           mContextRef.get(),
                                                                                           mSipPhoneAndroidRef.get(),
                                                                                           mAccountDataRef.get(),
                                                                                           mRegistrationChannelObserver,
                                                                                           channel.getId());
        if (newChannel != null) {
            mChannels.put(channel, newChannel);
        }
        return newChannel;
    }

    /**
     * A miss creates and stores a new channel. Calling this in a teardown path therefore
     * instantiates a channel if none existed.
     */
    protected AbstractRegistrationChannel getChannel(RegistrationChannelId id) {
        if (mChannels.containsKey(id)) {
            return mChannels.get(id);
        } else {
            return createChannelInstance(id);
        }
    }

    protected AbstractRegistrationChannel getChannel(ERegistrationChannel channel) {
        return getChannel(new RegistrationChannelId(channel));
    }

    @NonNull
    protected List<AbstractRegistrationChannel> getChannels(ERegistrationChannel channel) {
        List<AbstractRegistrationChannel> result = new ArrayList<>();
        for (AbstractRegistrationChannel AbstractRegistrationChannel : mChannels.values()) {
            if (AbstractRegistrationChannel.getChannel() == channel) {
                result.add(AbstractRegistrationChannel);
            }
        }
        return result;
    }

    @NonNull
    public List<String> getIdsForChannelType(ERegistrationChannel channel) {
        List<String> ids = new ArrayList<>();
        for (AbstractRegistrationChannel c : mChannels.values()) {
            if (c.getChannel() == channel) {
                ids.add(c.getId());
            }
        }
        return ids;
    }

    /**
     * Returns a copy of the keys, so later adds or removes do not change the returned list.
     */
    @NonNull
    public List<RegistrationChannelId> getChannelIds() {
        return new ArrayList<>(mChannels.keySet());
    }

    protected AbstractRegistrationChannel getChannel(ERegistrationChannel channel, String channelId) {
        return getChannel(new RegistrationChannelId(channel, channelId));
    }

    protected boolean channelExists(ERegistrationChannel channel) {
        return mChannels.containsKey(new RegistrationChannelId(channel));
    }

    protected boolean channelExists(ERegistrationChannel channel, String channelId) {
        return mChannels.containsKey(new RegistrationChannelId(channel, channelId));
    }

    protected boolean channelExists(RegistrationChannelId channel) {
        return mChannels.containsKey(channel);
    }

    /**
     * This only forgets the channel. It does not unregister or destroy it.
     */
    protected void removeChannel(ERegistrationChannel channel) {
        mChannels.remove(new RegistrationChannelId((channel)));
    }

    protected void removeChannel(ERegistrationChannel channel, String id) {
        mChannels.remove(new RegistrationChannelId(channel, id));
    }

    protected void removeChannel(RegistrationChannelId channel) {
        mChannels.remove(channel);
    }

    @NonNull
    public Map<ERegistrationChannelData, Object> getChannelData(ERegistrationChannel channel) {
        AbstractRegistrationChannel registrationChannel = mChannels.get(new RegistrationChannelId(channel));

        if (registrationChannel == null) {
            return new EnumMap<>(ERegistrationChannelData.class);
        }

        return registrationChannel.getData();
    }

    @NonNull
    public Map<ERegistrationChannelData, Object> getChannelData(ERegistrationChannel channel, String id) {
        AbstractRegistrationChannel registrationChannel = mChannels.get(new RegistrationChannelId(channel, id));

        if (registrationChannel == null) {
            return new EnumMap<>(ERegistrationChannelData.class);
        }

        return registrationChannel.getData();
    }

    /**
     * While haveCall() is true, the changed settings are only merged into the pending set for
     * onAllCallsEnded to replay. Otherwise, each channel that has a state and whose own account
     * settings overlap the changed set is rebuilt.
     */
    public void onUpdate(Set<EAccountSetting> changedSettings) {
        if (haveCall()) {
            mPendingChangedAccountSettings.addAll(changedSettings);
        } else {
            for (AbstractRegistrationChannel channel : mChannels.values()) {
                IRegistrationChannelState channelState = channel.getState();
                if (channelState != null && !SetUtils.intersection(changedSettings, channel.getAccountSettings()).isEmpty()) {
                    // A channel that is not registered is only recreated. Any other state,
                    // including Registering or RegistrationFailed, is unregistered, recreated and
                    // registered again so that it uses the new settings.
                    if (channelState.getState() == ERegistrationState.Unregistered || channelState.getState() == ERegistrationState.Unregistering) {
                        channel.delete();
                        channel.create();
                    } else {
                        channel.unregister();
                        channel.delete();
                        channel.create();
                        channel.register();
                    }
                }
            }
        }
    }

    /**
     * Works like onUpdate but tests each channel's global settings. It also reads the account's
     * Enabled flag, through a weak reference that must still be live.
     */
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        if (haveCall()) {
            mPendingChangedSettings.addAll(changedSettings);
        } else {
            for (AbstractRegistrationChannel channel : mChannels.values()) {
                IRegistrationChannelState channelState = channel.getState();
                if (channelState != null && !SetUtils.intersection(changedSettings, channel.getGlobalSettings()).isEmpty()) {
                    // A disabled account's channel (one whose login failed stays RegistrationFailed) is not registered again.
                    if (channelState.getState() == ERegistrationState.Unregistered || channelState.getState() == ERegistrationState.Unregistering
                            || !mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
                        channel.delete();
                        channel.create();
                    } else {
                        channel.unregister();
                        channel.delete();
                        channel.create();
                        channel.register();
                    }
                }
            }
        }
    }

    /**
     * These EnumSets merge settings changed across several calls made during a call, and
     * duplicates collapse into one entry.
     */
    private Set<EAccountSetting> mPendingChangedAccountSettings = EnumSet.noneOf(EAccountSetting.class);
    private Set<ESetting> mPendingChangedSettings = EnumSet.noneOf(ESetting.class);
    /**
     * Account settings are replayed before global settings. Each pending set is cleared only after
     * its replay has run.
     */
    protected void onAllCallsEnded() {
        if (!mPendingChangedAccountSettings.isEmpty()) {
            onUpdate(mPendingChangedAccountSettings);
            mPendingChangedAccountSettings.clear();
        }

        if (!mPendingChangedSettings.isEmpty()) {
            onSettingsChanged(mPendingChangedSettings);
            mPendingChangedSettings.clear();
        }
    }

    public void onAppInBackground() {
        // The flag is set before the hook runs, so the subclass already sees the new value inside
        // onBackground.
        mIsAppInBackground = true;
        onBackground();
    }

    public void onAppInForeground() {
        mIsAppInBackground = false;
        onForeground();
    }
}
