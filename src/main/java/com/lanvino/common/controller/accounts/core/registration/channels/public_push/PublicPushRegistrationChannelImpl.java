/*
 * Keeps one SIP account's push registration on a remote push server in step with local state by
 * posting JSON requests that create, subscribe, unsubscribe and delete the account there. The
 * overridden action handlers all send through postJsonRequest, which picks the target URL, posts
 * the request and, on failure or a changed serving cluster, passes control to handlePostFailure
 * and handleServingUrlChange. Push service events arrive through handleExternalEvent, are queued
 * on mRegistrationThread and are mapped to states in stateChangeAction. The serving cluster URL
 * and push account UUID live in the account data and are read and rewritten by most requests.
 * Every move into RegistrationFailed arms either a five-minute timer or a network observer that
 * later calls register again.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.public_push;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.actions.IRegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.actions.StateChangeRegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Validator;
import com.counterpath.sdk.android.SipPhoneAndroid;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Registration channel of type PublicPush whose states are EPublicPushRegistrationState values
 * held in the base class's mState; the state decides whether register must create the server
 * account first (see isCreated).
 */
public class PublicPushRegistrationChannelImpl extends AbstractRegistrationChannel
{

    private static final String TAG = "PublicPushRegistrationChannelImpl";

    // Private backend interface constants, JSON handling
    private static final String PUSH_EVENT_KEY = "event";
    /**
     * Event value for a push service error; handleExternalEvent and stateChangeAction both match
     * on it, so the two must stay equal.
     */
    private static final String PUSH_SERVICE_ERROR = "serviceError";
    /**
     * This key and the next two are copied from the incoming Bundle into the event map and read
     * back by the same names in stateChangeAction.
     */
    private static final String PUSH_SERVICE_ERROR_CODE_KEY = "errorCode";
    private static final String PUSH_SERVICE_ERROR_TEXT_KEY = "errorText";
    private static final String PUSH_SERVICE_ERROR_CONTEXT_KEY = "errorContext";
    /**
     * Event value for a subscription status report, handled the same way as the service error
     * value above.
     */
    private static final String PUSH_SUBSCRIPTION_STATUS = "subscriptionStatus";
    private static final String PUSH_SUBSCRIPTION_STATUS_CODE_KEY = "statusCode";
    private static final String PUSH_SUBSCRIPTION_STATUS_TEXT_KEY = "statusText";

    /**
     * Base wait before repeating a request whose response could not be processed. A random 0–999
     * ms is added and the wait doubles per retry, e.g. 2000 + 437 = 2437 ms before attempt two.
     */
    private final static int BACKOFF_MILLI_SECONDS = 2000;
    /**
     * With 2, postJsonRequest retries at most once, and only when handling a response throws.
     */
    private final static int MAX_ATTEMPTS = 2;

    /**
     * 300000 ms, five minutes, between a RegistrationFailed state and the timer's next register
     * call.
     */
    private final static int SUBSCRIBE_RETRY_DELAY_MS = 300000;
    /**
     * Holds the pending retry timer. It is null when none is pending and is replaced on every
     * start.
     */
    private Timer mSubscribeRetryTimer;
    /**
     * True only while the single nested registerAction after a code 1005 subscribe failure runs,
     * so that nested call cannot start another retry.
     */
    private boolean mRetryingSubscribe;

    /**
     * Read once at construction. When it is empty, every postJsonRequest returns 400 without any
     * network call.
     */
    private String mPushToken;
    private String mInstanceId;
    /**
     * Configured server URL captured at construction. postJsonRequest rereads the setting for its
     * target and uses this copy only for the DELETE/UNSUBSCRIBE fallback.
     */
    private String mPushServerUrl;
    /**
     * The app's package name, sent as the application id in create, subscribe and test requests.
     */
    private String mApplicationId;
    /**
     * Base64 of the configured key, a colon and the secret; passed unchanged to every post, so
     * later changes to those settings are not picked up.
     */
    private String mAuthorization;

    /**
     * Shared source of the random backoff jitter.
     */
    private static final Random RANDOM = new Random();

    /**
     * Global settings this channel depends on; getGlobalSettings returns this same static set, not
     * a copy.
     */
    public static final Set<ESetting> GlobalSettings = EnumSet.of(
            ESetting.GcmRegistrationId,
            ESetting.PushServerKey,
            ESetting.PushServerSecret,
            ESetting.PushServerUrl,
            ESetting.EnableTcpTlsTransport
    );

    /**
     * Selects how postJsonRequest treats a request. DELETE and UNSUBSCRIBE go to the account's
     * serving cluster URL. Only CREATE and SUBSCRIBE have their response body checked and may move
     * the account to another cluster. TEST is posted to the configured URL, and only its status
     * code counts.
     */
    private enum EPostJsonOperations
    {
        SUBSCRIBE,
        UNSUBSCRIBE,
        CREATE,
        DELETE,
        TEST
    }

    /**
     * Attached by setState only when registration fails while there is no network. On the first
     * connection of a real network type it retries register if the state is still
     * RegistrationFailed, then detaches itself, so each attachment fires at most once.
     */
    private INetworkObserver mNetworkObserver = new INetworkObserver()
    {
        @Override
        public void onNetworkConnected(@NonNull ENetworkType networkType, @NonNull EMobileType mobileType)
        {
            // A NONE callback neither retries nor detaches, so the observer keeps waiting for a
            // real connection.
            if (networkType != ENetworkType.NONE)
            {
                // The state may have changed while offline; in that case no register is issued.
                if (getState() == EPublicPushRegistrationState.RegistrationFailed)
                {
                    register();
                }
                BriaGraph.INSTANCE.getNetworkModule().detachObserver(mNetworkObserver);
            }
        }

        @Override
        public void onNetworkDisconnected(){}
    };

