/*
 * Maps each main-activity screen constant to the screen class shown for it, the constant that
 * going up leads to, and its EScreenSet. getScreenClass picks the class on each call from the
 * current settings, so a flag changed at runtime changes the class the next lookup returns.
 * Several constants share PickerScreen, so callers such as ConversationListScreen match the
 * constant, not the class, to tell whose result came back. Only the parent can change after
 * construction, through setParent.
 */
package com.lanvino.voip.ui.main.misc;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.voip.ui.call.VoiceMailScreen;
import com.lanvino.voip.ui.main.calllog.CallLogListScreen;
import com.lanvino.voip.ui.main.calllog.genband.GenbandCallLogListScreen;
import com.lanvino.voip.ui.main.contacts.BuddyDisplayScreen;
import com.lanvino.voip.ui.main.contacts.BuddyRequestActionScreen;
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfXmppBuddyScreen;
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen;
import com.lanvino.voip.ui.main.contacts.ContactEditScreen;
import com.lanvino.voip.ui.main.contacts.ContactListScreen;
import com.lanvino.voip.ui.main.contacts.XmppBuddyAddScreen;
import com.lanvino.voip.ui.main.contacts.broadworks.BroadWorksContactDisplayScreen;
import com.lanvino.voip.ui.main.contacts.broadworks.BroadWorksContactEditScreen;
import com.lanvino.voip.ui.main.contacts.broadworks.BroadWorksContactListScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandBuddyRequestActionScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandCallModeScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandContactDisplayScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandContactEditScreen;
import com.lanvino.voip.ui.main.contacts.genband.GenbandContactsListScreen;
import com.lanvino.voip.ui.main.contacts.teams.BriaTeamsContactListScreen;
import com.lanvino.voip.ui.main.coordinator.PhoneCoordinatorScreen;
import com.lanvino.voip.ui.main.coordinator.TabletCoordinatorScreen;
import com.lanvino.voip.ui.main.dialer.DialerScreen;
import com.lanvino.voip.ui.main.dialer.DndScreen;
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartScreen;
import com.lanvino.voip.ui.main.im.ConvScreen;
import com.lanvino.voip.ui.main.im.ConversationListScreen;
import com.lanvino.voip.ui.main.im.ImStatusChangeScreen;
import com.lanvino.voip.ui.main.im.chatroom.join.JoinRoomScreen;
import com.lanvino.voip.ui.main.settings.SettingsScreen;
import com.lanvino.voip.ui.main.settings.accountdetails.TestPushScreen;
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen;
import com.lanvino.voip.ui.main.webview.WebViewScreen;

/**
 * The screens of the main activity, each with its class, the screen going up leads to, and its
 * tab. A null class marks a screen that is not part of the app yet: going to it fails.
 */
public enum EScreenList implements IScreenEnum {
	PHONE_COORDINATOR(PhoneCoordinatorScreen.class, null, EScreenSet.GENERAL),
	TABLET_COORDINATOR(TabletCoordinatorScreen.class, null, EScreenSet.GENERAL),
	DIALER(DialerScreen.class, null, EScreenSet.DIALER),
	/**
	 * The three trailing classes fill mGenband, mTeams and mBroadWorks in that order; a null keeps
	 * mClass for that feature.
	 */
	CONTACT_LIST(ContactListScreen.class, null, EScreenSet.CONTACTS,
			GenbandContactsListScreen.class, BriaTeamsContactListScreen.class, BroadWorksContactListScreen.class),
	/**
	 * A parent passed here must be a constant declared above this one, because Java rejects
	 * forward references to enum constants in these arguments. A later constant can become a
	 * parent only through setParent.
	 */
	CONTACT_EDIT(ContactEditScreen.class, CONTACT_LIST, EScreenSet.CONTACTS, GenbandContactEditScreen.class, null,
			BroadWorksContactEditScreen.class),
	CONTACT_DISPLAY(ContactDisplayScreen.class, CONTACT_LIST, EScreenSet.CONTACTS, GenbandContactDisplayScreen.class, null,
			BroadWorksContactDisplayScreen.class),
	BUDDY_DISPLAY(BuddyDisplayScreen.class, CONTACT_LIST, EScreenSet.CONTACTS),
	/**
	 * These PickerScreen constants differ only by identity, and that identity is what tells
	 * results apart.
	 */
	CONTACT_PRESENCE_SELECT(PickerScreen.class, null, EScreenSet.CONTACTS),
	FAVORITES_PICKER(PickerScreen.class, null, EScreenSet.CONTACTS),
	XMPP_BUDDY_ADD(XmppBuddyAddScreen.class, CONTACT_LIST, EScreenSet.CONTACTS),
	BUDDY_REQUEST_ACTIONS(BuddyRequestActionScreen.class, null, EScreenSet.CONTACTS),
	GENBAND_BUDDY_REQUEST_ACTIONS(GenbandBuddyRequestActionScreen.class, null, EScreenSet.CONTACTS),
	GENBAND_CALL_MODE_SCREEN(GenbandCallModeScreen.class, null, EScreenSet.GENERAL),
	CALL_LOG(CallLogListScreen.class, null, EScreenSet.HISTORY, GenbandCallLogListScreen.class, null, null),
	CONVERSATION_LIST(ConversationListScreen.class, null, EScreenSet.CHAT),
	CONVERSATION(ConvScreen.class, null, EScreenSet.CHAT),
	XMPP_NUMBER_CHOOSER(ChooseNumberOfXmppBuddyScreen.class, null, EScreenSet.CHAT),
	IM_STATUS_CHANGE(ImStatusChangeScreen.class, null, EScreenSet.CHAT),
	BUDDY_PICKER(PickerScreen.class, null, EScreenSet.CHAT),
	CONTACT_PICKER(PickerScreen.class, null, EScreenSet.CHAT),
	SMS_PICKER(PickerScreen.class, null, EScreenSet.CHAT),
	JOIN_ROOM(JoinRoomScreen.class, null, EScreenSet.CHAT),
	QUICK_START(QuickStartScreen.class, null, EScreenSet.DIALER),
	VOICEMAIL(VoiceMailScreen.class, null, EScreenSet.DIALER),
	DND(DndScreen.class, null, EScreenSet.DIALER),
	SETTINGS(SettingsScreen.class, null, EScreenSet.SETTINGS),
	WEBVIEW(WebViewScreen.class, null, EScreenSet.GENERAL),
	ACCOUNT_SELECT(AccountSelectScreen.class, null, EScreenSet.GENERAL),
	TEST_PUSH(TestPushScreen.class, null, EScreenSet.SETTINGS);

