/*
 * Keeps a single missed-call notification in step with the call log's count of unread missed
 * calls. The constructor subscribes to that count and to settings changes, and both paths go
 * through updateMissedCallNotification. That method builds the notification parameters, the
 * builder and the action buttons, then posts the result under the MissedCall ordinal, or cancels
 * that ID when the count is zero. Dismissing the notification comes back through handleAction,
 * which marks every missed call read. destroy must be called to drop both subscriptions and the
 * settings observer.
 */
package com.lanvino.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.broadworks.BroadworksModule;
import com.lanvino.common.controller.calllog.CallLogApi;
import com.lanvino.common.controller.calllog.CallLogExtensionsKt;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.calllog.db.CallType;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.broadworks.BroadWorksException;

import io.reactivex.disposables.Disposable;

import java.util.EnumSet;
import java.util.Set;

public class NotificationCallLog extends AbstractNotification
{
	private static final String TAG = "NotificationCallLog";
	/**
	 * Joins the caller number and the account nickname in line3 ("5551234 work"), and splits that
	 * text again in createNotificationBuilder and addActionButtons.
	 */
	private static final String SEPARATOR = " ";
	private final Context mAppContext;
	private final NotificationManagerCompat mNotificationManager;
	private final Controller mController;
	private final Settings mSettings;
	private final IAccountsCtrlActions mAccountsC;
	private final IPhoneCtrlEvents mPhoneC;
	private final IProvisioningCtrlActions mProvisioningC;
	private final ISettingsObserver mSettingsObserver;
	/**
	 * Cached copy of the setting, read once in the constructor and refreshed only when the
	 * observer sees NotificationsMissedCallEnabled change.
	 */
	private boolean mIsNotificationsMissedCallEnabled;
	private @NonNull final CallLogApi mCallLogApi;

	/**
	 * Replaced on every markAllRead call; the previous request is disposed first, so only one
	 * mark-read request is live at a time.
	 */
	@Nullable private Disposable mClearMissedCallsDisposable;
	@Nullable private Disposable mCountOfUnreadMissedCallsDisposable;

	NotificationCallLog(Context appContext, final Controller controller, NotificationManagerCompat notificationManager) {
		mAppContext = appContext;
		mNotificationManager = notificationManager;
		mController = controller;
		mSettings = Settings.get(mAppContext);
		mAccountsC = controller.getAccountsCtrl().getEvents();
		mPhoneC = controller.getPhoneCtrl().getEvents();
		mProvisioningC = mController.getProvisioningCtrl().getEvents();
		// The flag is set before subscribing, so a count emitted at subscribe time already sees
		// the real setting.
		mIsNotificationsMissedCallEnabled = mSettings.getBool(ESetting.NotificationsMissedCallEnabled);

		mCallLogApi = controller.getCallLogCtrl().getEvents().getApi();

		// Every emitted count drives the notification while the setting is on. An error is only
		// logged, and under RxJava it ends the stream, so later counts are not seen.
		mCountOfUnreadMissedCallsDisposable = mCallLogApi.getCountOfUnreadMissedCalls().subscribe(count -> {
					if (mIsNotificationsMissedCallEnabled) {
						updateMissedCallNotification(count);
					} else {
						Log.d(TAG, "Missed call notification suppressed due to disabled setting");
					}
				},
				throwable -> Log.d(TAG, "CallLogApi error ", throwable));

		mSettingsObserver = new ISettingsObserver() {
			@Override
			public void onSettingsChanged(Set<ESetting> settings) {
				// The observer is attached for NotificationsEnabled as well, but only a change to
				// NotificationsMissedCallEnabled does anything here.
				if (settings.contains(ESetting.NotificationsMissedCallEnabled)) {
					mIsNotificationsMissedCallEnabled =  mSettings.getBool(ESetting.NotificationsMissedCallEnabled);
					if (mIsNotificationsMissedCallEnabled)
					{
						// Re-enabling pulls the current count synchronously and posts only when it
						// is above zero. Disabling cancels the notification by the same MissedCall
						// ordinal ID used to post it.
						int count = getCountOfUnreadMissedCalls();
						if (count > 0) {
							updateMissedCallNotification(count);
						}
					} else {
						mNotificationManager.cancel(ENotificationType.MissedCall.ordinal());
					}
				}
			}
		};
		// The observer object is held in a field, so this instance keeps the reference for as long
		// as it lives.
		Settings.get(mAppContext).attachWeakObserver(mSettingsObserver,
				EnumSet.of(ESetting.NotificationsEnabled, ESetting.NotificationsMissedCallEnabled));

		createNotificationChannel();
	}

	@Override
	public void destroy()
	{
		// After this runs, no count or setting change reaches the notification any more.
		dispose(mClearMissedCallsDisposable);
		dispose(mCountOfUnreadMissedCallsDisposable);
		Settings.get(mAppContext).detachObserver(mSettingsObserver);
	}