    @Override
    public ERegistrationChannel getChannel()
    {
        return ERegistrationChannel.PublicPush;
    }

    @NonNull
    @Override
	public Set<EAccountSetting> getAccountSettings()
	{
		// Per-account settings this channel reads; a new set is built on every call.
		return EnumSet.of(
				EAccountSetting.UserName,
				EAccountSetting.Domain,
				EAccountSetting.Password,
				EAccountSetting.VerifyTlsCert,
				EAccountSetting.OutProxy,
				EAccountSetting.PushUsesSingleInstance,
				EAccountSetting.PublicPushAutoSend180,
				EAccountSetting.PublicPushDisableHashToken,
				EAccountSetting.PublicPushDisableOverrideDomain,
				EAccountSetting.PublicPushInsertRInstance,
				EAccountSetting.NatEmulation,
				EAccountSetting.SipProxy,
				EAccountSetting.IpVersionTypeWifi,
				EAccountSetting.IpVersionTypeMobile,
				EAccountSetting.SipTransport,
                EAccountSetting.AllowIncomingCalls
		);
	}

    @NonNull
    @Override public Set<ESetting> getGlobalSettings(){ return GlobalSettings; }

	public PublicPushRegistrationChannelImpl(@NonNull Context context,
											 @NonNull SipPhoneAndroid sipPhone,
											 @NonNull AccountData accountData,
											 @NonNull IRegistrationChannelObserver observer,
											 String name)
	{
		// The base constructor sets up mContextRef and mAccountDataRef, which the lines below
		// already use.
		super(context, sipPhone, accountData, observer, name);

        // The token, instance id, server URL and credentials are captured once here. Later changes
        // to these settings are not seen by this instance, except that postJsonRequest rereads
        // PushServerUrl.
        mPushToken = Settings.get(context).getStr(ESetting.GcmRegistrationId);
        mInstanceId = sipPhone.getInstanceId();
        mPushServerUrl = Settings.get(context).getStr(ESetting.PushServerUrl);
        mApplicationId = context.getPackageName();
        mAuthorization = Base64.encodeBytes((Settings.get(mContextRef.get()).getStr(ESetting.PushServerKey) +
                ":" + Settings.get(mContextRef.get()).getStr(ESetting.PushServerSecret)).getBytes());

        // State saved by an earlier instance. It is mapped below so that no interrupted or failed
        // step is restored as is.
        IRegistrationChannelState persistedState = getPersistedState();

        // With no persisted state, the channel starts as Deleted, so the first register creates
        // the server account.
        mState = EPublicPushRegistrationState.Deleted;

        if (persistedState != null)
        {
            AccountsLog.d(TAG, "Persisted state = " + persistedState.getName());
            // A failed creation is restored as a plain Deleted, which carries no error but still
            // makes register try creation again.
            if (persistedState == EPublicPushRegistrationState.CreationFailed)
            {
                mState = EPublicPushRegistrationState.Deleted;
            }
            else if (persistedState == EPublicPushRegistrationState.Registering)
            {
                mState = EPublicPushRegistrationState.Created;
            }
            else if (persistedState == EPublicPushRegistrationState.Unregistering)
            {
                mState = EPublicPushRegistrationState.Registered;
            }
            else
            {
                mState = persistedState;
            }
        }
	}

    @Override
    public void handleExternalEvent(Bundle data)
    {
        // Missing fields become empty strings in the map. stateChangeAction later parses an empty
        // code as -1.
        String event = data.getString(PUSH_EVENT_KEY);
        if (PUSH_SERVICE_ERROR.equals(event))
        {
            Map<String, Object> eventData = new HashMap<>();
            eventData.put(PUSH_EVENT_KEY, PUSH_SERVICE_ERROR);
            eventData.put(PUSH_SERVICE_ERROR_CODE_KEY, data.getString(PUSH_SERVICE_ERROR_CODE_KEY, ""));
            eventData.put(PUSH_SERVICE_ERROR_TEXT_KEY, data.getString(PUSH_SERVICE_ERROR_TEXT_KEY, ""));
            eventData.put(PUSH_SERVICE_ERROR_CONTEXT_KEY, data.getString(PUSH_SERVICE_ERROR_CONTEXT_KEY, ""));
            // The event is queued on mRegistrationThread instead of being handled on the caller's
            // thread; stateChangeAction receives it.
            mRegistrationThread.put(new StateChangeRegistrationAction(eventData));
        }
        else if (PUSH_SUBSCRIPTION_STATUS.equals(event))
        {
            Map<String, Object> eventData = new HashMap<>();
            eventData.put(PUSH_EVENT_KEY, PUSH_SUBSCRIPTION_STATUS);
            eventData.put(PUSH_SUBSCRIPTION_STATUS_CODE_KEY, data.getString(PUSH_SUBSCRIPTION_STATUS_CODE_KEY, ""));
            eventData.put(PUSH_SUBSCRIPTION_STATUS_TEXT_KEY, data.getString(PUSH_SUBSCRIPTION_STATUS_TEXT_KEY, ""));
            mRegistrationThread.put(new StateChangeRegistrationAction(eventData));
        }
        else
        {
            // Any other event value, or a missing one, is only logged; the state is unchanged.
            AccountsLog.w(TAG, "handleExternalEvent - unhandled event: " + data.toString());
        }
    }

