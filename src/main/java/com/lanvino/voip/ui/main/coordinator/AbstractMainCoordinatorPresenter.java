/*
 * Acts as the presenter behind the main coordinator screen. It listens to phone, accounts,
 * license, settings, power, provisioning, collaboration and coordinated-event sources and turns
 * what they report into Events fired to whatever screen is subscribed. onCreate attaches the
 * long-lived observers and onDestroy detaches them, while onSubscribe and onUnsubscribe handle the
 * ones tied to a visible screen. Shutdown, sign-out and emergency dialing share mPendingTask: when
 * a step needs the user first, the work is stored there and an event is fired, and the screen
 * later calls executePendingTask or resetPendingTask. A call arriving by intent waits in
 * mPendingEmergencyCall until an account registers, and mIsShutDownScheduled ties process death to
 * the screen unsubscribing.
 */
package com.lanvino.voip.ui.main.coordinator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.annotation.StringRes;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.IAccountsShutdownReadyListener;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.AndFilter;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventListener;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.phone.CallIntentParseResult;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.controller.power.IPowerCtrlObserver;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EPushNagState;
import com.lanvino.common.controller.settings.branding.ProvisioningRequestInfo;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.helpers.badges.BadgeId;
import com.lanvino.common.uiframework.helpers.badges.BadgeUpdateListenerAdapter;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.DeviceFeatures;
import com.lanvino.common.util.ISendLogObserver;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.SendLog;
import com.lanvino.common.util.Stopwatch;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.VerificationUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.service.BriaVoipService;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.login.LoginActivity;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.shared.SplashActivity;

import io.reactivex.disposables.Disposable;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.hockeyapp.android.UpdateManager;

/**
 * Subclasses supply the concrete screen, and this base keeps all coordinator state. Settings
 * changes, badge changes and the remote exit command arrive through the three implemented
 * interfaces, and each is handled by firing an Events value or by running shutDown.
 */