	@Override
	void handleAction(@Nullable Intent intent)
	{
			if (intent == null || intent.getAction() == null)
			{
				return;
			}
			// Only a dismissal whose type extra is MissedCall has an effect; any other action or
			// type is ignored.
			switch (intent.getAction())
			{
				case "NOTIFICATION_DISMISSED":
					if (intent.getExtras() == null) return;
					ENotificationType notificationType = intent.getExtras().getParcelable("notification_dismissed_type");
					if (notificationType == ENotificationType.MissedCall) {
						markAllRead();
					}
				default:
					break;
			}
	}

	@Override
	public void setupNotification() {
		// One-shot sync that posts when unread calls exist but does not cancel anything when there
		// are none.
		int count = getCountOfUnreadMissedCalls();
		if (count > 0)
		{
			updateMissedCallNotification(count);
		}
	}

	@Override
	public void createNotification(NotificationCompat.Builder builder, NotificationParams notificationParams) {
		Notification notification = builder.build();
		// The flags from the parameters are ORed onto the built notification before it is posted
		// and recorded as active.
		notification.flags |= notificationParams.flags;

		NotificationHelper.postNotification(notificationParams.notificationID, notification, mNotificationManager);

		NotificationHelper.addToActiveMap(notificationParams);
	}

	@Override
	public void createNotificationChannel() {
		NotificationManager notificationManager =
				(NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null) {
			Log.e(TAG, "Notification manager is not created");
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The old channel ID is deleted and a replacement is created with low importance, no
			// vibration and no sound. This only runs on Android 8.0 and above.
			notificationManager.deleteNotificationChannel("call_history_channel_id");
			CharSequence name = mAppContext.getString(R.string.tNotificationChannelCallHistoryTitle);
			NotificationChannel mChannel = new NotificationChannel("call_history_channel_id_updated", name, NotificationManager.IMPORTANCE_LOW);
			mChannel.enableVibration(false);
			mChannel.enableLights(true);
			mChannel.setSound(null, mChannel.getAudioAttributes());
			notificationManager.createNotificationChannel(mChannel);
		}
	}

	@Override
	public NotificationCompat.Builder createNotificationBuilder(NotificationParams notificationParams) {
		NotificationCompat.Builder notificationBuilder;

		notificationBuilder = NotificationHelper.createNotificationBuilder(mAppContext, mController, notificationParams);

		// The subtext prefers the account's name over the raw text. With "5551234 work", where
		// "work" resolves to an account named Office, the subtext is "Office". With "5551234"
		// alone, the subtext is "5551234".
		String number = notificationParams.secondaryText;
		if (!TextUtils.isEmpty(number))
		{
			// secondary text is "<number> <account nickname>"; the nickname is absent when no account is known
			String[] numberData = notificationParams.secondaryText.split(SEPARATOR);
			Account a = numberData.length > 1 ? mAccountsC.getAccountByNickname(numberData[1]) : null;
			String sub_text = a != null ? a.getStr(EAccountSetting.AccountName) : number;
			notificationBuilder.setSubText(sub_text);
		}

		// The delete intent carries this notification's ID and type, so a swipe-away can be
		// matched in handleAction.
		notificationBuilder.setDeleteIntent(NotificationHelper.createOnDismissedIntent(mAppContext, notificationParams.notificationID, notificationParams.type));
		return notificationBuilder;
	}

	@Override
	public void addActionButtons(NotificationCompat.Builder notificationBuilder, NotificationParams notificationParams) {
		if (notificationBuilder == null || notificationParams == null) return;
		// Null builder, null parameters, null text and anonymous callers all get no buttons.
		if (notificationParams.secondaryText == null) return;
		String[] numberData = notificationParams.secondaryText.split(SEPARATOR);
		String callbackNumber = numberData[0];
		String nickName = numberData.length > 1 ? numberData[1] : null;
		Log.d(TAG, "number: " + callbackNumber);

		if (Validator.isAnonymousAddress(callbackNumber)
				|| "anonymous".equalsIgnoreCase(callbackNumber))
			return;

		if (callbackNumber == null) return;
		// Buttons appear only for a single missed call, because with several calls there is no
		// single number to call back.
		if (notificationParams.count == 1)
		{
			//Call log button opens the dialer for the missed number
			Account account = nickName != null ? mAccountsC.getAccountByNickname(nickName) : null;
			Intent callLogIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
			callLogIntent.setAction("FAST_SHORTCUT_ACTION_CALL");
			callLogIntent.setData(Uri.parse("cpctel:" + callbackNumber + "?dial"));
			callLogIntent.putExtra("CLEAR_MISSED_CALL_NOTIFICATION", true);
			callLogIntent.putExtra("EXTRA_CALL_ACCOUNT", nickName);


			// Both PendingIntents share the notification ID as request code. Their actions differ,
			// so Android keeps them distinct. FLAG_ONE_SHOT lets each fire only once.
			PendingIntent callPendingIntent = PendingIntent.getActivity(mAppContext, notificationParams.notificationID, callLogIntent, PendingIntent.FLAG_ONE_SHOT);
			notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.btn_call__comm_log_details, mAppContext.getString(R.string.callLog), callPendingIntent));