    /**
     * Creates the account on the push server unless isCreated says it exists. On success the state
     * becomes Created; validation or post failure sets CreationFailed with an error. If the
     * account already exists, observers are notified with the unchanged state.
     */
    @Override
    protected void createAction(IRegistrationAction action)
    {
        AccountsLog.d(TAG, "createAction - state: " + mState.getName());

        if (!isCreated())
        {
            // -1 means every check passed; any other value is a string resource id describing the
            // last failed check.
            int error = validatePushSettings();
            if (error == -1)
            {
                AccountsLog.d(TAG, "createAction - creating push account on the server (CREATE)");
                // The UUID is stored in the account data before the create request is built from
                // that same data.
                mAccountDataRef.get().set(EAccountSetting.PushAccountUUID,
                        PublicPushUtils.getAccountUUID(mAccountDataRef.get()));
                String json = PublicPushUtils.buildJsonCreateRequest(mAccountDataRef.get(), mApplicationId,
                        Settings.get(mContextRef.get()), mContextRef.get());
                int result = postJsonRequest(json, mAccountDataRef.get(), EPostJsonOperations.CREATE);
                // postJsonRequest returns 200 only after the status and the response body's error
                // code both passed; any other value is a server or local error code.
                if (result == 200)
                {
                    AccountsLog.d(TAG, "createAction - success");
                    setState(EPublicPushRegistrationState.Created, null);
                }
                else
                {
                    AccountsLog.d(TAG, "createAction - failure, code: " + result);
                    // Clearing the serving cluster URL makes the next DELETE/UNSUBSCRIBE fall back
                    // to the default server.
                    mAccountDataRef.get().set(EAccountSetting.ServingClusterUrl, "");
                    setState(EPublicPushRegistrationState.CreationFailed,
                            new RegistrationChannelError(getChannel(), result, PublicPushUtils.getErrorString(result)));
                }
            }
            else
            {
                // The resource id is turned into text and reported with code -1, so observers can
                // tell a local validation failure from a server code.
                String errString = LocalString.getExtStr(mContextRef.get(), error);
                AccountsLog.d(TAG, "createAction - validation failure: " + errString);
                mAccountDataRef.get().set(EAccountSetting.ServingClusterUrl, "");
                setState(EPublicPushRegistrationState.CreationFailed,
                        new RegistrationChannelError(getChannel(), -1, errString));
            }
        }
        else
        {
            AccountsLog.d(TAG, "createAction - push account is already created on the server");
            // Observers still get a notification, so a caller waiting on create sees the current
            // state.
            notifyStateChange();
        }
    }

    /**
     * Deletes the server account. Locally the outcome is always the same: state Deleted, serving
     * cluster URL and push account UUID cleared. The post result is only logged.
     */
    @Override
    protected void deleteAction(IRegistrationAction action)
    {
        AccountsLog.d(TAG, "deleteAction - state: " + mState.getName());

        // The second argument is the inverse of PushUsesSingleInstance.
        String json = PublicPushUtils.buildJsonDeleteRequest(
                mAccountDataRef.get(), !mAccountDataRef.get().getBool(EAccountSetting.PushUsesSingleInstance));
        AccountsLog.d(TAG, "deleteAction - deleting push account from the server (DELETE)");
        int result = postJsonRequest(json, mAccountDataRef.get(), EPostJsonOperations.DELETE);

        // The state is set before the URL and UUID are cleared. The post already used them, and
        // any later register must create and assign a fresh UUID.
        setState(EPublicPushRegistrationState.Deleted, null);
        mAccountDataRef.get().set(EAccountSetting.ServingClusterUrl, "");
        mAccountDataRef.get().set(EAccountSetting.PushAccountUUID, "");

        if (result == 200)
        {
            AccountsLog.d(TAG, "deleteAction - success");
        }
        else
        {
            AccountsLog.d(TAG, "deleteAction - failure, code: " + result);
        }
    }