public abstract class AbstractMainCoordinatorPresenter extends AbstractPresenter implements ISettingsObserver,
		BadgeUpdateListenerAdapter.BadgeChangeListener, IRemoteDebugCtrlActions.HdaAppExitCommandListener {

	/**
	 * Event kinds delivered to the subscribed screen through firePresenterEvent. Depending on the
	 * firing site, some carry a payload such as a String, a Bundle, a BadgeId, a String array or a
	 * Pair of type and data.
	 */
	public enum Events implements IPresenterEventTypeEnum {
		SHOW_TOAST,
		SHOW_EMERGENCY_MESSAGE,
		CLOSE_ACTIVITY,
		COORDINATED_EVENT,
		CALL_DROP_DIALOG_REQUIRED,
		CALLS_DROPPED,
		LOGGED_OUT,
		CALL_PROMPT_REQUIRED,
		EMERGENCY_PHONE_PERMISSION,
		GO_TO_DIALER,
		GO_TO_PREMIUM,
		GO_TO_SETTINGS,
		REQUEST_VCCS_PROMPT,
		NO_AUDIO_FIX,
		SHOW_GOOD_REVIEW_PROMPT,
		NO_VOIP_CONNECTION, CHAT_VISIBILITY_CHANGED, BADGE_INFO_CHANGED,
		PUSH_DIALOG_REQUIRED,
		PUSH_REGISTERING_DIALOG_REQUIRED,
		PROGRESS_DIALOG_REQUIRED,
		PRESENCE_UPDATED,
		ACCOUNT_INFO_UPDATED,
		OUTPUT_BUTTON_UPDATED,
		MUTE_BUTTON_UPDATED,
		ACTIVE_CALL_CHANGED,
		FIRE_TO_CALL_MODE_SCREEN,
		GENBAND_REQUEST_MOBILE_DN,
		START_WIZARD_ACTIVITY, PUSH_ALERT_DIALOG, PIN_REQUIRED_DIALOG, POWER_STATE_CHANGED, FIRE_DATA_COLLECTION_DIALOG,
		SHOW_PUSH_NAG_DIALOG, WARNING_DIALOG_AND_WIPE_ON_LOGOUT
	}

    private static final String TAG = "PhoneCoordinatorPresenter";
	/**
	 * Delay in milliseconds between a shutDown with restart and the alarm that reopens
	 * SplashActivity, so the alarm is set for now plus 3.5 s.
	 */
	private static final int RESTART_TIME = 3500;

	// Call request received via intent, kept until it can be dialed
	public static final class IntentCallInfo {
		public IntentCallInfo(@NonNull Optional<CallIntentParseResult> _parseResult, boolean _clearMissedCalls) {
			parseResult = _parseResult;
			clearMissedCalls = _clearMissedCalls;
		}
		@NonNull
		Optional<CallIntentParseResult> parseResult;

		boolean clearMissedCalls;
	}

	/**
	 * Set by attemptIntentCall and read by the accounts observer on every channel change. It is
	 * cleared once a dial path handles the call, or when that observer gives up because
	 * registration failed.
	 */
	private IntentCallInfo mPendingEmergencyCall;

	/**
	 * Only these three settings are delivered to onSettingsChanged, and they are exactly the
	 * inputs of checkIsChatAllowed.
	 */
	private final Set<ESetting> mObservedSettings = EnumSet.of(ESetting.FeatureImps, ESetting.ImPresence, ESetting.Sms);
	private BadgeUpdateListenerAdapter mBadgeListener;
	/**
	 * While true, onUnsubscribe kills the process. onSubscribe clears it and, if it was still set,
	 * sends the screen to settings with the push registering dialog.
	 */
	private boolean mIsShutDownScheduled;
    /**
     * Cached result of checkIsChatAllowed. onSettingsChanged compares against it so that
     * CHAT_VISIBILITY_CHANGED fires only when the result really changes.
     */
    private boolean mIsChatAllowed;

	/**
	 * Deferred action run by executePendingTask once the screen has the user's answer, for example
	 * after the call drop dialog, the phone permission request or the progress dialog.
	 */
	private Runnable mPendingTask;

	/**
	 * Replaced on each clearMissedCalls after the old subscription is disposed, and disposed again
	 * in onDestroy.
	 */
	@Nullable
	private Disposable mClearMissedCallsDisposable;
	@Nullable
	private Disposable mAppRatingDisposable;
	/** The rating prompt proven while no screen was subscribed (a call screen covered it), shown once one is. */
	private boolean mGoodReviewPromptPending;

	/**
	 * Used only by isPushDialogRequired to check whether any network connection exists.
	 */
	private NetworkModule mNetworkModule;

	/**
	 * Non-null only while a silent log send is in progress. Every terminal observer callback sets
	 * it back to null, and onDestroy cancels it if it is still set.
	 */
	private SendLog mSendLog;

	public AbstractMainCoordinatorPresenter() {}

	private DeviceFeatures getDeviceFeatures() {
		return BriaGraph.INSTANCE.getDeviceFeatures();
	}

	@MainThread
	@Override
	public void onCreate() {
		// Attaches the observers that live as long as the presenter. onDestroy detaches the same
		// set, reusing the LogoutWhenCharging and FeatureRemoteDebug checks to decide which power
		// and remote debug hooks to undo.
		super.onCreate();

		mObservables.phone.attachWeakObserver(mPhoneListener);
		Accounts.get(getContext()).attachStateObserver(mAccountsListener);
		mObservables.license.attachWeakObserver(mLicenseObserver);
		mControllers.settings.attachObserver(this, mObservedSettings);

		if (mControllers.settings.getBool(ESetting.LogoutWhenCharging)) {
			mObservables.power.attachWeakObserver(mPowerObserver);
		}

		// The adapter calls back onBadgeInfoChanged on this presenter. It is released with destroy
		// in onDestroy.
		mBadgeListener = new BadgeUpdateListenerAdapter(this, mObservables, mControllers, mControllers.buddy.getBuddyRequests());

        mIsChatAllowed = checkIsChatAllowed();

		if (mControllers.phone.isAddGpsHeaderEnabled()) {
			mControllers.phone.connectLocationTracker();
		}

		if (mControllers.settings.getBool(ESetting.FeatureRemoteDebug)) {
			RemoteDebugController.getInstance().setHdaAppExitCommandListener(this);
		}

        // Do silent send log in general brand or beta version
		Context context = getContext();

		// Automatic log sending runs only for the generic build or either beta brand, and only
		// while the auto-send flag is set. The success callback turns that flag off, so the send
		// happens once.
		boolean checkBetaVersion = Utils.Brands.isGeneric(context) ||
				                   Utils.Brands.isBrand(context, "Bria-Beta") ||
				                   Utils.Brands.isBrand(context, "BriaStretto-Beta");

		if (checkBetaVersion && Utils.checkAutoSendLog(context)) {
			silentSendLog(getContext().getApplicationContext());
		}

		mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();

		// post moves the handling onto the presenter's own queue. If no screen is subscribed, the
		// flag stays true until onSubscribe calls showGoodReviewPromptIfPending. Errors go to
		// CrashInDebug.
		mAppRatingDisposable = BriaGraph.INSTANCE.getGoodReviewDriver().getShowAppRatingDialogObservable()
				.subscribe(o -> post(() -> {
							mGoodReviewPromptPending = true;
							showGoodReviewPromptIfPending();
						}), error -> CrashInDebug.with(TAG, error));
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedValues) {
		// A null set is logged and ignored rather than treated as a change.
		if (changedValues == null) {
			Log.e(TAG, "Changed settings are null");
			return;
		}
        // Chat visibility is recomputed only when an observed key changed. Because the cache is a
        // boolean, flipping it is the same as storing the new result. For example, with
        // FeatureImps on and ImPresence off, turning Sms off changes true to false and fires once.
        if ((changedValues.contains(ESetting.FeatureImps) ||
             changedValues.contains(ESetting.ImPresence) ||
             changedValues.contains(ESetting.Sms)) && mIsChatAllowed != checkIsChatAllowed()) {
            Log.i(TAG, "Changed chat visibility");
            mIsChatAllowed = !mIsChatAllowed;
            firePresenterEvent(Events.CHAT_VISIBILITY_CHANGED);
        }
    }

	@Override
	public void onBadgeInfoChanged(BadgeId id) {
		firePresenterEvent(Events.BADGE_INFO_CHANGED, id);
	}

	@Nullable
	public BadgeInfo getTabBadgeInfo(@NonNull EScreenSet tab) {
		BadgeInfo badgeInfo = null;
		switch (tab) {
			case CHAT:
				OwnPresence ownPresence = mControllers.presence.getPresence();
				if (ownPresence != null && ownPresence.getStatus() == EPresenceStatus.DoNotDisturb) {
					return new BadgeInfo(getString(R.string.pr_status_dnd));
				}

				// With no chat API yet, createTextBadge(0) returns null, so no badge is shown.
				if (mControllers.im.getChatApi() == null) {
					return createTextBadge(0);
				}

				// Unread messages and chats with unread messages are added together. For example,
				// 5 messages across 2 chats gives 7, and 8 messages in 3 chats gives 11, which is
				// shown as "9+".
				int numberOfUnreadMessages = mControllers.im.getImData().getNumberOfUnreadMessages();
				int numberOfUnreadChats = mControllers.im.getImData().getChatRoomRepo().getNumberOfChatsWithUnreadMessages();
				int numberOfUnreadMessagesAndChats = numberOfUnreadMessages + numberOfUnreadChats;

				// A sum of zero or less is mapped to 0 here, so this tab never reaches the -1
				// voicemail case of createTextBadge.
				if (numberOfUnreadMessagesAndChats > 0) {
					return createTextBadge(numberOfUnreadMessagesAndChats);
				} else {
					return createTextBadge(0);
				}
			case DIALER:
				// The count goes straight to createTextBadge. If it is -1, the tab shows the short
				// voicemail text instead of a number.
				int countOfNewMessages = mControllers.accounts.getMwi().getCountOfNewMessagesForAllActiveAccounts();
				return createTextBadge(countOfNewMessages);
			case HISTORY:
				// getCountOfUnreadMissedCalls blocks until the call log reports a count.
				int countOfNewMissedCalls = getCountOfUnreadMissedCalls();
				return createTextBadge(countOfNewMissedCalls);

			case CONTACTS:
				int newRequestsCount = mControllers.buddy.getBuddyRequests().getNewRequestsCount();
				return createTextBadge(newRequestsCount);

			// Combines optional text and an optional icon. Call forwarding with a non-empty target
			// wins over an unread service announcement, which shows as "!". The sync icon appears
			// when remote sync is enabled and agreed but not logged in. The result is null when
			// neither part is set.
			case SETTINGS:
				String text = null;
				Drawable icon = null;
				if (mControllers.settings.getBool(ESetting.ForwardCalls) && !mControllers.settings.getStr(ESetting.ForwardToNumber).isEmpty()) {
					text = getString(R.string.tForwardCallsShort);
				} else {
					if (Controllers.get().ssm.areSimplifiedServiceMessagesEnabled() && !Controllers.get().ssm.isAnnouncementRead()) {
						text = "!";
					}
				}

				boolean isRemoteSyncEnabled = mControllers.settings.getBool(ESetting.FeatureRemoteSync);
				boolean isRemoteSyncConnected = Controllers.get().remoteSync.getRemoteSync().isLoggedIn();
				boolean isRemoteSyncAgreed = Controllers.get().remoteSync.getRemoteSync().checkSyncAccounts(false);

				if (isRemoteSyncEnabled && !isRemoteSyncConnected && isRemoteSyncAgreed) {
					icon = getResources().getDrawable(R.drawable.ic_tab_im_sync_indicator);
				}

				if (text != null || icon != null) {
					badgeInfo = new BadgeInfo(text, icon);
				}
				return badgeInfo;
		}
        return null;
	}

	@Nullable
	private BadgeInfo createTextBadge(int countOfUnreadItems) {
		if (countOfUnreadItems > 9) {
			return new BadgeInfo("9+");
		} else if (countOfUnreadItems == 0) {
			return null;
		} else if (countOfUnreadItems == -1) {
			return new BadgeInfo(getString(R.string.tVoicemailShort));
		} else {
			return new BadgeInfo(String.valueOf(countOfUnreadItems));
		}
    }

	/**
	 * Chat needs the IM feature plus either presence or SMS. For example, FeatureImps true,
	 * ImPresence false and Sms true gives true.
	 */
	private boolean checkIsChatAllowed() {
        boolean isImApiEnabled = mControllers.settings.getBool(ESetting.FeatureImps);
        boolean isImPresenceEnabled = mControllers.settings.getBool(ESetting.ImPresence);
        boolean isSmsEnabled = mControllers.settings.getBool(ESetting.Sms);
        return isImApiEnabled && (isImPresenceEnabled || isSmsEnabled);
    }

	/**
	 * Reads the settings fresh each time instead of returning the cached mIsChatAllowed.
	 */
	public boolean isChatAllowed() {
		return checkIsChatAllowed();
	}

	public boolean isLogOutAllowed() {
		// Starts from the ProvisionLogout GUI visibility, where anything but Hidden counts as
		// shown. Login options force it to true with provisioning and to false without it.
		// ShowLogOutOnSettingsAndSystemMenu then overrides everything. For example, Hidden with
		// provisioning and login options on gives true.
		boolean forceEnableLogoutMenu = ClientConfig.get().getGuiVisibility(EGuiElement.ProvisionLogout) != EGuiVisibility.Hidden;
		boolean featureProvisioning = mControllers.settings.getBool(ESetting.FeatureProvisioning);
		boolean featureProvisioningLoginOptions = mControllers.settings.getBool(ESetting.FeatureProvisioningLoginOptions);

		if (featureProvisioning && featureProvisioningLoginOptions) {
			forceEnableLogoutMenu = true;
		} else if (!featureProvisioning && featureProvisioningLoginOptions) {
			forceEnableLogoutMenu = false;
		}

		boolean result;
		if (mControllers.settings.getBool(ESetting.ShowLogOutOnSettingsAndSystemMenu)) {
			result = true;
		} else {
			result = forceEnableLogoutMenu;
		}

		return result;
	}

	public boolean isClearDataAllowed() {
		boolean isRuntimeBrandingEnabled = mControllers.settings.getBool(ESetting.FeatureRuntimeBranding);
		boolean isLoggedIn = mControllers.provisioning.getLoginState() == EProvisioningState.LoggedIn;
		boolean isDebugMode = ClientConfig.get().isDebugMode();
		// && binds tighter than ||, so debug mode alone allows clearing data. Otherwise runtime
		// branding and a logged-in state are both required.
		return isRuntimeBrandingEnabled && isLoggedIn || isDebugMode;
	}

	/**
	 * Checks license, billing, call grab and crash state of the application.
	 *
	 * @param activity The parent activity.
	 * @param screens Array of 4 {@link IScreenEnum} items that may be displayed to user.
	 * @return Next screen to display or null if the license is invalid.
	 */
	@Nullable
	public IScreenEnum verifyComponents(@NonNull AppCompatActivity activity, @NonNull @Size(value = 4) IScreenEnum[] screens){

		// On an invalid license the method returns null. The checker is also given a callback that
		// runs a non-interactive, first-time shutDown, which drops calls without asking. Billing
		// and call grab results are only logged.
		boolean isValidLicense = VerificationUtils.checkLicense(activity, R.string.tMainActivityLicenceExpired,
			R.string.tMainActivityTrialExpired, () -> shutDown(false, false, true));
		if (!isValidLicense) {
			Log.e(TAG, "onCreate: License invalid");
			return null;
		}

		debug("Billing allowed: " + VerificationUtils.checkBilling(activity));
		debug("Call grab possible: " + VerificationUtils.checkCallGrab(activity, R.string.tGrabNativeCallPrompt));

		// The crash checker picks one of the four supplied screens. The caller receives it as the
		// next screen.
		IScreenEnum crashScreen = VerificationUtils.checkCrashes(activity, screens);
		debug("Next screen: " + crashScreen.name() + ", not using it yet..");

		return crashScreen;
	}

	public void detachComponents() {

		// The update manager is unregistered only for trial licenses with that feature enabled.
		// Service message operations are cancelled unless Controllers already reports destroyed.
		boolean hockeyAppEnabled = Utils.Build.isHockeyAppEnabled(getContext());
		if (hockeyAppEnabled && LicenseUtil.getAppBaseLicenseType(getContext()) == EBaseLicenseType.eTrial) {
			UpdateManager.unregister();
		}

		if (!Controllers.isDestroyed()) {
			mControllers.ssm.cancelAllOperations();
		}
	}

	/**
	 * The flag is set before accounts start preparing. When they are ready, mShutdownListener
	 * clears it and kills the app.
	 */
	public void prepareShutdown() {
		setShutDownScheduled(true);
		mControllers.accounts.prepareShutdown(mShutdownListener, true);
	}

	public void executePendingTask() {
		Log.d(TAG, "executePendingTask:");
		// The task runs before the field is cleared because it may store a new task, for example a
		// shutDown retry. The field is cleared only if it still holds the same runnable
		// afterwards, so a newly stored task survives for the next call.
		if (mPendingTask != null) {
			Runnable previousTask = mPendingTask;
			previousTask.run();

			if (previousTask == mPendingTask) {
				Log.d(TAG, "Same Task, clearing it");
				mPendingTask = null;
			} else {
				Log.d(TAG, "Different Task, leaving it");
			}
			Log.d(TAG, "Task was executed successfully");
		} else {
			Log.d(TAG, "No pending task");
		}
	}

	public void resetPendingTask() {
		Log.d(TAG, "resetPendingTask");
		mPendingTask = null;
	}

	void signOut() {
		// With active calls, or a conference that is not live yet, signOut stores itself as the
		// pending task and asks for the call drop dialog. executePendingTask reruns it after the
		// user answers.
		if (hasActiveCalls() || hasStartedConference()) {
			mPendingTask = this::signOut;
			firePresenterEvent(Events.CALL_DROP_DIALOG_REQUIRED);
			return;
		}
		// When warning-and-wipe is enabled, the screen is asked to show that dialog instead of
		// logging out here.
		if (Settings.get(getContext()).getBool(ESetting.FeatureWarningDialogAndWipeOnLogout)) {
			firePresenterEvent(Events.WARNING_DIALOG_AND_WIPE_ON_LOGOUT);
		}else {
			logOut();
		}
	}

	void logOut() {
		mControllers.provisioning.logOut();
	}

	/**
	 * Interactive entry point: the user is asked before calls are dropped or push is handled.
	 */
	public void shutDown(boolean restart) {
		shutDown(restart, true, true);
	}

	/**
	 * Interactive mode stops at the first obstacle and lets the user decide. Non-interactive mode
	 * drops calls itself and retries until none remain. firstTime guards dropCalls so that retries
	 * do not hang up again, and each retry passes false.
	 */
	private void shutDown(boolean restart, boolean terminateActivityStack, boolean firstTime) {
		Log.d(TAG, "shutDown: restart = " + restart + ", interactive = " + terminateActivityStack + ", firstTime = " + firstTime);

		Runnable run = () -> shutDown(restart, terminateActivityStack, false);

		if (terminateActivityStack) {
			if (hasActiveCalls()) {
				mPendingTask = run;
				firePresenterEvent(Events.CALL_DROP_DIALOG_REQUIRED);
				return;
			}

			// For an exit that is not a restart, with push accounts, DisablePushOnExit prepares
			// the account shutdown directly. Otherwise the push dialog is shown so the user can
			// decide.
			if (!restart && isPushDialogRequired()) {
				if (mControllers.settings.getBool(ESetting.DisablePushOnExit)) {
					Log.d(TAG, "Exit without displaying push dialog");

					// start graceful shutdown with push registrations logic
					setShutDownScheduled(true);
					mControllers.accounts.prepareShutdown(mShutdownListener, true);
				} else {
					firePresenterEvent(Events.PUSH_DIALOG_REQUIRED);
				}
				return;
			}
		} else {
			// With a screen, the retry waits as the pending task behind a progress dialog. Without
			// one, it is reposted every second until the calls are gone.
			if (hasActiveCalls()) {
				if(mObserver != null) {
					mPendingTask = run;
					firePresenterEvent(Events.PROGRESS_DIALOG_REQUIRED);
				} else {
					Log.d(TAG, "Coordinator screen was unsubscribed from its presenter, reruns itself again every second until call(s) will be dropped.");
					post(run, 1000);
				}

				if (firstTime) {
					dropCalls();
				}

				return;
			} else if (!restart && isPushDialogRequired()) {
				firePresenterEvent(Events.PUSH_REGISTERING_DIALOG_REQUIRED);
				setShutDownScheduled(true);
				mControllers.accounts.prepareShutdown(mShutdownListener, true);
				return;
			}
		}

		// The alarm reopens SplashActivity about RESTART_TIME ms later, for example 3.5 s after
		// now. FLAG_CANCEL_CURRENT with a fixed request code cancels any earlier matching restart
		// intent. If AlarmManager is null, no restart is scheduled but shutdown continues.
		if (restart) {
			AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(getContext(), SplashActivity.class);
			int code = MainActivity.class.getSimpleName().hashCode();
			PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), code, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			if (alarmManager != null) {
				Log.d(TAG, "Start SplashActivity from restart");
				alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + RESTART_TIME, pendingIntent);
			}
		}
		// With a screen, the flag is set and the screen is closed, and onUnsubscribe then sees the
		// flag and kills the app. Without a screen, the kill is posted after 100 ms.
		if (mObserver != null) {
			setShutDownScheduled(true);
			firePresenterEvent(Events.CLOSE_ACTIVITY);
		} else {
			post(() -> killApplication(), 100);
		}
	}

	private boolean isPushDialogRequired() {
		// True only when push is on, some network exists, a push server URL is set and at least
		// one SIP account matches the push filter. The filter's argument comes from
		// PushAccountsManagedByClient.
		boolean isPushEnabled = mControllers.settings.getBool(ESetting.FeaturePush) &&
												 mNetworkModule.getConnectionType() != INetworkObserver.ENetworkType.NONE &&
												 !TextUtils.isEmpty(mControllers.settings.getStr(ESetting.PushServerUrl));

		if (!isPushEnabled) {
			return false;
		}

		AndFilter filter = AndFilter.get(
				AccountsFilter.SIP,
				AccountsFilter.PUSH_ENABLED(mControllers.settings.getBool(ESetting.PushAccountsManagedByClient))
		);

		return !Controllers.get().accounts.getAccounts(filter).isEmpty();
	}

	private void killApplication() {
		// The extra post runs die() on the presenter's queue after the work already queued there.
		post(() -> ((BriaApplication) getContext().getApplicationContext()).die());
	}

	public void forceStop(boolean toSIGKILL) {
		// Both branches target this process: one sends SIGKILL through sendSignal, the other uses
		// killProcess.
		if (toSIGKILL) {
			android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	public void toggleStrictMode() {
		// Enabling strict mode passes the four listed activities as the whitelist. Disabling it
		// takes no arguments.
		if (!ClientConfig.get().isStrictMode()) {
			Log.i(TAG, "Strict mode turning on...");

			Class[] whitelistActivities = new Class[] {
					MainActivity.class,
					LoginActivity.class,
					SplashActivity.class,
					CallActivity.class
			};
			ClientConfig.get().enableStrictMode(whitelistActivities);
		} else {
			Log.i(TAG, "Strict mode turning off...");
			ClientConfig.get().disableStrictMode();
		}
	}

	public boolean hasActiveCalls() {
		return mControllers.phone.getCallCount() > 0;
	}

	public boolean hasStartedConference() {
		// Monitored conference exists but is not live yet.
		return
		   mControllers.collaboration.getMonitoredConference() != null &&
		  !mControllers.collaboration.isConferenceLive();
	}

	public boolean equalsVccsLink(String link) {
		return mControllers.collaboration.equalsVccsLink(link);
	}

	public boolean hasConferenceCall() {
		return mControllers.collaboration.hasConferenceCall();
	}

	public void dropCalls() {
		// Order matters. A live conference is left before plain calls are hung up, and a
		// conference that is not live yet is left only when no calls remain. When nothing is
		// active, CALLS_DROPPED fires at once; otherwise completion is reported later, for example
		// by mPhoneListener on idle.
		if (!Controllers.isDestroyed()) {
			if (isConferenceLive()) {
				mControllers.collaboration.leaveConference();
			} else if (hasActiveCalls()) {
				mControllers.phone.hangupAll();
			} else if (hasStartedConference()) {
				mControllers.collaboration.leaveConference();
			} else {
				firePresenterEvent(Events.CALLS_DROPPED);
			}
		}
	}

	private boolean isConferenceLive(){
		return mControllers.collaboration.isConferenceLive();
	}

	public void attemptIntentCall(@Nullable IntentCallInfo pendingEmergencyCall){
		// The call is stored first. A prompt is requested only when URL handler options are on and
		// the device has telephony, and provisioning without login suppresses the prompt.
		// Otherwise the call is dialed directly as not user-initiated.
		mPendingEmergencyCall = pendingEmergencyCall;

		boolean showUrlHandlerOptions = mControllers.settings.getBool(ESetting.ShowUrlHandlerOptions);
		boolean hasTelephony = getDeviceFeatures().getHasTelephony();
		boolean isProvisioningRequired = mControllers.settings.getBool(ESetting.FeatureProvisioning);
		boolean isLoggedIn = mControllers.provisioning.getLoginState() == EProvisioningState.LoggedIn;

		if (isProvisioningRequired && !isLoggedIn) {
			showUrlHandlerOptions = false;
		}

		if (showUrlHandlerOptions && hasTelephony) {
			firePresenterEvent(Events.CALL_PROMPT_REQUIRED);
		} else {
			makeIntentCall(false);
		}
	}

	public void makeIntentCall(boolean fromUser) {
		// fromUser forces the native dialer in tryEmergencyDial. Missed calls are cleared before
		// the number check, so a request without a number still clears them.
		if (mPendingEmergencyCall == null) {
			Log.e(TAG, "Cannot make call with null call info");
			return;
		}

		if (mPendingEmergencyCall.clearMissedCalls) {
			clearMissedCalls();
		}

		if (!mPendingEmergencyCall.parseResult.getHasValue() ||
			 mPendingEmergencyCall.parseResult.getValue().getCleanNumber() == null) {
			return;
		}

		// || short-circuits, so VoIP dialing is tried only when the number was not sent to the
		// native dialer. The info is kept only when both return false, which is when accounts are
		// still registering; mAccountsListener then retries it.
		if (tryEmergencyDial(mPendingEmergencyCall, fromUser) || tryNormalDial(mPendingEmergencyCall)) {
			mPendingEmergencyCall = null;
		} else {
			// Account is not registered yet, remembering to dial out
			Log.d(TAG, "Account not registered yet, will dial out when it gets registered");
		}
	}

	public void clearMissedCalls() {
		// The previous subscription is disposed first, so only one mark-all-read request stays
		// attached.
		dispose(mClearMissedCallsDisposable);
		mClearMissedCallsDisposable = mControllers.callLog.getApi().markAllRead()
			.subscribe(wat -> {/* do nothing*/}, e -> Log.e(TAG, "CallLogApi error", e));
	}

	private int getCountOfUnreadMissedCalls() {
		// Blocks the calling thread until the first count arrives, and gives 0 if the stream
		// completes empty.
		return mControllers.callLog.getApi().getCountOfUnreadMissedCalls().blockingFirst(0);
	}

	/**
	 * The test reduces to isCriticalNumber || fromUser. In either case, the native dial and screen
	 * close are stored as the pending task. With telephony but no CALL_PHONE permission, the
	 * screen is asked for it and the task waits; otherwise it runs now. The method returns true in
	 * both cases.
	 */
	private boolean tryEmergencyDial(@NonNull IntentCallInfo callInfo, boolean fromUser) {
		if (callInfo == null) {
			Log.w(TAG, "callInfo is null");
			return false;
		}

		if(!callInfo.parseResult.getHasValue()){
			Log.w(TAG, "parseResult missing");
			return false;
		}

		final String calledNumber = callInfo.parseResult.getValue().getCleanNumber();

		Log.i(TAG, "Attempting Intent-initiated call to number " + calledNumber);

		List<String> emergencyNumbers = mControllers.settings.getList(ESetting.EmergencyNumbers, String.class);
		boolean numberFilteringEnabled = mControllers.settings.getBool(ESetting.EmergencyNumbersFiltering);
		boolean isCriticalNumber = Validator.isEmergencyNumber(emergencyNumbers, calledNumber);

        if ((numberFilteringEnabled && isCriticalNumber) || isCriticalNumber || fromUser) {

            // Emergency numbers are directed to the native dialer
            mPendingTask = () -> {
                PhoneController.directCallToNativeDialer(getContext(), calledNumber, true);
                firePresenterEvent(Events.CLOSE_ACTIVITY);
                Log.i(TAG, "Emergency number directed to native: " + calledNumber);
            };

            if (getDeviceFeatures().getHasTelephony() && !PermissionHandler.checkPermission(getContext(), "android.permission.CALL_PHONE")) {
                firePresenterEvent(Events.EMERGENCY_PHONE_PERMISSION);
                debug("Emergency permission required, waiting for user...");
            } else executePendingTask();

            return true;

        } else {
            return false;
        }
	}

	private boolean tryNormalDial(@NonNull IntentCallInfo callInfo) {
		// VoIP dialing needs a dial request, at least one of the primary or requested account
		// registered on both the account and its SIP channel, and at least one enabled SIP
		// account. Otherwise the dialer opens with the number and a toast explains why. The method
		// returns false only while accounts are still registering.
		if (callInfo == null ||
			!callInfo.parseResult.getHasValue()) {
			Log.e(TAG, "tryNormalDial - CallInfo is invalid or null");
			return false;
		}

		String number = callInfo.parseResult.getValue().getCleanNumber();
		String nickname = callInfo.parseResult.getValue().getAccountName();
		String displayName = callInfo.parseResult.getValue().getDisplayName();
		boolean needDial = callInfo.parseResult.getValue().isDialRequested();
		boolean needVideo = callInfo.parseResult.getValue().isVideoRequested();

		Account primaryAccount = mControllers.accounts.getPrimaryAccount();
		Account requestedAccount = mControllers.accounts.getAccountByNickname(nickname);
		int countOfEnabledAccounts = Controllers.get().accounts.getAccounts(AccountsFilter.ENABLED_SIP).size();
		boolean primaryAccountNotRegistered = primaryAccount == null ||
				primaryAccount.getState() != ERegistrationState.Registered ||
				primaryAccount.getChannelState(ERegistrationChannel.Sip).getState() != ERegistrationState.Registered;
		boolean requestedAccountNotRegistered = requestedAccount == null ||
				requestedAccount.getState() != ERegistrationState.Registered ||
				requestedAccount.getChannelState(ERegistrationChannel.Sip).getState() != ERegistrationState.Registered;
		boolean accountsNotRegistered = primaryAccountNotRegistered && requestedAccountNotRegistered;
		 if (needDial && !accountsNotRegistered && countOfEnabledAccounts != 0) {
			// The primary account is preferred. When it is not registered, accountsNotRegistered
			// being false means the requested account is registered and therefore non-null.
			String accountToMakeCall = primaryAccountNotRegistered ?
					requestedAccount.getNickname() : primaryAccount.getNickname();
			boolean isCallResultSuccess;
			if (needVideo) {
				isCallResultSuccess = mControllers.phone.callVideo(number, accountToMakeCall, displayName);
			} else {
				isCallResultSuccess = mControllers.phone.call(number, accountToMakeCall, displayName, CallData.ECallType.Generic);
			}

			// A failed call still returns true after the error toast, so makeIntentCall drops the
			// pending call.
			if (!isCallResultSuccess) {
				BriaError error = mControllers.phone.getLastError();
				firePresenterEvent(Events.SHOW_TOAST, error.getDescription());
			}
		} else {
			firePresenterEvent(Events.GO_TO_DIALER, number);

			// No enabled SIP accounts, or a disabled requested account, gets the disabled message
			// and returns true, so no retry follows.
			if (countOfEnabledAccounts == 0 || (requestedAccount != null && !requestedAccount.isEnabled())) {
				firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tPrimaryAccountDisabled));
			} else if (accountsNotRegistered) {
				firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tPrimaryAccountTryingToRegister));
				return false;
			} else {
				Log.d(TAG, "dial param is missing to dial out");
			}
		}
		return true;
	}

	public void fallbackCallToNative(String number) {
		mControllers.phone.dialNative(number, false);
	}

	@MainThread
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										  @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// An empty result array is ignored.
		if (grantResults.length <= 0) {
			return;
		}

		// Request codes 106 and 107 dial natively only when the first permission was granted. Code
		// 120 passes the whole result to the phone controller.
		switch (requestCode) {
			case 106:
			case 107:
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					mControllers.phone.dialNative();
				}
				break;
			case 120:
				mControllers.phone.microphonePermissionResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Returns the phone controller's answer for the given network type unchanged.
	 */
	public boolean tryToFixAudio(@NonNull INetworkObserver.ENetworkType networkType) {
		return mControllers.phone.tryToFixAudio(networkType);
	}

	public void stopFixingAudio(@NonNull String callId, @NonNull INetworkObserver.ENetworkType networkType) {
		mControllers.phone.doNotFixAudio(networkType, callId);
	}

	public void revertAudioFix() {
		mControllers.phone.revertFixAudio();
	}

	public void tryToJoinConference(@NonNull String intentAction, @NonNull Uri uri, boolean tryToLeaveConference) {
		// With collaboration disabled, an error toast is shown and nothing is joined.
		if (!mControllers.settings.getBool(ESetting.CollaborationEnabled)) {
			firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tCollab_Error_InvalidAccount));
			return;
		}

		// With an existing conference call, the action and URI are bundled for the screen's prompt
		// instead of joining.
		if (tryToLeaveConference && mControllers.collaboration.hasConferenceCall()) {
			Bundle data = new Bundle(2);
			data.putString("KEY_VCCS_INTENT_ACTION", intentAction);
			data.putParcelable("KEY_VCCS_INTENT_URI", uri);
			firePresenterEvent(Events.REQUEST_VCCS_PROMPT, data);
			return;
		}

		// A link that cannot start collaboration produces the parse error toast.
		if (!mControllers.collaboration.startCollaboration(uri)) {
			String message = getString(R.string.tCollab_CannotParseLink);
			firePresenterEvent(Events.SHOW_TOAST, message);
		}
	}

	@MainThread
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		super.onActivityResult(activity, requestCode, resultCode, data);
	}

	@MainThread
	@Override
	@SuppressLint("NewApi")
	protected void onSubscribe() {
		// Attaches the listeners tied to a visible screen. A flag still set here means a shutdown
		// is pending, so settings and the push registering dialog are shown. The flag is then
		// cleared so that unsubscribing does not kill the app.
		super.onSubscribe();
		BriaGraph.INSTANCE.getCoordinatedEventAggregatorListenerSide().setCoordinatedEventListener(mCoordinatedEventListener);
		mObservables.collaboration.attachWeakObserver(mCollabObserver);

		if (mIsShutDownScheduled) {
			firePresenterEvent(Events.GO_TO_SETTINGS);
			firePresenterEvent(Events.PUSH_REGISTERING_DIALOG_REQUIRED);
		}
		setShutDownScheduled(false);

		checkSubscription();

		boolean isProvisioningIsSubscribed = mControllers.settings.getBool(ESetting.FeatureProvisioning);
		if (isProvisioningIsSubscribed) {
			mObservables.provisioning.attachWeakObserver(mProvisioningCtrlObserver);
		}

		boolean isDialogEnabled = mControllers.settings.getBool(ESetting.FeatureEmergencyPopUp);
		boolean isWebPopEnabled = mControllers.settings.getBool(ESetting.FeatureWebPopUp);
		// With provisioning, the pop-up shows only if the last successful login finished less than
		// 1 s ago. For example, subscribing 400 ms after login shows it, but 1500 ms after does
		// not. Without provisioning it is tried on every subscribe, subject to
		// showEmergencyPopUp's own checks.
		if (isDialogEnabled || isWebPopEnabled) {
			if (isProvisioningIsSubscribed) {
				long lastSuccessLoginTimeMillis = getLastSuccessLoginTimeMillis();
				boolean isLastSuccessLoginRequest = (lastSuccessLoginTimeMillis != -1L) &&
						(System.currentTimeMillis() - lastSuccessLoginTimeMillis < 1000L);
				if (isLastSuccessLoginRequest) {
					showEmergencyPopUp();
				}
			} else {
				showEmergencyPopUp();
			}
		}

		mControllers.ssm.scheduleCheck();

		// Show data collection screen until the user completes it
		if (mControllers.settings.getBool(ESetting.FeatureBusinessIntel) &&
			!mControllers.settings.getBool(ESetting.DataCollectionScreenComplete) &&
			mControllers.provisioning.getLoginState() == EProvisioningState.LoggedIn) {

			firePresenterEvent(Events.FIRE_DATA_COLLECTION_DIALOG);
		}

		checkPushNag();
		showGoodReviewPromptIfPending();

		if (BriaGraph.INSTANCE.getShortcutManager() != null) {
			BriaGraph.INSTANCE.getShortcutManager().update();
		}
	}

	@MainThread
	@Override
	protected void onUnsubscribe() {
		// Detaches what onSubscribe attached. If shutdown was scheduled, the flag is cleared and
		// the app is killed after 150 ms; this is how CLOSE_ACTIVITY from shutDown ends in process
		// death.
		super.onUnsubscribe();
		BriaGraph.INSTANCE.getCoordinatedEventAggregatorListenerSide().removeCoordinatedEventListener(mCoordinatedEventListener);

		mObservables.collaboration.detachObserver(mCollabObserver);

		if (mIsShutDownScheduled) {
			setShutDownScheduled(false);
			post(() -> killApplication(), 150);
		}
	}

	public void setShutDownScheduled(boolean shutDownScheduled) {
		mIsShutDownScheduled = shutDownScheduled;
	}

	@MainThread
	@Override
	public void onDestroy() {
		// Undoes onCreate: detaches observers, releases the badge adapter, disconnects location
		// tracking, clears the remote exit listener, cancels an ongoing log send and disposes both
		// subscriptions.
		super.onDestroy();
		mObservables.phone.detachObserver(mPhoneListener);
		Accounts.get(getContext()).detachStateObserver(mAccountsListener);
		mObservables.license.detachObserver(mLicenseObserver);
		mControllers.settings.detachObserver(this);
		if (mControllers.settings.getBool(ESetting.LogoutWhenCharging)) {
			mObservables.power.detachObserver(mPowerObserver);
		}
		mBadgeListener.destroy(mObservables, mControllers);
		if (mControllers.settings.getBool(ESetting.FeatureAddGpsSipHeader)) {
			mControllers.phone.disconnectLocationTracker();
		}

		if (mControllers.settings.getBool(ESetting.FeatureRemoteDebug)) {
			RemoteDebugController.getInstance().setHdaAppExitCommandListener(null);
		}

		if (mSendLog != null) {
			mSendLog.cancel();
		}

		dispose(mAppRatingDisposable);
		dispose(mClearMissedCallsDisposable);
	}

	private void showEmergencyPopUp(){
		String dialogMessage;
		String dialogTitle;

		// Shown only while ShowDlgPopUp is set. With CheckDeviceType on, non-smartphone devices
		// get the tablet text.
		boolean isDialogEnabled = mControllers.settings.getBool(ESetting.ShowDlgPopUp);

		if (!isDialogEnabled) {
			return;
		}

		dialogMessage = getResources().getString(R.string.tDialogMsgAfterLoggedIn);
		if (mControllers.settings.getBool(ESetting.CheckDeviceType)) {
			if (!Utils.System.isSmartPhoneDevice(getContext())) {
				dialogMessage = getResources().getString(R.string.tDialogMsgAfterLoggedInTablet);
			}
		}

		// An empty message resource means nothing is shown, and the show-once setting is left
		// unchanged.
		if (TextUtils.isEmpty(dialogMessage)) {
			return;
		}

		dialogTitle = getResources().getString(R.string.tDialogTitleAfterLoggedIn);

		// The payload array is ordered title first, then message.
		firePresenterEvent(Events.SHOW_EMERGENCY_MESSAGE, new String[] {dialogTitle, dialogMessage});

		// With ShowDlgOnceAfterProvLoggedin on, ShowDlgPopUp is turned off after firing, so later
		// subscribes skip the pop-up.
		boolean isShowOnceDlgEnabled = mControllers.settings.getBool(ESetting.ShowDlgOnceAfterProvLoggedin);
		if (isShowOnceDlgEnabled) {
			mControllers.settings.set(ESetting.ShowDlgPopUp, false);
		}
	}

	public boolean isLoginRequired() {
		boolean isProvisioningRequired = mControllers.settings.getBool(ESetting.FeatureProvisioning);
		// Login is required only when provisioning is on and the state is anything other than
		// LoggedIn.
		return isProvisioningRequired && mControllers.provisioning.getLoginState() != EProvisioningState.LoggedIn;
	}

	public boolean silenceRingtone() {
		CallData activeCall = mControllers.phone.getActiveCall();

		// Only an incoming or early active call has a ringtone to mute. The result reports whether
		// muting happened.
		if (activeCall != null &&
				(activeCall.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING || activeCall.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY)) {
			Controllers.get().phone.muteRingtone();
			return true;
		} else {
			return false;
		}
	}

	private void checkSubscription() {
		// With subscription licensing and no license, a user who never subscribed is sent to the
		// wizard and the screen is closed. A user who subscribed before only gets a log line.
		if (mControllers.billing.isSubscriptionLicensingEnabled() && !mControllers.license.isLicensed()) {
			if (mControllers.settings.getBool(ESetting.BillingWasSubscribed)) {
				Log.d(TAG, "checkSubscription: BillingWasSubscribed");
			} else {
				firePresenterEvent(Events.START_WIZARD_ACTIVITY);
				firePresenterEvent(Events.CLOSE_ACTIVITY);
			}
		}
	}

	private void showGoodReviewPromptIfPending() {
		// Requires a subscribed screen so the event is not lost. The flag is cleared before
		// firing, so the prompt shows once per trigger.
		if (mGoodReviewPromptPending && mObserver != null) {
			mGoodReviewPromptPending = false;
			firePresenterEvent(Events.SHOW_GOOD_REVIEW_PROMPT);
		}
	}

	private void checkPushNag() {
		// Runs on every subscribe. PendingNextLaunch is promoted to Pending without showing, so
		// the dialog appears on the next subscribe. Pending shows it, and ResponseLater shows it
		// once the stored later time has passed.
		if (mControllers.settings.getBool(ESetting.FeaturePushNag)) {
			if (getPushNagAccountCandidate() != null) {
				EPushNagState state = mControllers.settings.getEnum(ESetting.PushNagState, EPushNagState.class);

				if (state == EPushNagState.PendingNextLaunch) {
					mControllers.settings.set(ESetting.PushNagState, EPushNagState.Pending);
				} else if (state == EPushNagState.Pending
						|| (state == EPushNagState.ResponseLater
						&& System.currentTimeMillis() > mControllers.settings.getLong(ESetting.PushNagLaterTime))) {

					firePresenterEvent(Events.SHOW_PUSH_NAG_DIALOG);
				}
			}
		}
	}

	/**
	 * Scans SIP accounts in order and remembers the first one without push. The result is null as
	 * soon as any account with push is found, and also when there are no SIP accounts. So a
	 * candidate is returned only when no SIP account uses push.
	 */
	public Account getPushNagAccountCandidate() {
		boolean isAccountWithPush = false;
		Account nonPushAccount = null;
		Account pushAccount = null;
		for (Account account : mControllers.accounts.getAccounts(AccountsFilter.SIP)) {
			if (!account.getBool(EAccountSetting.UsePushNotifications)) {
				if (nonPushAccount == null) {
					nonPushAccount = account;
				}
			} else {
				isAccountWithPush = true;
				break;
			}
		}

		return isAccountWithPush? pushAccount :  nonPushAccount;
	}

	public void setPushNagState(EPushNagState state) {
		mControllers.settings.set(ESetting.PushNagState, state);
		// ResponseLater also stores now plus 86,400,000 ms (24 h), the time checkPushNag waits
		// for.
		if (state == EPushNagState.ResponseLater) {
			mControllers.settings.set(ESetting.PushNagLaterTime, System.currentTimeMillis() + 24 * 3600 * 1000); // tomorrow
		}
	}

	@Override
	public void onHdaAppExitCommand() {
		// A remote exit uses the non-interactive, first-time shutdown, so calls are dropped
		// without asking the user.
		shutDown(false, false, true);
	}

	public void revokeGracePeriod() {
		mControllers.settings.set(ESetting.ProvisioningLoginExpiration, 0);
	}

	public boolean isLogoutScheduled() {
		return mControllers.power.isLogoutScheduled();
	}

	public int getLogoutTimeInterval() {
		return mControllers.settings.getInt(ESetting.LogoutWhenChargingTimeInterval);
	}

	public void cancelLogout() {
		mControllers.power.cancelLogout();
	}

	private long getLastSuccessLoginTimeMillis() {
		ProvisioningRequestInfo lastSuccessLoginRequest = mControllers.settings.getObject(ESetting.ProvisioningLastSuccessRequest, ProvisioningRequestInfo.class);
		// Stays -1 when no request is stored, when the last request was not a login, or when it
		// has no FinishedSuccess timestamp. onSubscribe treats -1 as no recent login.
		long successDate = -1L;

		if (lastSuccessLoginRequest != null) {
			if (lastSuccessLoginRequest.type == ProvisioningRequest.ERequestType.Login && lastSuccessLoginRequest.stateTimestamps.containsKey(ProvisioningRequest.ERequestState.FinishedSuccess)) {
				successDate = lastSuccessLoginRequest.stateTimestamps.get(ProvisioningRequest.ERequestState.FinishedSuccess);
			}
		}
		return successDate;
	}

    private void silentSendLog(Context context) {
        Stopwatch stopwatch = new Stopwatch("silentSendLog");

        LogUtils.logGeneralInfo(context);

        Account primaryAccount = mControllers.accounts.getPrimaryAccount();
        // Without a primary account, the literal placeholders "default" and "domain" are sent
        // instead of the user name and domain.
        String accountId = primaryAccount == null ? "default" : primaryAccount.getStr(EAccountSetting.UserName);
        String accountDomain = primaryAccount == null ? "domain" : primaryAccount.getStr(EAccountSetting.Domain);
        String userAgent = mControllers.settings.getStr(ESetting.HttpUserAgent);

        mSendLog = new SendLog(context, accountId, accountDomain, userAgent, false, false);
        mSendLog.setObserver(mSendLogObserver);

        // Both log files are closed before sendLog starts. The outcome arrives at
        // mSendLogObserver.
        Log.closeFile();
        Log.closeSimplifiedFile();
        mSendLog.sendLog();

        stopwatch.stop();
    }

    public void handleVccsIntent(String action, Uri uri) {
		// If the link matches the conference already in a call, the call UI is brought up.
		// Otherwise joining is attempted with the leave prompt enabled.
		if(hasConferenceCall() && equalsVccsLink(uri.toString())) {
			BriaVoipService.get().showCallUi("COLLABORATION_CALL_ORIGIN");
		} else {
			tryToJoinConference(action, uri, true);
		}
	}

	/**
	 * Attached only between subscribe and unsubscribe. Collaboration errors become toasts, and
	 * killing the activity is reported as CALLS_DROPPED.
	 */
	private ICollaborationObserver mCollabObserver = new CollabObserverAdapter() {
		@Override
		public void onCollabError(@StringRes int resId) {
			firePresenterEvent(Events.SHOW_TOAST, getString(resId));
		}

		@Override
		public void onCollabCallError(@NonNull BriaError e) {
			firePresenterEvent(Events.SHOW_TOAST, e.getDescription());
		}

		@Override
		public void OnCollabSubscribeFail(@NonNull String errorMessage) {
			firePresenterEvent(Events.SHOW_TOAST, errorMessage);
		}

		@Override
		public void onCollabKillActivity() {
			firePresenterEvent(Events.CALLS_DROPPED);
		}
	};

	/**
	 * Attached on subscribe only when provisioning is on. On LoggedOut it wipes all data through
	 * the package manager when warning-and-wipe is enabled; otherwise it tells the screen it
	 * logged out. Errors are ignored.
	 */
	private IProvisioningCtrlObserver mProvisioningCtrlObserver = new IProvisioningCtrlObserver() {
		@Override
		public void onProvisioningStateChanged() {
			if (mControllers.provisioning.getLoginState() == EProvisioningState.LoggedOut) {
				if (Settings.get(getContext()).getBool(ESetting.FeatureWarningDialogAndWipeOnLogout)) {
					android.util.Log.i(TAG, "Handle wipe data ");
					MdmUtils.wipeAllDataWithPackageManager(getContext());
				} else {
					firePresenterEvent(Events.LOGGED_OUT);
				}
			}
		}

		@Override
		public void onProvisioningError(ProvisioningError errorCode) {}
	};

	private CoordinatedEventListener mCoordinatedEventListener = new CoordinatedEventListener() {
		@Override
		public void onCoordinatedEvent(CoordinatedEventType type, @Nullable Bundle data) {
			Log.d(TAG, "Received event " + type + ". Data: " + data);

			// Specific types map to their own events, and any other type is forwarded as
			// COORDINATED_EVENT with a Pair of type and data. A toast event without data fires
			// nothing, and a missing key gives an empty toast.
			switch (type) {
				case GENBAND_REQUEST_DIALOG:
					firePresenterEvent(Events.FIRE_TO_CALL_MODE_SCREEN, data);
					break;
				case GENBAND_REQUEST_MOBILE_DN:
					firePresenterEvent(Events.GENBAND_REQUEST_MOBILE_DN, data);
					break;
				case SHOW_TOAST_EVENT:
					if(data != null) {
						String toastMsg = data.getString("SHOW_TOAST_KEY", "");
						firePresenterEvent(Events.SHOW_TOAST, toastMsg);
					}
					break;
				case COORDINATED_RUNTIME_BRANDING:
					firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tBrandingComplete));
					break;
				case DND_PRIORITY_PERMISSION_REQUIRED:
					// The service may be absent, in which case the DND call UI is not shown.
					BriaVoipService service = BriaVoipService.get();
					if (service != null) {
						service.showCallUi("DND_STATE_CHANGED");
					}
					break;
				case COORDINATED_SUBSCRIPTION_STATE_CHANGED:
					checkSubscription();
					break;
				case COLLAB_PIN_REQUIRED:
					firePresenterEvent(Events.PIN_REQUIRED_DIALOG);
					break;
				default:
					firePresenterEvent(Events.COORDINATED_EVENT, new Pair<>(type, data));
					break;
			}
		}
	};

	/**
	 * License problems surface as toasts. The SDK failure text joins the result and the prefix
	 * with ": ".
	 */
	private ILicenseCtrlObserver mLicenseObserver = new ILicenseCtrlObserver() {
		@Override
		public void onLicenseNotAllowed() {
			String errMsg = getString(R.string.tLicenseErrorGeneric);
			firePresenterEvent(Events.SHOW_TOAST, errMsg);
		}

		@Override
		public void onSdkLicenseValidateFailure(String a_verificationResult, String a_remoteDNSPrefix) {
			firePresenterEvent(Events.SHOW_TOAST, a_verificationResult + ": " + a_remoteDNSPrefix);
		}
	};

	/**
	 * Each terminal callback clears mSendLog. Only success, and the no-argument failure that
	 * routes to it, turns auto-send off. Archive creation success only logs.
	 */
	private ISendLogObserver mSendLogObserver = new ISendLogObserver() {
		public void onSendLogSuccess(String message)
		{
			Log.d(TAG, "onSendLogSuccess()");

			Utils.setAutoSendLog(getContext(), false);
			mSendLog = null;
		}

		public void onSendLogFailed(String message)
		{
			Log.d(TAG, "onSendLogFailed()");
			mSendLog = null;
		}

		public void onSendLogCanceled()
		{
			Log.d(TAG, "onSendLogCanceled()");
			mSendLog = null;
		}

		public void onSendLogArchiveCreated() {
			Log.d(TAG, "onSendLogArchiveCreated()");
		}

		public void onSendLogArchiveCreationFailed() {
			Log.d(TAG, "onSendLogArchiveCreationFailed()");
			mSendLog = null;
		}

		@Override
		public void onSendLogFailed() {
			onSendLogSuccess(null);
		}
	};

	/**
	 * Called by accounts when prepareShutdown finishes. It clears the flag so onUnsubscribe does
	 * not kill the app a second time, then kills it.
	 */
	private IAccountsShutdownReadyListener mShutdownListener = () -> {
		setShutDownScheduled(false);
		post(() -> killApplication());
	};

	private IAccountsStateObserver mAccountsListener = new IAccountsStateObserver() {
		@Override
		public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state) {
			// do nothing.
		}

		@Override
		public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId channelId, @NonNull IRegistrationChannelState state) {
			// Retries the pending intent call on channel changes. A registered account with a
			// registered SIP channel dials, unless the request names a different account.
			Log.d(TAG, "onAccountStatusChanged: acc status = " + account.getState().toString());

			IntentCallInfo callInfo = mPendingEmergencyCall;
			if(callInfo == null){
				return;
			}

			int enabledAccounts = Controllers.get().accounts.getAccounts(AccountsFilter.ENABLED_SIP).size();

			if (account.getState() == ERegistrationState.Registered) {

				IRegistrationChannelState sipState = account.getChannelState(ERegistrationChannel.Sip);
				if(sipState.getState() == ERegistrationState.Registered && callInfo.parseResult.getHasValue()) {
					String accountRequestedToDialOut = callInfo.parseResult.getValue().getAccountName();
					if (!TextUtils.isEmpty(accountRequestedToDialOut) && !accountRequestedToDialOut.equals(account.getNickname())) {
						return;
					}

					makeIntentCall(false);
				}
			} else if (account.getState() == ERegistrationState.RegistrationFailed || account.getState() == ERegistrationState.Unregistered) {

				if (!callInfo.parseResult.getHasValue()) {
					return;
				}

				String accountRequestedToDialOut = callInfo.parseResult.getValue().getAccountName();
				if (TextUtils.isEmpty(accountRequestedToDialOut)) {
					if (enabledAccounts == 1) {
						Log.e(TAG, "PrimarySIP account failed to register, unable to dial out");
						mPendingEmergencyCall = null;
						firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tNoActiveSipAccount));
					} else if(enabledAccounts > 1) {
						// For example, with three enabled accounts where two failed and one is
						// still registering, the loop stops at the third and the call stays
						// pending.
						boolean sipAccountsHasRegistrationFailedState = true;
						for (Account currentAccount : Controllers.get().accounts.getAccounts(AccountsFilter.ENABLED_SIP)) {
							if (currentAccount.getState() != ERegistrationState.RegistrationFailed) {
								sipAccountsHasRegistrationFailedState = false;
								break;
							}
						}

						if (sipAccountsHasRegistrationFailedState) {
							Log.e(TAG, "All SIP accounts failed to register, unable to dial out");
							mPendingEmergencyCall = null;
							firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tNoActiveSipAccount));
						}
					}
				} else if (accountRequestedToDialOut.equals(account.getNickname())){
					Log.e(TAG, "Account to be used failed to register, unable to dial out");
					mPendingEmergencyCall = null;
					firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tAccountRegistrationFailed));
				}
			}
		}
	};

	/**
	 * NO_AUDIO_FIX carries the account nickname (empty without call data) and the network type. A
	 * native fallback reports NO_VOIP_CONNECTION with the call id.
	 */
	private PhoneObserverAdapter mPhoneListener = new PhoneObserverAdapter() {
		@Override
		public void onNoAudioFix(CallData callData, INetworkObserver.ENetworkType currentNetwork) {
			super.onNoAudioFix(callData, currentNetwork);

			String accountName = (callData != null) ? callData.getAccountNickname() : "";

			Bundle args = new Bundle(2);
			args.putString("KEY_AUDIO_FIX_ACCOUNT", accountName);
			args.putSerializable("KEY_AUDIO_FIX_NETWORK", currentNetwork);
			firePresenterEvent(Events.NO_AUDIO_FIX, args);
		}

		@Override
		public void onFallbackCallToNative(String callId) {
			super.onFallbackCallToNative(callId);
			firePresenterEvent(Events.NO_VOIP_CONNECTION, callId);
		}

		@Override
		public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState currentState) {
			// Idle without a VCCS connection reports CALLS_DROPPED. This is the later completion
			// that dropCalls relies on after hanging up.
			if (currentState == IPhoneCtrlEvents.EPhoneState.eIdle) {
				if (!mControllers.collaboration.hasVccsConnection()) {
					firePresenterEvent(Events.CALLS_DROPPED);
				}
			}
		}
	};

	/**
	 * Attached only if LogoutWhenCharging was on at creation. A charger change only asks the
	 * screen to refresh its logout state.
	 */
	private IPowerCtrlObserver mPowerObserver = new IPowerCtrlObserver() {
		@Override
		public void onPowerConnectionStateChanged(boolean isConnected) {
			firePresenterEvent(Events.POWER_STATE_CHANGED);
		}
	};
}
