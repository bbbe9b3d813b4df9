package com.lanvino.voip.ui.main.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.counterpath.sdk.XmppAccount;
import com.counterpath.sdk.XmppApiRoster;
import com.counterpath.sdk.XmppRoster;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.XmppRosterHandler;
import com.counterpath.sdk.pb.Xmpp;
import com.counterpath.sdk.pb.Xmpproster;
import com.counterpath.sdk.pb.Xmpproster.XmppRosterEvents;
import com.lanvino.common.AppStartSupport;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.contacts.buddy.AddNewXmppBuddyResult;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.GlobalConstants.EContactsFilterType;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Support for the buddy tests (each a BriaApplication*Test): the app licensed for IM & presence
 * (bought on an earlier run: the tests name AppStartSupport.ImPresenceBoughtApp, since the start
 * reads it) with alice@example.com registered over XMPP, the contacts
 * tab in the app's activity (its tabs, rows, toolbar and popup menus, also for the other contact
 * tests), and other users' clients straight on the SDK stand-in.
 */
public final class BuddiesAppSupport {

	final Account alice;

	BuddiesAppSupport() {
		this(false);
	}

	/** @param sipFirst whether alice's registered SIP account comes first (for calls) */
	BuddiesAppSupport(boolean sipFirst) {
		AppStartSupport.startedApp();
		if (sipFirst) AppStartSupport.registeredAlice();
		AccountTemplate template = new AccountTemplate("test", EAccountType.Xmpp, EAccTemplateType.Generic);
		template.set(EAccountSetting.UserName, "alice");
		template.set(EAccountSetting.Domain, "example.com");
		alice = Controllers.get().accounts.createAccount(template).account;
		AppStartSupport.await("alice registered", () -> alice.getState() == ERegistrationState.Registered);
	}

	/** Alice's XMPP buddy with this address, or null. */
	/**
	 * Waits until the app has noted its request to the buddy, so that his answer comes as over a network (a roster
	 * update noted after the answer's presence would take it back).
	 */
	static void requestNoted(String jid) {
		AppStartSupport.await("alice's request noted", () -> buddy(jid) != null && buddy(jid).getSubscription().name().endsWith("OutPending"));
	}

	static XmppBuddy buddy(String jid) {
		for (XmppBuddy buddy : Controllers.get().buddy.getXmppBuddies()) if (jid.equals(buddy.getImAddress())) return buddy;
		return null;
	}

	/** Alice adds the user as a buddy and the user's client accepts her request. */
	Remote added(Remote remote, String name) {
		String jid = remote.account.getSettings().getUsername() + "@example.com";
		assertEquals(AddNewXmppBuddyResult.OK, Controllers.get().buddy.addXmppBuddy(alice, jid, name));
		AppStartSupport.await("alice's request", () -> remote.requests.contains("alice@example.com"));
		requestNoted(jid);
		remote.roster.acceptSubscriptionRequest("alice@example.com");
		AppStartSupport.await(name + " accepted", () -> buddy(jid) != null && buddy(jid).userIsSubscribedToThisBuddy());
		return remote;
	}

	/** The app's main activity (with the service the app starts) on the contacts tab's tab of this type. */
	public static MainActivity contactsTab(EContactsFilterType type) throws Exception {
		return contactsTabScreen(type).get();
	}

	/** As contactsTab, with the activity's controller, to stop and start it as an activity covering the app does. */
	static ActivityController<MainActivity> contactsTabScreen(EContactsFilterType type) throws Exception {
		AppStartSupport.createStartedService(RuntimeEnvironment.getApplication());
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		screen.get().findViewById(R.id.main_tab_contacts).performClick();
		selectTab(screen.get(), type);
		return screen;
	}