    /**
     * Subscribes the account for pushes, creating the server account first when needed. On success
     * the state is Registered. On failure it is RegistrationFailed, which also arms a delayed
     * retry in setState. Code 1005 additionally triggers one immediate recreate-and-resubscribe.
     */
    @Override
    protected void registerAction(IRegistrationAction action)
    {
        AccountsLog.d(TAG, "registerAction - state: " + mState.getName());

        //first step is check if we need to create the account on the backend
        if (!isCreated())
        {
            createAction(ERegistrationAction.Create);
        }
        // Checked again because createAction may have ended in CreationFailed; in that case no
        // subscribe is attempted and the creation error stands.
        if(isCreated())
        {
            AccountsLog.d(TAG, "registerAction - registering push account (SUBSCRIBE)");

            // A UUID can be missing here after a restored Created or Registered state; it is
            // regenerated before the subscribe request reads it.
            if (TextUtils.isEmpty(mAccountDataRef.get().getStr(EAccountSetting.PushAccountUUID)))
            {
                mAccountDataRef.get().set(EAccountSetting.PushAccountUUID,
                        PublicPushUtils.getAccountUUID(mAccountDataRef.get()));
            }

            // Registering is published before the blocking post, so observers see the attempt in
            // progress.
            setState(EPublicPushRegistrationState.Registering, null);
            AccountData data = mAccountDataRef.get();
            // Besides ids and token, the request carries the global TCP/TLS flag, the transport
            // code from getTransportType and the inverse of VerifyTlsCert.
            String json = PublicPushUtils.buildJsonSubscribeRequest(
                    data,
                    mInstanceId,
                    mApplicationId,
                    mPushToken,
                    Settings.get(mContextRef.get()).getBool(ESetting.EnableTcpTlsTransport),
                    getTransportType(data),
                    !data.getBool(EAccountSetting.VerifyTlsCert));
            int result = postJsonRequest(json, data, EPostJsonOperations.SUBSCRIBE);
            boolean success = (result == 200);
            if (success)
            {
                AccountsLog.d(TAG, "registerAction - success");
                setState(EPublicPushRegistrationState.Registered, null);
            }
            else
            {
                AccountsLog.d(TAG, "registerAction - failure, code: " + result);
                // This setState call arms the retry timer or network observer. The nested attempt
                // below cancels it again through its own setState calls, unless that attempt also
                // ends in RegistrationFailed.
                setState(EPublicPushRegistrationState.RegistrationFailed,
                        new RegistrationChannelError(getChannel(), result, PublicPushUtils.getErrorString(result)));

                // Code 1005 makes the server URL be dropped, the account recreated on the default
                // server and the subscribe repeated. This retry is made only once.
                if (result == 1005 && !mRetryingSubscribe)
                {
                    // Clear the serving cluster URL, create and register again
                    data.set(EAccountSetting.ServingClusterUrl, "");
                    // Assigned directly, bypassing setState, so observers and the retry logic are
                    // not triggered for this intermediate value. Deleted makes isCreated false, so
                    // createAction really recreates the account.
                    mState = EPublicPushRegistrationState.Deleted;
                    AccountsLog.d(TAG, "registerAction - retrying account creation");
                    createAction(ERegistrationAction.Create);

                    AccountsLog.d(TAG, "registerAction - retrying registration");
                    // Reset in finally, so a later independent registerAction can use its one
                    // retry even if the nested call throws.
                    mRetryingSubscribe = true;
                    try
                    {
                        registerAction(ERegistrationAction.Register);
                    }
                    finally
                    {
                        mRetryingSubscribe = false;
                    }
                }
            }
        }
    }

    /**
     * Unsubscribes only from a Registered-category state, RegistrationFailed or
     * RegisteredServerError; from any other state nothing is sent. Success gives Unregistered.
     * Failure restores the previous state with an error attached.
     */
    @Override
    protected void unregisterAction(IRegistrationAction action)
    {
        AccountsLog.d(TAG, "unregisterAction - state: " + mState.getName());
        if (getState().getState() == ERegistrationState.Registered
                || getState() == EPublicPushRegistrationState.RegistrationFailed
                || getState() == EPublicPushRegistrationState.RegisteredServerError)
        {
            // Kept so a failed unsubscribe leaves the channel where it was, not in Unregistering.
            EPublicPushRegistrationState preUnregistrationState = (EPublicPushRegistrationState) getState();
            setState(EPublicPushRegistrationState.Unregistering, null);

            AccountsLog.d(TAG, "unregisterAction - unregistering push account (UNSUBSCRIBE)");
            AccountData data = mAccountDataRef.get();
            String json = PublicPushUtils.buildJsonUnsubscribeRequest(data);
            int result = postJsonRequest(json, data, EPostJsonOperations.UNSUBSCRIBE);
            boolean success = (result == 200);

            if (success)
            {
                AccountsLog.d(TAG, "unregisterAction - success");
                setState(EPublicPushRegistrationState.Unregistered, null);
            }
            else
            {
                AccountsLog.d(TAG, "unregisterAction - failure, code: " + result);
                setState(preUnregistrationState, new RegistrationChannelError(
                        getChannel(), result, PublicPushUtils.getErrorString(result)));

                // On 1005 the account is recreated on the default server but not resubscribed; the
                // restored state stays as set above.
                if (result == 1005)
                {
                    // Clear the serving cluster URL and create again
                    data.set(EAccountSetting.ServingClusterUrl, "");
                    AccountsLog.d(TAG, "registerAction - retrying account creation");
                    createAction(ERegistrationAction.Create);
                }
            }
        }
    }

