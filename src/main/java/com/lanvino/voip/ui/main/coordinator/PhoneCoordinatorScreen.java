package com.lanvino.voip.ui.main.coordinator;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;

import com.lanvino.common.controller.phone.CallIntentParseResult;
import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.ScreenManager;
import com.lanvino.common.util.Optional;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.login.LoginActivity;
import com.lanvino.voip.ui.main.dialer.DialerScreen;
import com.lanvino.voip.ui.main.im.ConversationListScreen;
import com.lanvino.voip.ui.main.misc.EScreenList;

/**
 * The main activity's first screen: the tabs (dialer, contacts, call log, chat, settings) over a
 * container holding the screen of the chosen tab. On creation it makes the start-up checks and, when they
 * pass, places the call a tel: or sip: intent asked for once it first starts.
 */
@Layout(R.layout.main_coordinator)
public class PhoneCoordinatorScreen<P extends AbstractMainCoordinatorPresenter> extends AbstractScreen<P> {

	private static final int EMERGENCY_PERMISSION_REQUEST = 121;
	/** The wizard (its subscription page sells the licence), named as the activity resolver finds it. */
	private static final String WIZARD_ACTIVITY = "com.lanvino.voip.ui.wizard.WizardActivity";
	private static final EScreenSet[] TABS = {EScreenSet.DIALER, EScreenSet.CONTACTS, EScreenSet.HISTORY, EScreenSet.CHAT,
			EScreenSet.SETTINGS};
	private static final IScreenEnum[] TAB_SCREENS = {EScreenList.DIALER, EScreenList.CONTACT_LIST, EScreenList.CALL_LOG,
			EScreenList.CONVERSATION_LIST, EScreenList.SETTINGS};
	private static final int[] TAB_IDS = {R.id.main_tab_dialer, R.id.main_tab_contacts, R.id.main_tab_history, R.id.main_tab_chat,
			R.id.main_tab_settings};
	private static final int[] BADGE_IDS = {R.id.main_tab_dialer_badge, R.id.main_tab_contacts_badge, R.id.main_tab_history_badge,
			R.id.main_tab_chat_badge, R.id.main_tab_settings_badge};

	@InjectView(R.id.main_coordinator_container)
	private ViewGroup mContainer;

	private ScreenManager mTabScreens;
	private final MainCoordinatorDialogs mDialogs = new MainCoordinatorDialogs(this);
	/** The checks passed: the call the intent asks for is placed once the presenter is subscribed. */
	private boolean mCallIntentPending;

	@NonNull
	@Override
	@SuppressWarnings("unchecked")
	public Class<? extends P> getPresenterClass() {
		return (Class<? extends P>) PhoneCoordinatorPresenter.class;
	}

	@MainThread
	@Override
	public void onCreate(@Nullable Bundle config) {
		super.onCreate(config);
		for (int id : TAB_IDS) {
			getLayout().findViewById(id).setOnClickListener(this);
		}
		mTabScreens = new ScreenManager(getActivity(), mContainer);
		mTabScreens.setActivityState(EActivityState.CREATED, false);
		showTab(EScreenList.DIALER, null);

		IScreenEnum[] screens = {EScreenList.DIALER, EScreenList.DIALER, EScreenList.DIALER, EScreenList.DIALER};
		mCallIntentPending = getPresenter().verifyComponents(getActivity(), screens) != null;
	}

	@MainThread
	@Override
	public void onStart(@Nullable Bundle config) {
		super.onStart(config);
		mTabScreens.setActivityState(EActivityState.STARTED, false);
		getPresenter().subscribe(this);
		if (mCallIntentPending) {
			mCallIntentPending = false;
			handleCallIntent(getActivity().getIntent());
		}
		getLayout().findViewById(R.id.main_tab_chat).setVisibility(getPresenter().isChatAllowed() ? View.VISIBLE : View.GONE);
		for (int i = 0; i < TABS.length; i++) {
			showBadge(i);
		}
	}

	@MainThread
	@Override
	public void onResume() {
		super.onResume();
		mTabScreens.setActivityState(EActivityState.RESUMED, false);
	}

	@MainThread
	@Override
	public void onPause(boolean isFinishing) {
		mTabScreens.setActivityState(EActivityState.PAUSED, isFinishing);
		super.onPause(isFinishing);
	}