	/**
	 * Chooses the gallery in the photo menu on show and picks a 30 x 30 image there; the gallery covers the app, so its
	 * activity is stopped, and started again before the pick arrives.
	 */
	static void pickFromGallery(ActivityController<MainActivity> screen) throws Exception {
		MainActivity main = screen.get();
		popup(main, R.string.tChooseFromGallery);
		IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		screen.pause().stop();
		File picked = new File(main.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		screen.restart();
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		screen.resume();
	}

	/** The photo stored with the contact, null when it has none. */
	static byte[] storedPhoto(String contactId) {
		try (Cursor photo = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[]{Photo.PHOTO}, ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
				new String[]{contactId, Photo.CONTENT_ITEM_TYPE}, null)) {
			return photo.moveToFirst() ? photo.getBlob(0) : null;
		}
	}

	/** The row the contact list shows at the position, once it is laid out. */
	public static View row(MainActivity main, int position) {
		RecyclerView list = main.findViewById(R.id.fast_scroller_recycler);
		AppStartSupport.await("row " + position + " shown", () -> list.findViewHolderForAdapterPosition(position) != null);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Waits for a contact's details screen to show the name. */
	public static void details(MainActivity main, String name) {
		AppStartSupport.await(name + "'s details", () -> main.findViewById(R.id.contact_display_screen_name) != null
				&& name.equals(((TextView) main.findViewById(R.id.contact_display_screen_name)).getText().toString()));
	}

	/** Selects the tab of this type in the contacts tab on show. */
	public static void selectTab(MainActivity main, EContactsFilterType type) {
		TabLayout tabs = main.findViewById(R.id.contacts_list_screen_tabs);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			if (tabs.getTabAt(i).getTag() == type) tabs.getTabAt(i).select();
		}
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // shown a moment (its views laid out and told their first selection)
	}

	/** Presses the item of the toolbar that the screen on show holds. */
	public static void press(MainActivity main, int item) {
		((Toolbar) main.findViewById(R.id.screen_toolbar)).getMenu().performIdentifierAction(item, 0);
	}

	/** Clicks the item with this title in the popup menu on show. */
	public static void popup(MainActivity main, int title) {
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (menu.getAdapter().getItem(i).toString().equals(main.getString(title))) menu.performItemClick(null, i, 0);
		}
	}

	/** Another user's client on the stand-in, keeping the requests, subscriptions and presence its roster hears. */
	static final class Remote {
		final XmppAccount account;
		final XmppRoster roster;
		final List<String> requests = new CopyOnWriteArrayList<>();
		final Map<String, Integer> subscriptions = new ConcurrentHashMap<>();
		final Map<String, Xmpproster.XmppCannedPresence> presence = new ConcurrentHashMap<>();

		Remote(String user) {
			Xmpp.XmppAccountSettings settings = new Xmpp.XmppAccountSettings();
			settings.setUsername(user);
			settings.setDomain("example.com");
			account = XmppAccount.create(new SipPhoneAndroid(RuntimeEnvironment.getApplication()), settings);
			XmppApiRoster api = XmppApiRoster.get(account);
			api.addHandler(new XmppRosterHandler() {
				@Override
				public void onXmppRosterUpdateEvent(XmppRoster r, XmppRosterEvents.XmppRosterUpdateEvent e) {
					for (Xmpproster.RosterChange c : e.getAddedList()) subscriptions.put(c.getItem().getAddress(), c.getItem().getSubscription());
					for (Xmpproster.RosterChange c : e.getUpdatedList()) subscriptions.put(c.getItem().getAddress(), c.getItem().getSubscription());
				}

				@Override
				public void onXmppRosterSubscriptionRequestEvent(XmppRoster r, XmppRosterEvents.XmppRosterSubscriptionRequestEvent e) {
					requests.add(e.getAddress());
				}

				@Override
				public void onXmppRosterPresenceEvent(XmppRoster r, XmppRosterEvents.XmppRosterPresenceEvent e) {
					presence.put(e.getRosterItem().getAddress(), e.getCompositeCannedPresence());
				}
			});
			roster = api.createRoster();
			account.enable();
		}

		/** Asks to see alice's presence. */
		Remote subscribeToAlice() {
			roster.subscribePresence("alice@example.com", "Alice", "", java.util.Collections.emptyList());
			return this;
		}
	}
}