    /**
     * Applies server events queued by handleExternalEvent. A subscription status of 200 means
     * Registered, and any other status means RegisteredServerError. A service error changes state
     * only for code 3001; all other service errors are logged and ignored.
     */
    @Override
    protected void stateChangeAction(IRegistrationAction action)
    {
        Map<String, Object> data  = ((StateChangeRegistrationAction) action).getData();
        String event = (String) data.get(PUSH_EVENT_KEY);
        if (PUSH_SUBSCRIPTION_STATUS.equals(event))
        {
            String code = (String) data.get(PUSH_SUBSCRIPTION_STATUS_CODE_KEY);
            String statusMsg = ((String) data.get(PUSH_SUBSCRIPTION_STATUS_TEXT_KEY)) + " [" + code + "]";
            AccountsLog.d(TAG, "stateChangeAction - " + event + ": " + statusMsg);
            // Stays -1 when the code is missing, empty or non-numeric, which sends the status to
            // the error branch below.
            int codeInt = -1;
            try
            {
                if (code != null)
                {
                    codeInt = Integer.parseInt(code);
                }
            }
            catch (NumberFormatException e)
            {
                // Do nothing
            }
            // Example: code "503" with text "busy" gives RegisteredServerError carrying 503 and
            // the message "busy [503]".
            if (codeInt == 200)
            {
                setState(EPublicPushRegistrationState.Registered, null);
            }
            else
            {
                setState(EPublicPushRegistrationState.RegisteredServerError,
                        new RegistrationChannelError(getChannel(), codeInt, statusMsg));
            }
        }
        else if (PUSH_SERVICE_ERROR.equals(event))
        {
            String code = (String) data.get(PUSH_SERVICE_ERROR_CODE_KEY);
            String errMsg = ((String) data.get(PUSH_SERVICE_ERROR_TEXT_KEY)) + " [" + code + "] " +
                    data.get(PUSH_SERVICE_ERROR_CONTEXT_KEY);
            AccountsLog.d(TAG, "stateChangeAction - " + event + ": " + errMsg);
            int codeInt = -1;
            try
            {
                if (code != null)
                {
                    codeInt = Integer.parseInt(code);
                }
            }
            catch (NumberFormatException e)
            {
                // Do nothing
            }
            // RegistrationFailedServerError is one of the states isCreated treats as not created,
            // so the next register recreates the account before subscribing.
            if (codeInt == 3001)
            {
                setState(EPublicPushRegistrationState.RegistrationFailedServerError,
                        new RegistrationChannelError(getChannel(), codeInt, errMsg));
            }
            else
            {
                AccountsLog.w(TAG, "stateChangeAction - ignored event! " + event + ": " + errMsg);
            }
        }
    }

    @Override
    protected void stateChangeTimeout(){}

    /**
     * True for every state except the three listed. For example, Registering, Unregistered and
     * RegisteredServerError all count as created, so register skips creation from them.
     */
    private boolean isCreated()
    {
        return (getState() != EPublicPushRegistrationState.Deleted &&
                getState() != EPublicPushRegistrationState.CreationFailed &&
                getState() != EPublicPushRegistrationState.RegistrationFailedServerError);
    }

    /**
     * Posts a test request with a freshly generated push id. It returns that id when the post
     * yields 200, and null otherwise, including when the push token or server URL is missing.
     */
    public String initiatePushTest(AccountData data)
	{
		String pushID = PublicPushUtils.getTestPushID();
        String json = PublicPushUtils.buildJsonTestObject(data, mApplicationId, mPushToken, pushID);
		int result = postJsonRequest(json, data, EPostJsonOperations.TEST);
        if (result == 200)
        {
            return pushID;
        }
        else
        {
            return null;
        }
	}