	/**
	 * The default class, returned whenever no enabled feature supplies its own.
	 */
	@Nullable
	private final Class<? extends AbstractScreen> mClass;
	/** The screens that replace mClass with the Genband, Teams or BroadWorks feature on (null: none). */
	@Nullable
	private final Class<? extends AbstractScreen> mGenband, mTeams, mBroadWorks;
	/**
	 * Not final, so that setParent can change it after construction.
	 */
	@Nullable
	private IScreenEnum mParent;
	@NonNull
	private final EScreenSet mScreenSet;

	EScreenList(@Nullable Class<? extends AbstractScreen> screenClass, @Nullable IScreenEnum parent, @NonNull EScreenSet screenSet) {
		// All three feature classes are null here, so for these constants getScreenClass returns
		// mClass whatever the flags.
		this(screenClass, parent, screenSet, null, null, null);
	}

	EScreenList(@Nullable Class<? extends AbstractScreen> screenClass, @Nullable IScreenEnum parent, @NonNull EScreenSet screenSet,
			@Nullable Class<? extends AbstractScreen> genband, @Nullable Class<? extends AbstractScreen> teams,
			@Nullable Class<? extends AbstractScreen> broadWorks) {
		mClass = screenClass;
		mParent = parent;
		mScreenSet = screenSet;
		mGenband = genband;
		mTeams = teams;
		mBroadWorks = broadWorks;
	}

	@Nullable
	@Override
	public Class<? extends AbstractScreen> getScreenClass() {
		// Genband's contact tabs win over the Teams tabs, as the contact tab manager builds them;
		// the BroadWorks directory is one of the generic tabs.
		Settings settings = BriaGraph.INSTANCE.getSettings();
		// With FeatureGenband on, FeatureX and FeatureBroadWorks are not consulted at all. For
		// example, CONTACT_EDIT gets its mGenband class, while BUDDY_DISPLAY, which has none,
		// keeps BuddyDisplayScreen.
		if (settings.getBool(ESetting.FeatureGenband)) {
			return mGenband != null ? mGenband : mClass;
		}
		// With FeatureGenband off and FeatureX on, CONTACT_LIST gets its mTeams class, while
		// CONTACT_EDIT, whose mTeams is null, keeps ContactEditScreen.
		if (settings.getBool(ESetting.FeatureX)) {
			return mTeams != null ? mTeams : mClass;
		}
		// Reached only with both earlier flags off. A non-null mBroadWorks also needs
		// FeatureBroadWorks: CONTACT_DISPLAY gets its mBroadWorks class with the flag on and
		// ContactDisplayScreen with it off, and CALL_LOG always gets CallLogListScreen here.
		return mBroadWorks != null && settings.getBool(ESetting.FeatureBroadWorks) ? mBroadWorks : mClass;
	}

	@Nullable
	@Override
	public IScreenEnum getParent() {
		return mParent;
	}

	/**
	 * Changes where going up from this screen leads, for every later use of the constant.
	 */
	public void setParent(@Nullable IScreenEnum parent) {
		mParent = parent;
	}

	@NonNull
	@Override
	public IScreenSetEnum getScreenSet() {
		return mScreenSet;
	}
}
