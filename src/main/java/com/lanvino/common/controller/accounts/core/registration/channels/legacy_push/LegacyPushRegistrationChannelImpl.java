/*
 * Registers or unregisters an account with a push server by sending a JSON document in an HTTP
 * POST. registerAction and unregisterAction publish an in-progress state, and registerToPushServer
 * builds the body and basic-auth credentials from the account data. doRegistration then calls
 * sendJsonCommand, which retries post up to five times with growing waits, and turns the outcome
 * into Registered, Unregistered or RegistrationFailed. The API key, push token and instance id are
 * read once in the constructor, so a later change to those settings is not seen by an existing
 * instance. All of this runs on the calling thread, including the sleeps between attempts.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.legacy_push;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.actions.IRegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.counterpath.sdk.android.SipPhoneAndroid;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.EnumSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LegacyPushRegistrationChannelImpl extends AbstractRegistrationChannel
{
	// ////////////////////////////////////////////////////////////////////////
	// Consts
	// ////////////////////////////////////////////////////////////////////////
	private final static String TAG = "LegacyPushRegistrationChannelImpl";

	/** Maximum number of attempts to register an account. */
	private static final int MAX_ATTEMPTS = 5;

	/** Wait time between attempts. */
	private static final int BACKOFF_MILLI_SECONDS = 2000;

	/**
	 * The single global setting this channel declares; the factory returns this same set object
	 * and merges it into its union.
	 */
	public static final Set<ESetting> GlobalSettings = EnumSet.of(
		ESetting.GcmRegistrationId
	);

	// ////////////////////////////////////////////////////////////////////////
	// Vars
	// ////////////////////////////////////////////////////////////////////////
	private static final Random RANDOM = new Random();

	// ---
	private String mApiKey;
	/**
	 * When this is null or empty, every send fails at once with no network call, and the channel
	 * ends in RegistrationFailed.
	 */
	private String mPushToken;
	/**
	 * Sent to the server wrapped as "<urn:uuid:" + id + ">" in the sip.instance field.
	 */
	private String mInstanceId;


	// ////////////////////////////////////////////////////////////////////////
	// Methods
	// ////////////////////////////////////////////////////////////////////////

	public LegacyPushRegistrationChannelImpl(@NonNull Context appContext,
											 @NonNull SipPhoneAndroid engine,
											 @NonNull AccountData accountData,
											 @NonNull IRegistrationChannelObserver channelObserver,
											 String accId){
		super(appContext, engine, accountData, channelObserver, accId);

		mApiKey = Settings.get(appContext).getStr(ESetting.PushGcmApiKey);
		mPushToken = Settings.get(appContext).getStr(ESetting.GcmRegistrationId);
		mInstanceId = engine.getInstanceId();
		getPersistedState();

		//  Override the state of the base class.
		mState = ELegacyPushRegistrationState.Unregistered;
	}

	@Override
	public ERegistrationChannel getChannel() {
		return ERegistrationChannel.LegacyPush;
	}

	@NonNull
	@Override
	public Set<EAccountSetting> getAccountSettings() {
		// Built anew on each call, unlike the shared GlobalSettings set.
		return EnumSet.of(EAccountSetting.UsePushNotifications);
	}

	@NonNull
	@Override
	public Set<ESetting> getGlobalSettings() {
		return GlobalSettings;
	}

	/**
	 * This is called when creating a new account. Overridden so that creating the
	 * account only notifies the current state; server registration happens in
	 * registerAction.
	 * 
	 * @see com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel#createAction(com.lanvino.common.controller.accounts.core.registration.actions.IRegistrationAction)
	 */
	@Override
	protected void createAction(IRegistrationAction action) {
		// The constructor sets mState to Unregistered, so a newly built channel reports that state
		// when the account is created.
		if (mState != null) {
			notifyStateChange();
		}	
	}

	@Override
	protected void registerAction(IRegistrationAction action) {
		// The in-progress state is published before the blocking request; doRegistration sets the
		// final state when sending ends.
		setState(ELegacyPushRegistrationState.Registering, null);
		registerToPushServer(mAccountDataRef.get(), true);
	}
		
	@Override
	protected void unregisterAction(IRegistrationAction action) {
		setState(ELegacyPushRegistrationState.Unregistering, null);
		registerToPushServer(mAccountDataRef.get(), false);
	}

	/**
	 * Deleting, outside state changes and state-change timeouts need no work for this channel.
	 */
	@Override
	protected void deleteAction(IRegistrationAction action) {}

	@Override
	protected void stateChangeAction(IRegistrationAction action) {}

	@Override
	protected void stateChangeTimeout() {}

	/** Common method to register and unregister to a push server.
	 * 
	 * @param abData
	 * @param reg
	 */
	private void registerToPushServer(AccountData abData, boolean reg) {
		AccountsLog.d(TAG, "RegisterToPushServer called - " + reg);
	
		// The user name is used both as the sipUser field and as the basic-auth user; for example,
		// user "u" and password "p" give "u:p" before Base64 encoding. getBytes uses the platform
		// default charset.
		String strRequestJson = buildJsonRegistrationObject(abData.getStr(EAccountSetting.UserName), reg);
		String authStr = abData.getStr(EAccountSetting.UserName) + ":" + abData.getStr(EAccountSetting.Password);
		authStr = Base64.encodeBytes(authStr.getBytes());
	
		doRegistration(abData.getStr(EAccountSetting.AccountName), authStr, strRequestJson, reg);
	}
	
	private void doRegistration(String accountName, String auth, String requestJson, boolean reg) {
		ELegacyPushRegistrationState state;
		// A successful unregister maps to Unregistered. A failure maps to RegistrationFailed in
		// both directions, including a failed unregistration.
		if (sendJsonCommand(reg, requestJson, auth)) {
			AccountsLog.i(TAG, "Registered to push server: " + reg + ",  account: " + accountName);
			state = reg ? ELegacyPushRegistrationState.Registered : ELegacyPushRegistrationState.Unregistered;
		} else {
			AccountsLog.e(TAG, "Registration to push server failed, account: " + accountName);
			state = ELegacyPushRegistrationState.RegistrationFailed;
		}
		setState(state, null);
	}
	
	/**
	 * Sends the registration or unregistration request to the push server,
	 * retrying with exponential backoff.
	 *
	 * @param reg
	 *            true to register, false to unregister
	 * @param requestJson
	 *            The Json payload for the push server
	 * @param auth
	 *            Base64 encoded basic authentication credentials
	 *
	 * @return true if the request succeeded
	 */
	private boolean sendJsonCommand(boolean reg, String requestJson, String auth) {
		// The token check comes first, so a device without a token never contacts the server. The
		// failure is logged at info level only.
		if(TextUtils.isEmpty(mPushToken)){
			AccountsLog.i(TAG, "Register to backend failed, regId is NULL.");
			return false;
		}
		AccountsLog.d(TAG, "Push " + (reg ? "registering" : "un-registering") + 
				" device (regId = " + mPushToken + ")"); 
	
		String server = Settings.get(mContextRef.get()).getStr(ESetting.PushServerUrl);
		String accountName = mAccountDataRef.get().getStr(EAccountSetting.AccountName);
	
		// Once GCM returns a registration id, use this id to register with the
		// push server so that messages can be sent to this device

		long backoff = BACKOFF_MILLI_SECONDS + RANDOM.nextInt(1000);
	
		// The first wait is 2000 ms plus 0–999 ms of jitter and doubles after each failure. With a
		// jitter of 500 the waits are 2500, 5000, 10000 and 20000 ms, and no wait follows the
		// fifth failure, so up to 37.5 s of sleeping alone.
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			AccountsLog.d(TAG, "Attempt #" + i + " to " +
					(reg ? "register" : "un-register") + " account: " + accountName);
			try {
				// Any exception, including a non-200 reply, counts as a failed attempt; success
				// means post returned without throwing. Settings are read again on each attempt.
				post(server, auth, requestJson, Settings.get(mContextRef.get()));
				return true;
			} catch (Exception e) {
				AccountsLog.d(TAG, "Failed to register account: " + accountName + " , on attempt " + i + "/" + MAX_ATTEMPTS, e);
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					// An interrupt restores the thread's interrupt flag and abandons the remaining
					// attempts, which leads to RegistrationFailed.
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// Interrupted while waiting - exit.
					Thread.currentThread().interrupt();
					return false;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		return false;
	}
	
	/**
	 * Issue a POST request to the server.
	 *
	 * @param endpoint
	 *            POST address.
	 * @param auth
	 *            Base64 encoded basic authentication credentials.
	 * @param requestJson
	 *            request body.
	 * @param pSettings
	 *            settings holding the certificate validation options.
	 *
	 * @throws Exception
	 *             if the request fails or the server does not answer with 200.
	 */
	private void post(String endpoint, String auth, String requestJson, ISettings<ESetting> pSettings) throws Exception {

		URL url;
		CpcHttpConnection conn = null; 
		try {
	
			AccountsLog.d(TAG, "Sending push request to: " + endpoint);
			// A malformed URL is rethrown as a plain Exception, so the caller treats it like any
			// other failed attempt and retries the same URL.
			url = new URL(endpoint);
		} catch (Exception e) {
			throw new Exception(e);
		}
		try {
			// Certificate checks use the push public key list and the strict pinning flag from the
			// settings passed in.
			conn = Factories.getHttpClientFactory().newHttpConnection(url);
			conn.setCustomCpcCertValidation(
					true, 
					pSettings.getList(ESetting.PushSslPublicKeys, String.class),
					pSettings.getBool(ESetting.PushStrictSslCertPinning));

			
	        // Redirects are not followed, so a 3xx reply fails the attempt, because only 200 is
	        // accepted below.
	        conn.setInstanceFollowRedirects(false);
		

			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Authorization", "Basic " + auth);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
	
			// post the request
			String body = requestJson;
			// A non-empty body gets fixed-length streaming with its byte length. A null body is
			// replaced by "{}" and sent without a fixed length.
			if (body != null && !body.isEmpty()) {
				AccountsLog.d(TAG, "Adding body to server registration request, length: "
						+ body.length());
				conn.setFixedLengthStreamingMode(body.getBytes().length);
			} else if (body == null) {
				body = "{}";
			}
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			out.write(body.getBytes());
			out.flush();
			out.close();
	
			// handle the response
			int status = conn.getResponseCode();
			// Only exactly 200 succeeds; other 2xx codes such as 204 also throw.
			if (status != 200) {
				AccountsLog.i(TAG, "Registration to push server failed. Response code: " + String.valueOf(status));
				AccountsLog.i(TAG, "Registration to push server failed: " + conn.getResponseMessage());
				throw new Exception();
			}

		} catch (Exception e) {
			// Every failure reaches the caller as a wrapped Exception. The finally block
			// disconnects on every path once a connection object exists.
			throw new Exception(e);
		} finally {
			if (conn != null) {
				AccountsLog.d(TAG, "Push request - Closing connection.");
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Produces {"pushRequest":{...}} holding type, applicationId, token, sipUser, sip.instance and
	 * subscribe (true to register, false to unregister). org.json put with a null value removes
	 * the key, so a null API key or token leaves that field out. If a put throws, the error is
	 * logged and the partly filled object is returned.
	 */
	private String buildJsonRegistrationObject(String aTo, boolean aSubscribe) {
		
		String instance = "<urn:uuid:"+ mInstanceId+">";
		JSONObject json = new JSONObject();
		try {
			JSONObject request = new JSONObject();
			// The inner object is attached before it is filled, and the fields added after this
			// still appear in the output because json holds a reference to the same object.
			json.put("pushRequest", request);
			request.put("type", "gcm");
			request.put("applicationId", mApiKey);
			request.put("token", mPushToken);
			request.put("sipUser", aTo);
			request.put("sip.instance", instance);
			request.put("subscribe", aSubscribe);
		} catch (JSONException e) {
			AccountsLog.e(TAG, "Error parsing JSON request: " + e.getMessage());
		}
		return json.toString();
	}
}