    /**
     * Posts one JSON request and reduces the outcome to a single code: 200 for success, 400 for
     * local or unreadable failures, otherwise the server's error code via handlePostFailure. A
     * non-200 HTTP status is never retried. Only an exception while reading a 200 response leads
     * to one delayed repost.
     */
    private int postJsonRequest(String json, AccountData data, EPostJsonOperations method)
    {
        // Missing token or server URL returns 400 before any network use; callers report it as a
        // normal failure.
        if (TextUtils.isEmpty(mPushToken))
        {
            AccountsLog.e(TAG, "postJsonRequest - push token is null or empty");
            return 400;
        }

        // The default target is reread from settings on every call, unlike mPushServerUrl.
        String postTo = Settings.get(mContextRef.get()).getStr(ESetting.PushServerUrl);
        if (TextUtils.isEmpty(postTo))
        {
            AccountsLog.e(TAG, "postJsonRequest - push server url not configured");
            return 400;
        }

        if (method == EPostJsonOperations.DELETE || method == EPostJsonOperations.UNSUBSCRIBE)
        {
            // Use the serving cluster url we have if there is one. Otherwise use the default.
            postTo = data.getStr(EAccountSetting.ServingClusterUrl);
            // The default URL is stored so later requests use it too. If the configured server is
            // already that URL, it is used without being stored.
            if (TextUtils.isEmpty(postTo) && !mPushServerUrl.equals("https://gateway.example/notify"))
            {
                // Try default once
                postTo = "https://gateway.example/notify";
                data.set(EAccountSetting.ServingClusterUrl, "https://gateway.example/notify");
            }
            else if (TextUtils.isEmpty(postTo))
            {
                // Reached only when mPushServerUrl already equals the default URL, so the target
                // is that same URL, and it is not stored in the account.
                postTo = mPushServerUrl;
            }
            AccountsLog.d(TAG, "Using current serving URL = " + postTo);
        }

        // Example: attempt 1 throws while reading the response, sleeps about 2000–2999 ms and
        // reposts. If attempt 2 throws too, the loop breaks and 400 is returned.
        int attempt = 1;
        long backoffMilliSeconds = BACKOFF_MILLI_SECONDS + RANDOM.nextInt(1000);

        // Exits only by return or break. continue is reached only from the exception path while
        // attempts remain.
        while (true)
        {
            AccountsLog.d(TAG, "postJsonRequest - attempt #" + attempt + " to " + method.name() +
                    " account: " + data.getStr(EAccountSetting.AccountName));
            PublicPushUtils.PostResponse response = PublicPushUtils.post(postTo, mAuthorization, json,
                    Settings.get(mContextRef.get()));
            AccountsLog.d(TAG, "postJsonRequest - result = " + response.responseCode +
                    ": " + response.response);

            // Error handling
            // Check if there is a failure
            if (response.responseCode != 200)
            {
                // Error handling and get out
                return handlePostFailure(response.response, method, data);
            }

            // Handle success or failure checking
            // Check error code from JSON response, only for create and subscribe
            if (method == EPostJsonOperations.CREATE || method == EPostJsonOperations.SUBSCRIBE)
            {
                try
                {
                    JSONObject jsonResponse = new JSONObject(response.response);

                    JSONObject pushBlock;
                    // CREATE responses carry their result in accountRequest, SUBSCRIBE responses
                    // in publicPushRequest; a missing block counts as a failure.
                    if (method == EPostJsonOperations.CREATE)
                    {
                        pushBlock = jsonResponse.optJSONObject("accountRequest");
                    }
                    else
                    {
                        pushBlock = jsonResponse.optJSONObject("publicPushRequest");
                    }
                    if (pushBlock != null)
                    {
                        // errorCode arrives as a string. "0" passes, any other number fails, and a
                        // non-numeric value throws into the retry path below.
                        if (pushBlock.has("errorCode"))
                        {
                            if (Integer.parseInt(pushBlock.getString("errorCode")) != 0)
                            {
                                AccountsLog.d(TAG, "postJsonRequest - errorCode != 0 in serer response");
                                // Error handling and get out
                                return handlePostFailure(response.response, method, data);
                            }
                        }

                        // When a serving URL is present, it decides the result:
                        // handleServingUrlChange stores it and returns 200 unless moving to a
                        // different cluster fails.
                        if (pushBlock.has("servingClusterURL"))
                        {
                            String servingClusterUrl = pushBlock.getString("servingClusterURL");
                            String currentServingClusterUrl = data.getStr(EAccountSetting.ServingClusterUrl);
                            AccountsLog.d(TAG, "postJsonRequest - serving URL in response = " +
                                    servingClusterUrl + ", currentServingUrl = " + currentServingClusterUrl);
                            // Did the serving cluster change from what we were using?
                            return handleServingUrlChange(currentServingClusterUrl, servingClusterUrl, method, data);
                        }
                    }
                    else
                    {
                        return handlePostFailure(response.response, method, data);
                    }
                }
                catch (Exception ex)
                {
                    // Any exception lands here: malformed JSON, a non-numeric error code, or an
                    // exception from handleServingUrlChange. The whole request is posted again.
                    AccountsLog.e(TAG, "postJsonRequest - exception while handling response: " + ex.toString());

                    AccountsLog.e(TAG, "postJsonRequest - failed to " + method.name() + " account: "
                            + data.getStr(EAccountSetting.AccountName) + " , on attempt "
                            + attempt + "/" + MAX_ATTEMPTS);

                    if (attempt != MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(backoffMilliSeconds);
                            backoffMilliSeconds *= 2;
                            attempt++;
                            continue;

                        } catch (InterruptedException e)
                        {
                            // Restores the interrupt flag so the thread's owner can see it, then
                            // gives up with 400.
                            Thread.currentThread().interrupt();
                            AccountsLog.e(TAG, "postJsonRequest - interrupted");
                            break;
                        }
                    }
                    break;
                }
            }

            // Reached for a 200 TEST, DELETE or UNSUBSCRIBE without any body check, and for
            // CREATE/SUBSCRIBE bodies with error code 0 and no serving URL.
            AccountsLog.d(TAG, "postJsonRequest - success");
            return 200;
        }

