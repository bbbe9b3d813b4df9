/*
 * logIn runs the HTTP post and then apply on a heavy-work thread. Observer callbacks are always
 * posted to the foreground executor. No login flag is stored here: getLoginState asks Settings for
 * its owner each time, and logIn and logOut change the state only by setting or clearing that
 * owner. The processor list holds just AccountListProcessor. destroy clears only the static slot,
 * so a caller still holding the old instance keeps using it.
 */
package com.lanvino.common.controller.provisioning.core;

import android.content.Context;

import com.lanvino.common.R;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.core.processors.AccountListProcessor;
import com.lanvino.common.controller.provisioning.core.processors.IProvisioningXmlProcessor;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ProvisioningRequestInfo;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.ThreadExecutors;
import com.lanvino.common.util.http.HttpBasicUtility;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Login to the provisioning server (one instance, {@link #get(Context)}). A login posts the
 * credentials as a form to the server URL; an OK answer is an XML document that the processors
 * apply to the settings of the user, who becomes the settings owner. The user stays logged in
 * while owning the settings, also across restarts; logout gives the settings back to no owner.
 * Observers are told on the main thread.
 */
public class Provisioning {

	private static final String TAG = "Provisioning";
	/**
	 * The same value is used for connect and read, so each phase can wait up to 30 s before the
	 * login fails.
	 */
	private static final int TIMEOUT_MS = 30000;

	/**
	 * Both get and destroy guard this field with the Provisioning.class lock.
	 */
	private static Provisioning sInstance;

	private final Context mContext;
	private final SyncObservableDelegate<IProvisioningCtrlObserver> mObservers = new SyncObservableDelegate<>();
	private final List<IProvisioningXmlProcessor> mProcessors = Collections.singletonList(new AccountListProcessor());

	private Provisioning(Context context) {
		mContext = context;
	}

	public static synchronized Provisioning get(Context context) {
		if (sInstance == null)
			sInstance = new Provisioning(context.getApplicationContext());
		return sInstance;
	}

	/**
	 * Drops this instance and its observers; the next {@link #get(Context)} makes a new one.
	 */
	public void destroy() {
		synchronized (Provisioning.class) {
			// The slot is cleared only while it still points here, so destroying an old instance
			// leaves a newer one in place.
			if (sInstance == this)
				sInstance = null;
		}
	}

	public IObservable<IProvisioningCtrlObserver> getObservable() {
		return mObservers;
	}

	public EProvisioningState getLoginState() {
		// Any non-null owner counts as logged in.
		return Settings.get(mContext).getOwner() != null ? EProvisioningState.LoggedIn : EProvisioningState.LoggedOut;
	}

	public void logIn(String username, String password, String serverUrl) {
		ThreadExecutors.scheduleHeavyWork(() -> {
			Document answer;
			try {
				// Every failure in post ends up in the catch: I/O, non-200, or XML parse.
				// RefusedException (401/403) maps to tLoginRefused and all others map to
				// tLoginNoSettings.
				answer = post(serverUrl, username, password);
			} catch (Exception e) {
				Log.w(TAG, "logIn() - failed: " + e);
				ProvisioningError error = new ProvisioningError(mContext.getString(
						e instanceof RefusedException ? R.string.tLoginRefused : R.string.tLoginNoSettings));
				notifyObservers(o -> o.onProvisioningError(error));
				return;
			}
			// apply runs on the same worker thread, only after a successful post, and before
			// observers hear of the state change.
			apply(username, password, serverUrl, answer);
			Log.i(TAG, "logIn() - logged in");
			notifyObservers(IProvisioningCtrlObserver::onProvisioningStateChanged);
		});
	}

	public void logOut() {
		// This runs synchronously on the caller's thread, unlike logIn. Clearing the owner is what
		// makes getLoginState return LoggedOut.
		Settings.get(mContext).setOwner(mContext, null);
		notifyObservers(IProvisioningCtrlObserver::onProvisioningStateChanged);
	}

	private static Document post(String serverUrl, String username, String password) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// LinkedHashMap keeps username before password in the encoded body.
			Map<String, String> form = new LinkedHashMap<>();
			form.put("username", username);
			form.put("password", password);
			// The body must be written before getResponseCode, which sends the request and reads
			// the status.
			HttpBasicUtility.writeToOutputStream(connection.getOutputStream(), HttpBasicUtility.getQuery(form));

			int code = connection.getResponseCode();
			// 401 and 403 are split off from the other non-200 codes so the user is shown the
			// refused message rather than the no-settings one.
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN)
				throw new RefusedException("server refused the credentials: " + code + " " + connection.getResponseMessage());
			if (code != HttpURLConnection.HTTP_OK)
				throw new Exception("server answered " + code + " " + connection.getResponseMessage());
			// The document is fully parsed from the stream before the finally block disconnects.
			try (InputStream in = connection.getInputStream()) {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The user's settings are taken first, so that the processors write into them.
	 */
	private void apply(String username, String password, String serverUrl, Document answer) {
		Settings settings = Settings.get(mContext);
		settings.setOwner(mContext, username);

		// The processors receive the credentials, the parsed answer, the owner's settings and that
		// settings' account templates provider.
		ProvisioningRequest request = new ProvisioningRequest(username, password, answer, settings, settings.getAccountTemplatesProvider());
		for (IProvisioningXmlProcessor processor : mProcessors)
			processor.process(request);

		// Only the FinishedSuccess timestamp is recorded, stamped with the current time.
		ProvisioningRequestInfo info = new ProvisioningRequestInfo();
		info.type = ProvisioningRequest.ERequestType.Login;
		info.stateTimestamps = new EnumMap<>(ProvisioningRequest.ERequestState.class);
		info.stateTimestamps.put(ProvisioningRequest.ERequestState.FinishedSuccess, System.currentTimeMillis());

		// The credentials, server URL and request info are committed in one transaction after the
		// processors have run.
		Settings.Transaction transaction = settings.startTransaction();
		transaction.set(ESetting.ProvisioningUsername, username);
		transaction.set(ESetting.ProvisioningPassword, password);
		transaction.set(ESetting.ProvisioningServerUrl, serverUrl);
		transaction.set(ESetting.ProvisioningLastSuccessRequest, info);
		transaction.commitUpdates();
	}

	/** The server refused the credentials. */
	private static class RefusedException extends Exception {
		RefusedException(String message) {
			super(message);
		}
	}

	private void notifyObservers(INotificationAction<IProvisioningCtrlObserver> action) {
		// Callbacks move to the foreground executor, so logIn's worker thread never calls
		// observers directly.
		ThreadExecutors.scheduleForegroundWork(() -> mObservers.notifyObservers(action));
	}
}