			//SMS icon opens SMS activity
			if (account != null && account.getBool(EAccountSetting.IsSMS) && mSettings.getBool(ESetting.Sms))
			{
				Intent smsIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
				smsIntent.setAction("ACTION_SEND_SMS");
				smsIntent.putExtra("SEND_SMS_TO", callbackNumber);
				smsIntent.putExtra("SEND_SMS_FROM", nickName);
				smsIntent.putExtra("CLEAR_MISSED_CALL_NOTIFICATION", true);


				PendingIntent smsPendingIntent = PendingIntent.getActivity(mAppContext, notificationParams.notificationID, smsIntent,PendingIntent.FLAG_ONE_SHOT);
				notificationBuilder.addAction(new NotificationCompat.Action(R.drawable.btn_sms_comm_log_details, mAppContext.getString(R.string.tSendSms), smsPendingIntent));
			}
		}
	}


	private void updateMissedCallNotification(int count)
	{
		// With provisioning active and no login, the count is forced to 0, so the notification is
		// cancelled.
		if (mSettings.getBool(ESetting.FeatureProvisioning))
		{
			if (mProvisioningC.getLoginState() != EProvisioningState.LoggedIn)
			{
				count = 0; //Don't show missed calls when not logged in
			}
		}

		// This blocks the calling thread until the latest missed entry is fetched. When it is
		// null, the current time is used as the timestamp.
		CallLogEntity last = mCallLogApi.getLast(CallType.MISSED).blockingGet();

		long missedCallTimeStamp = System.currentTimeMillis();
		if (last != null)
		{
			missedCallTimeStamp = last.getDate();
		}

		if (count > 0) {
			String line1 = null;
			String line2 = null;
			String line3 = null;
			if (count > 1)
			{
				// With several calls, line2 is empty and line3 stays null, so only the formatted
				// count is shown.
				line1 = String.format(mAppContext.getString(R.string.tMultipleMissedCalls), count);
				line2 = "";
			}
			else
			{
				line1 = mAppContext.getString(R.string.tSingleMissedCall);
				if (last != null) {
					line2 = CallLogExtensionsKt.getContactDisplayName(last);
					// The entry's own account is replaced by the BroadWorks account when full
					// BroadWorks is enabled.
					Account a = mController.getAccountsCtrl().getEvents().getAccount(last.getAccountId());
					BroadworksModule broadWorksExtension = BriaGraph.INSTANCE.getBroadWorksModule();
					if (broadWorksExtension != null && broadWorksExtension.isBroadworksFullEnabled())
					{
						try
						{
							a = broadWorksExtension.getBroadWorksAccount();
						} catch (BroadWorksException e)
						{
							throw new RuntimeException("bw");
						}
					}
					// For example, "5551234" plus nickname "work" gives "5551234 work". With no
					// account, the result is just "5551234".
					line3 = CallLogExtensionsKt.getNumberForContacts(last) + (a != null ? (SEPARATOR + a.getNickname()) : "");
				}
			}

			NotificationParams notificationParams;

			//Create the notification
			notificationParams = NotificationHelper.updateNotificationParams(ENotificationType.MissedCall.ordinal(), R.drawable.ic_stat_notify_call_missed, null, line1, line2, line3, count, "NOTIFICATION_VOIP_MISSED_CALL", ENotificationType.MissedCall, null, false, 0, missedCallTimeStamp);
			NotificationCompat.Builder builder = createNotificationBuilder(notificationParams);
			// The count is also set as the notification's number, for launchers that badge it.
			builder.setNumber(count);
			addActionButtons(builder, notificationParams);
			createNotification(builder, notificationParams);
		}
		else if (count == 0)
			mNotificationManager.cancel(ENotificationType.MissedCall.ordinal());
	}


	private int getCountOfUnreadMissedCalls() {
		// This blocks until the stream's first count arrives, and returns 0 if the stream
		// completes without emitting.
		return mCallLogApi.getCountOfUnreadMissedCalls().blockingFirst(0);
	}

	private void markAllRead() {
		dispose(mClearMissedCallsDisposable);
		// The result is ignored; a failure is only logged, and the notification is left to the
		// count stream.
		mClearMissedCallsDisposable = mCallLogApi.markAllRead().subscribe(
				aVoid -> {},
				throwable -> Log.d(TAG, "CallLogApi error ", throwable));
	}

	private void dispose(@Nullable Disposable disposable) {
		if (disposable != null) {
			disposable.dispose();
		}
	}
}