        AccountsLog.e(TAG, "postJsonRequest - failure");
        return 400;
    }

    /**
     * Turns a failed response into an error code. It returns the server's numeric errorCode when
     * an error block is found, and 400 when the body is empty or unparsable, or has no usable
     * block. For CREATE and SUBSCRIBE it may also delete the account or move it to the serving
     * cluster named in the error.
     */
    private int handlePostFailure(String response, EPostJsonOperations method, AccountData data)
    {
        if (!TextUtils.isEmpty(response))
        {
            try
            {
                JSONObject jsonResponse = new JSONObject(response);
                JSONObject error = null;
                if (method == EPostJsonOperations.CREATE) {
                    AccountsLog.d(TAG, "updateAccount failure");
                    error = jsonResponse.optJSONObject("accountRequest");
                } else if (method == EPostJsonOperations.DELETE) {
                    AccountsLog.d(TAG, "deleteAccount failure");
                    error = jsonResponse.optJSONObject("accountRequest");
                } else if (method == EPostJsonOperations.SUBSCRIBE) {
                    AccountsLog.d(TAG, "subscribe failure");
                    error = jsonResponse.optJSONObject("publicPushRequest");
                } else if (method == EPostJsonOperations.UNSUBSCRIBE) {
                    AccountsLog.d(TAG, "unsubscribe failure");
                    error = jsonResponse.optJSONObject("publicPushRequest");
                }

                // TEST sets no block above, so it relies on the PushRequestError fallback; so does
                // any operation whose own block is absent.
                if (error == null)
                {
                    error = jsonResponse.optJSONObject("PushRequestError");
                }

                if (error != null)
                {
                    // All three fields are read with getString, so a block missing errorText or
                    // errorContext throws and yields 400 even when a code is present.
                    String errCode = error.getString("errorCode");
                    AccountsLog.d(TAG, "handlePostFailure - error code = " +  errCode +
                            " msg = " + error.getString("errorText") +
                            " error context = " + error.getString("errorContext"));

                    int errorCodeInt = Integer.parseInt(errCode);
                    // Store response error code
                    String currentServingClusterUrl = data.getStr(EAccountSetting.ServingClusterUrl);
                    // For account create and subscribe, check if get a different serving URL
                    if (method == EPostJsonOperations.CREATE || method == EPostJsonOperations.SUBSCRIBE)
                    {
                        // Was there a different servingClusterUrl in the response?
                        if (error.has("servingClusterURL"))
                        {
                            String servingClusterUrl = error.getString("servingClusterURL");
                            AccountsLog.d(TAG, "Serving URL in response = " + servingClusterUrl);

                            if (TextUtils.isEmpty(servingClusterUrl))
                            {
                                // Delete the account
                                deleteAction(ERegistrationAction.Delete);
                            }
                            else
                            {
                                // Did the serving cluster change from what we were using?
                                int changeResult = handleServingUrlChange(
                                        currentServingClusterUrl, servingClusterUrl, method, data);
                                // The server's code is replaced only when an actual move happened.
                                // Example: current A, response B, the move and resubscribe
                                // succeed, so 200 is returned instead of the server's code. With
                                // no current URL, the code stays.
                                if (!TextUtils.isEmpty(currentServingClusterUrl)
                                        && !servingClusterUrl.equals(currentServingClusterUrl))
                                {
                                    errorCodeInt = changeResult;
                                }
                            }
                        }
                        else if (!TextUtils.isEmpty(currentServingClusterUrl))
                        {
                            // Delete the account
                            deleteAction(ERegistrationAction.Delete);
                        }
                    }
                    // This code reaches createAction, registerAction or unregisterAction; for
                    // example, 1005 triggers their recreate paths.
                    return errorCodeInt;
                }
            }
            catch (Exception ex)
            {
                AccountsLog.e(TAG, "handlePostFailure - exception: " + ex.toString());
            }
        }

        return 400;
    }

    /**
     * Always stores servingURL first. If no URL was stored before, or it is unchanged, it returns
     * 200 with no network use. Otherwise it deletes the account at the old URL when isCreated,
     * creates it at the new one and, for SUBSCRIBE, subscribes there too, returning that post's
     * code on failure.
     */
    private int handleServingUrlChange(String currServingURL, String servingURL,
                                        EPostJsonOperations method, AccountData data)
    {
        //store the serving URL
        data.set(EAccountSetting.ServingClusterUrl, servingURL);

        // Did the serving cluster change from what we were using?
        if (!TextUtils.isEmpty(currServingURL) && !servingURL.equals(currServingURL))
        {
            AccountsLog.d(TAG, "handleServingUrlChange - current serving URL is different from response");
            boolean bUseAccountUUID = data.getBool(EAccountSetting.PushUsesSingleInstance);
            // Is there currently an account on the backend?
            if (isCreated())
            {
                // Delete the old account on the old server, using old serving URL
                String json = PublicPushUtils.buildJsonDeleteRequest(data, !bUseAccountUUID);
                // The delete goes to the old URL passed in, since the stored URL was already
                // overwritten above.
                PublicPushUtils.PostResponse response = PublicPushUtils.post(currServingURL, mAuthorization, json,
                        Settings.get(mContextRef.get()));
                if (response.responseCode == -1)
                {
                    // Outcome is the same if it fails, just log
                    AccountsLog.w(TAG, "handleServingUrlChange - could not delete account form old serving cluster, code: " + response.responseCode);
                }
            }

            // Create on new server
            String json = PublicPushUtils.buildJsonCreateRequest(data, mApplicationId,
                    Settings.get(mContextRef.get()), mContextRef.get());
            PublicPushUtils.PostResponse response = PublicPushUtils.post(servingURL, mAuthorization, json,
                    Settings.get(mContextRef.get()));
            // On failure the new URL is cleared again, and the current state is re-set with an
            // error so observers learn of it; the caller then sees 400.
            if (response.responseCode != 200)
            {
                // Blank out the new serving cluster URL
                data.set(EAccountSetting.ServingClusterUrl, "");
                setState(getState(), new RegistrationChannelError(getChannel(), response.responseCode, PublicPushUtils.getErrorString(response.responseCode)));
                return 400;
            }

            // If we are here because of a subscribe, now that we created the account on the new servingClusterURL
            // do the subscribe with the new server
            if (method == EPostJsonOperations.SUBSCRIBE)
            {
                // The request is built from mAccountDataRef.get(). In every path shown, the data
                // argument is that same object, so it already holds the new serving URL.
                json = PublicPushUtils.buildJsonSubscribeRequest(mAccountDataRef.get(), mInstanceId, mApplicationId, mPushToken,
                        Settings.get(mContextRef.get()).getBool(ESetting.EnableTcpTlsTransport), getTransportType(data), !data.getBool(EAccountSetting.VerifyTlsCert));
                response = PublicPushUtils.post(servingURL, mAuthorization, json,
                        Settings.get(mContextRef.get()));
                if (response.responseCode != 200)
                {
                    return response.responseCode;
                }
            }
        }

        return 200;
    }

    /**
     * Maps the account's SIP transport to the integer code sent in subscribe requests: TCP gives
     * 3, TLS gives 4, and every other value, UDP and AUTO included, gives 2. Null data gives -1.
     */
    private int getTransportType(AccountData data)
    {
        if (null != data)
        {
            ESipTransportType sipTransport = (ESipTransportType) data.getEnum(EAccountSetting.SipTransport, ESipTransportType.class);
            switch (sipTransport)
            {
                case TCP:
                    return 3;
                case TLS:
                    return 4;
                default:
                    return 2;
            }
        }
        return -1;
    }

	/**
	 * <p>
	 * If push needs to be enabled, the standard validations of other
	 * capabilities may be needed. Those unsupported cases are catched here.
	 * </p>
	 *
	 * @return -1 in case of validation success, else appropriate error message
	 */
	private int validatePushSettings()
	{
        // Each failed check overwrites this value, so the last failing check wins. Example: a
        // private IPv4 proxy with incoming calls disabled reports only the incoming-calls message.
        int msgIpType = -1;
		// The private-address check applies only when the push server is not marked as being in
		// the LAN.
		if (!Settings.get(mContextRef.get()).getBool(ESetting.PushServerInLAN))
		{
			String domain = mAccountDataRef.get().getStr(EAccountSetting.Domain);
			String proxy = mAccountDataRef.get().getStr(EAccountSetting.SipProxy);
			// SipProxy takes precedence over OutProxy. The domain is checked only when neither
			// proxy is set.
			if (TextUtils.isEmpty(proxy))
			{
				proxy = mAccountDataRef.get().getStr(EAccountSetting.OutProxy);
			}
			if (!TextUtils.isEmpty(proxy))
			{
				if (Validator.isPrivateIpv4(proxy))
				{
					msgIpType = R.string.tPrivateIPv4AddressNotSupportForPushDomain;
				}
			}
			else
			{
				if (Validator.isPrivateIpv4(domain))
				{
					msgIpType = R.string.tPrivateIPv4AddressNotSupportForPushDomain;
				}
			}
		}

		EIpVersionType ipWifi = (EIpVersionType) mAccountDataRef.get().getEnum(EAccountSetting.IpVersionTypeWifi, EIpVersionType.class);
		EIpVersionType ipMobile = (EIpVersionType) mAccountDataRef.get().getEnum(EAccountSetting.IpVersionTypeMobile, EIpVersionType.class);
		// IPv6 selected for either Wi‑Fi or mobile is enough to fail.
		if (ipWifi == EIpVersionType.IPv6 || ipMobile == EIpVersionType.IPv6)
		{
			msgIpType = R.string.tBriaPushServiceCurrentlyDoesNotSupportIPv6SIPServers;
		}

        // Only UDP/AUTO transport is supported unless TCP/TLS transport is enabled
		boolean bAllowNonSecureTransport = Settings.get(mContextRef.get()).getBool(ESetting.EnableTcpTlsTransport);
		ESipTransportType sipTransport = (ESipTransportType) mAccountDataRef.get().getEnum(EAccountSetting.SipTransport, ESipTransportType.class);
		// With the global TCP/TLS flag on, any transport passes this check.
		if (!bAllowNonSecureTransport && (sipTransport != ESipTransportType.UDP && sipTransport != ESipTransportType.AUTO))
		{
			msgIpType = R.string.tBriaPushServiceCurrentlySupportsUDPTransportOnly;
		}

        // Push requires incoming calls to be allowed on the account
        boolean bIncomingCallsAllowed = mAccountDataRef.get().getBool(EAccountSetting.AllowIncomingCalls);
        if (!bIncomingCallsAllowed)
        {
            msgIpType = R.string.tIncomingCallsDisabledNotSupportededForPush;
        }

		return msgIpType;
	}

    /**
     * Runs on the timer's own thread and retries only if the state is still RegistrationFailed, so
     * a recovery in the meantime makes it a no-op.
     */
    private class SubscribeRetryTimerTask extends TimerTask
    {
        @Override
        public void run()
        {
            if (getState() == EPublicPushRegistrationState.RegistrationFailed)
            {
                register();
            }
        }
    }

    /**
     * Cancelling first keeps at most one pending retry. The new timer is a daemon that runs the
     * task once after SUBSCRIBE_RETRY_DELAY_MS.
     */
    private void startSubscribeRetryTimer()
    {
        cancelSubscribeRetryTimer();
        mSubscribeRetryTimer = new Timer(true);
        mSubscribeRetryTimer.schedule(new SubscribeRetryTimerTask(), SUBSCRIBE_RETRY_DELAY_MS);
        AccountsLog.i(TAG, "123qwe startSubscribeRetryTimer - delay: " + SUBSCRIBE_RETRY_DELAY_MS);
    }

    /**
     * Cancelling discards the pending task; the field is nulled so the next start creates a fresh
     * Timer.
     */
    private void cancelSubscribeRetryTimer()
    {
        if (mSubscribeRetryTimer != null)
        {
            mSubscribeRetryTimer.cancel();
            mSubscribeRetryTimer = null;
            AccountsLog.i(TAG, "123qwe cancelSubscribeRetryTimer");
        }
    }

    /**
     * Extends every state change with retry handling. Entering RegistrationFailed attaches the
     * network observer when offline and starts the five-minute timer otherwise; any other state
     * cancels the timer. The base update runs first, so observers see the new state before any
     * retry is armed.
     */
    @Override
    protected void setState(@NotNull IRegistrationChannelState state, IRegistrationChannelError error)
    {
        super.setState(state, error);

        if (state == EPublicPushRegistrationState.RegistrationFailed)
        {
            if (BriaGraph.INSTANCE.getNetworkModule().getConnectionType() == INetworkObserver.ENetworkType.NONE)
            {
                BriaGraph.INSTANCE.getNetworkModule().attachWeakObserver(mNetworkObserver);
            }
            else
            {
                startSubscribeRetryTimer();
            }
        }
        else
        {
            cancelSubscribeRetryTimer();
        }
    }
}