	@MainThread
	@Override
	public void onStop(boolean isFinishing) {
		getPresenter().unsubscribe();
		mTabScreens.setActivityState(EActivityState.STOPPED, isFinishing);
		super.onStop(isFinishing);
	}

	@MainThread
	@Override
	public void onDestroy(boolean isFinishing) {
		mTabScreens.setActivityState(EActivityState.DESTROYED, isFinishing);
		if (isFinishing) {
			// the presenter lives on: a shutdown it scheduled kills the app after this
			getPresenter().detachComponents();
		}
		super.onDestroy(isFinishing);
	}

	@Override
	public boolean onBackPressed(boolean up) {
		return mTabScreens.onBackPressed();
	}

	@Override
	public void onClick(@NonNull View view) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (view.getId() == TAB_IDS[i]) {
				showTab(TAB_SCREENS[i], null);
			}
		}
	}

	/**
	 * The items of the activity's menu: exit, and sign out where the branding allows it.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.main_menu_exit) {
			getPresenter().shutDown(false);
		} else if (item.getItemId() == R.id.main_menu_sign_out && getPresenter().isLogOutAllowed()) {
			getPresenter().signOut();
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == EMERGENCY_PERMISSION_REQUEST && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			getPresenter().executePendingTask();
		}
		mTabScreens.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * The result goes on to the screen that started the activity (as the editor starts the gallery): the one in the
	 * dialog on show over the tabs (a tablet's editor), else the tab's screen on show.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AbstractScreen screen = getScreenManager().getDialogScreen();
		if (screen == null) {
			screen = mTabScreens.getCurrentScreen();
		}
		if (screen != null) {
			screen.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPresenterEvent(@NonNull PresenterEvent event) {
		if (!(event.getType() instanceof AbstractMainCoordinatorPresenter.Events)) {
			return;
		}
		switch ((AbstractMainCoordinatorPresenter.Events) event.getType()) {
			case SHOW_TOAST:
				toastLong((String) event.getData());
				break;
			case CLOSE_ACTIVITY:
				getActivity().finish();
				break;
			case BADGE_INFO_CHANGED:
				for (int i = 0; i < TABS.length; i++) {
					showBadge(i);
				}
				break;
			case CHAT_VISIBILITY_CHANGED:
				getLayout().findViewById(R.id.main_tab_chat).setVisibility(getPresenter().isChatAllowed() ? View.VISIBLE : View.GONE);
				break;
			case GO_TO_DIALER:
				Bundle dial = new Bundle(1);
				dial.putString(DialerScreen.KEY_DIAL_NUMBER, (String) event.getData());
				showTab(EScreenList.DIALER, dial);
				break;
			case CALL_PROMPT_REQUIRED:
				new AlertDialog.Builder(getActivity())
						.setMessage(R.string.tCallWithPrompt)
						.setPositiveButton(R.string.tCallWithThisApp, (d, w) -> getPresenter().makeIntentCall(false))
						.setNegativeButton(R.string.tCallWithNativePhone, (d, w) -> getPresenter().makeIntentCall(true))
						.show();
				break;
			case EMERGENCY_PHONE_PERMISSION:
				requestPermission(Manifest.permission.CALL_PHONE, EMERGENCY_PERMISSION_REQUEST, getString(R.string.tEmergencyCallPermission));
				break;
			case CALL_DROP_DIALOG_REQUIRED:
				new AlertDialog.Builder(getActivity())
						.setMessage(R.string.tDropCallsPrompt)
						.setPositiveButton(android.R.string.ok, (d, w) -> getPresenter().dropCalls())
						.setNegativeButton(android.R.string.cancel, (d, w) -> getPresenter().resetPendingTask())
						.show();
				break;
			case CALLS_DROPPED:
				getPresenter().executePendingTask();
				break;
			case START_WIZARD_ACTIVITY:
				getActivity().startActivity(new Intent().setClassName(getActivity(), WIZARD_ACTIVITY));
				break;
			case LOGGED_OUT:
				getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
				getActivity().finish();
				break;
			case GO_TO_SETTINGS:
				showTab(EScreenList.SETTINGS, null);
				break;
			default:
				mDialogs.onPresenterEvent(event);
				break;
		}
	}

	/**
	 * Shows the tab's screen (or the given screen in its tab), with the activity's menu in a tab's
	 * toolbar, and marks its tab as the selected one.
	 */
	private void showTab(@NonNull IScreenEnum screen, @Nullable Bundle config) {
		mTabScreens.flow(config).goTo(screen);
		AbstractScreen shown = mTabScreens.getCurrentScreen();
		if (shown != null && Arrays.asList(TAB_SCREENS).contains(shown.getScreenEnum())) {
			shown.offerDefaultMenu();
		}
		for (int i = 0; i < TABS.length; i++) {
			getLayout().findViewById(TAB_IDS[i]).setSelected(TABS[i] == screen.getScreenSet());
		}
	}

	private void showBadge(int tab) {
		BadgeInfo badge = getPresenter().getTabBadgeInfo(TABS[tab]);
		TextView view = getLayout().findViewById(BADGE_IDS[tab]);
		view.setText(badge == null ? null : badge.text);
		view.setCompoundDrawablesWithIntrinsicBounds(badge == null ? null : badge.icon, null, null, null);
		view.setVisibility(badge == null || badge.text == null && badge.icon == null ? View.GONE : View.VISIBLE);
	}

	/**
	 * A tel: or sip: link opened with the app: the call it asks for (ACTION_DIAL only fills the
	 * dialer), with the original request when the launcher was reached through the splash; the app's
	 * own cpctel: links (a missed-call notification's call-back, "?dial" only fills the dialer) too;
	 * an http(s) link is a conference link.
	 */
	private void handleCallIntent(@NonNull Intent intent) {
		Intent original = intent.getParcelableExtra("ORIGINAL_INTENT");
		Intent request = original != null ? original : intent;
		if ("ACTION_SEND_SMS".equals(request.getAction()) || "FAST_SHORTCUT_ACTION_MESSAGE".equals(request.getAction())) {
			handleMessageIntent(request);
			return;
		}
		Uri uri = request.getData();
		if (uri != null && ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme()))) {
			getPresenter().handleVccsIntent(request.getAction(), uri);
			return;
		}
		Matcher cpc = BriaGraph.INSTANCE.getCpcCallingSchemesPattern().matcher(String.valueOf(uri));
		boolean cpcLink = cpc.matches();
		if (uri == null || !(cpcLink || "tel".equals(uri.getScheme()) || "sip".equals(uri.getScheme()) || "sips".equals(uri.getScheme()))) {
			return;
		}
		String number = cpcLink ? cpc.group(1) : "tel".equals(uri.getScheme()) ? PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart())
				: uri.getSchemeSpecificPart();
		boolean dial = cpcLink ? cpc.group(2) == null : !Intent.ACTION_DIAL.equals(request.getAction());
		CallIntentParseResult parsed = new CallIntentParseResult(number, request.getStringExtra("EXTRA_CALL_ACCOUNT"), null, dial, false);
		getPresenter().attemptIntentCall(new AbstractMainCoordinatorPresenter.IntentCallInfo(Optional.fromNullable(parsed),
				request.getBooleanExtra("CLEAR_MISSED_CALL_NOTIFICATION", false)));
	}

	/**
	 * The missed-call notification's "Send SMS": the SMS conversation with the number on the account
	 * (as the call log's send SMS opens it), the missed calls marked read. The "New message" shortcut:
	 * the chat tab's new conversation.
	 */
	private void handleMessageIntent(@NonNull Intent request) {
		if ("FAST_SHORTCUT_ACTION_MESSAGE".equals(request.getAction())) {
			showTab(EScreenList.CONVERSATION_LIST, null);
			((ConversationListScreen) mTabScreens.getCurrentScreen()).newConversation();
			return;
		}
		Bundle sms = new Bundle(3);
		sms.putString("KEY_ACCOUNT", request.getStringExtra("SEND_SMS_FROM"));
		sms.putInt("CONVERSATION_TYPE", 3);
		sms.putStringArrayList("SMS_NUMBERS", new ArrayList<>(Collections.singletonList(request.getStringExtra("SEND_SMS_TO"))));
		showTab(EScreenList.CONVERSATION, sms);
		getPresenter().clearMissedCalls();
	}
}
